/*
 * Lists the simple products that make up a composite product, one row each with name and price.
 * Tapping a row stores that product as mem().crtSemplice and calls the owning
 * ProdottiSempliceiActivity's showFields. That activity reads the choice from shared memory, not
 * from this adapter.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/** The products of a composite product; a tap makes one the product to add (mem().crtSemplice). */
public class ProdottiSempliciAdapter extends ArrayAdapter<Pietanza> {
    private final Context context;
    private final List<Pietanza> items;
    private final int layout;
    private final ProdottiSempliceiActivity act;

    public ProdottiSempliciAdapter(Context context, List<Pietanza> items, int wCol, int layout, ProdottiSempliceiActivity act) {
        super(context, layout, items);
        this.context = context;
        this.items = items;
        this.layout = layout;
        this.act = act;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given, otherwise the layout is inflated.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        final Pietanza pietanza = items.get(position);
        TextView text = (TextView) row.findViewById(R.id.txtValue);
        text.setText(pietanza.value + "  " + Utility.getPriceFormat(pietanza.price));
        // The listener is reattached on every bind, so a recycled row points at its current
        // product.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.mem().crtSemplice = pietanza;
                act.showFields();
            }
        });
        return row;
    }
}
