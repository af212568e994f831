/*
 * Binds each credit operation to one row of the given layout, reusing a recycled row when the list
 * offers one. The date and description are shown as loaded, and the amount goes through
 * Utility.getPriceFormat, so -5.0 shows as "-5,00 €". The layout must contain views with the ids
 * txtData, txtDescrizione and txtCredito.
 */
package com.lanbevo.citypizza.CityPizza.Credito;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Operazione;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/** A credit operation's row: its date, description and amount. */
public class OperazioniAdapter extends ArrayAdapter<Operazione> {
    private final Context context;
    private final List<Operazione> items;
    private final int layout;

    public OperazioniAdapter(Context context, List<Operazione> items, int wCol, int layout) {
        super(context, layout, items);
        this.context = context;
        this.items = items;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView works because every row comes from the same layout, the only one
        // this adapter inflates.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        Operazione operazione = items.get(position);
        ((TextView) row.findViewById(R.id.txtData)).setText(operazione.data);
        ((TextView) row.findViewById(R.id.txtDescrizione)).setText(operazione.descrizione);
        ((TextView) row.findViewById(R.id.txtCredito)).setText(Utility.getPriceFormat(operazione.credito));
        return row;
    }
}
