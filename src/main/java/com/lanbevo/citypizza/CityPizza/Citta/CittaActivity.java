/*
 * Lists mem().punticonsegna by name, with the fee appended when it is positive. Tapping a row
 * stores that delivery point as the current one and on the order, then closes the screen.
 */
package com.lanbevo.citypizza.CityPizza.Citta;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.ArrayList;
import java.util.List;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The location's delivery points; the picked one becomes the order's. */
public class CittaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_citta);
        setTitle(Utility.mem().getLbl("SELEZIONACITTA"));
        // names are built in the same order as punticonsegna, so a tapped position is also an
        // index into it.
        List<String> names = new ArrayList<>();
        for (PuntoConsegna punto : Utility.mem().punticonsegna) {
            // Example: a point named "Centro" with prezzo 2 reads "Centro (+" plus the formatted
            // price and ")". A fee of zero shows the name alone.
            names.add(punto.nome + (punto.prezzo > 0 ? " (+" + Utility.getPriceFormat(punto.prezzo) + ")" : ""));
        }
        ListView list = (ListView) findViewById(R.id.listFilter);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the index, so punticonsegna must not change
                // while this screen is open.
                Utility.mem().crtPuntoConsegna = Utility.mem().punticonsegna.get(position);
                // Setting both keeps the current delivery point and the order's delivery point the
                // same.
                Utility.mem().ordine.puntoConsegna = Utility.mem().crtPuntoConsegna;
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
