/*
 * Adapter for cart lines. It reuses recycled rows and sets the name and price colours from the
 * location's settings. Coupon ("C") and credit ("U") rows return early with only their name and a
 * price, the price left blank when zero. Dish rows show a quantity, one line per change to the
 * dish and the total from getTotalPrice. In readOnly mode those rows are disabled.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Ingrediente;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/**
 * The order's lines: quantity, name, the changes to the dish and the price; the coupon ("C") and
 * credit ("U") rows show their text and what they take off. readOnly is a past order's list.
 */
public class CartAdapter extends ArrayAdapter<Pietanza> {
    private final Context context;
    private final List<Pietanza> items;
    private final int layout;
    private final boolean readOnly;

    public CartAdapter(Context context, List<Pietanza> items, int wCol, int layout, boolean readOnly) {
        super(context, layout, items);
        this.context = context;
        this.items = items;
        this.layout = layout;
        this.readOnly = readOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        Pietanza p = items.get(position);
        TextView quant = (TextView) row.findViewById(R.id.txtQuant);
        TextView name = (TextView) row.findViewById(R.id.txtTitle);
        TextView changes = (TextView) row.findViewById(R.id.txtVariazioni);
        TextView price = (TextView) row.findViewById(R.id.txtPrice);
        name.setText(p.value);
        name.setTextColor(Color.parseColor(Utility.mem().ColorText));
        price.setTextColor(Color.parseColor(Utility.mem().ColorPrice));
        // A feb value of "C" or "U" marks a row that is not a dish.
        if (p.feb.equals("C") || p.feb.equals("U")) {
            quant.setText("");
            changes.setText("");
            // A zero amount shows nothing rather than a zero price.
            price.setText(p.price == 0 ? "" : Utility.getPriceFormat(p.price));
            return row;
        }
        // UnitMisPrezzo "N" means a count, so a quantity of 2 reads "2x". Otherwise the unit
        // follows, so 2 with UnitMisQta "kg" reads "2 kg".
        quant.setText(p.UnitMisPrezzo.equals("N") ? p.quantita + "x" : p.quantita + " " + p.UnitMisQta);
        // Order of lines: the exclusive variation, then each added ingredient with "+", then each
        // removed one with "-". Each line ends in a newline, which trim removes from the last;
        // with no changes the text is empty.
        StringBuilder text = new StringBuilder();
        if (p.variazioneEsclusiva != null) {
            text.append("+ ").append(p.variazioneEsclusiva.nome).append("\n");
        }
        for (Ingrediente extra : p.variazioni) {
            text.append("+ ").append(extra.nome).append("\n");
        }
        for (Ingrediente removed : p.ingDaTogliere) {
            text.append("- ").append(removed.nome).append("\n");
        }
        changes.setText(text.toString().trim());
        price.setText(Utility.getPriceFormat(p.getTotalPrice()));
        // Past orders disable their dish rows, so those rows do not respond to taps.
        row.setEnabled(!readOnly);
        return row;
    }
}
