/*
 * A dialog fragment for picking a date. It starts on today unless setStart is called with a
 * 1-based month, and converts to DatePickerDialog's 0-based month when the dialog is built. The
 * picked date is written into the EditText given to setEditData, as dd-MM-yyyy. setEditData must
 * be called before the user picks a date.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

/** A date picker that starts on a given day (month 1-12) and writes the picked one as dd-MM-yyyy. */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private int day;
    private int month;
    private int year;
    private EditText editData;

    public DatePickerFragment() {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 keeps the stored month in the 1 to 12 range
        // that setStart expects.
        setStart(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
    }

    public void setStart(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public void setEditData(EditText editData) {
        this.editData = editData;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Converts back to 0-based. Example: a stored month of 3 is passed as 2.
        return new DatePickerDialog(requireContext(), this, year, month - 1, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Locale.ROOT keeps the digits ASCII. Example: day 5 with month index 2 gives "05-03-"
        // followed by the four-digit year.
        editData.setText(String.format(Locale.ROOT, "%02d-%02d-%04d", day, month + 1, year));
    }
}
