/*
 * Binds each ingredient to a checkable row and edits the dish held by ModificaIngredientiActivity
 * in place. A base ingredient is checked unless it is listed in ingDaTogliere; an extra is checked
 * only when listed in variazioni. A tap toggles the ingredient's membership in the matching list
 * by id, rechecks the row from that list and rewrites the screen's price from getTotalPrice.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Ingrediente;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/**
 * The dish's ingredients, ticked while they are on it. Ticking a base ingredient off puts it in the
 * dish's ingDaTogliere, ticking an extra on puts it in its variazioni; the screen's price follows.
 */
public class IngredientiAdapter extends ArrayAdapter<Ingrediente> {
    private final Context context;
    private final List<Ingrediente> items;
    private final int layout;
    private final ModificaIngredientiActivity act;

    public IngredientiAdapter(Context context, List<Ingrediente> items, int wCol, int layout, ModificaIngredientiActivity act) {
        super(context, layout, items);
        this.context = context;
        this.items = items;
        this.layout = layout;
        this.act = act;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        final Ingrediente ingrediente = items.get(position);
        final CheckedTextView check = (CheckedTextView) row.findViewById(R.id.txtIngrediente);
        // Only extras with a nonzero price show a surcharge: an extra priced 1.5 shows its name, "
        // +" and the formatted 1.5. Base ingredients never show one.
        check.setText(ingrediente.nome + (ingrediente.diBase || ingrediente.prezzo == 0 ? "" : " +" + Utility.getPriceFormat(ingrediente.prezzo)));
        // The checked state is recomputed on every bind, because rows are recycled through
        // convertView.
        check.setChecked(ingrediente.diBase ? !contains(act.p.ingDaTogliere, ingrediente) : contains(act.p.variazioni, ingrediente));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pietanza p = act.p;
                List<Ingrediente> changes = ingrediente.diBase ? p.ingDaTogliere : p.variazioni;
                // Matching is by id, so the entry removed is whichever list item has the same id,
                // not necessarily this object.
                Ingrediente changed = find(changes, ingrediente);
                if (changed != null) {
                    changes.remove(changed);
                } else {
                    // active is set on the added entry: false for a base ingredient being taken
                    // off, true for an extra being put on.
                    ingrediente.active = !ingrediente.diBase;
                    changes.add(ingrediente);
                }
                check.setChecked(ingrediente.diBase ? !contains(p.ingDaTogliere, ingrediente) : contains(p.variazioni, ingrediente));
                ((TextView) act.findViewById(R.id.txtPrice)).setText(Utility.getPriceFormat(p.getTotalPrice()));
            }
        });
        return row;
    }

    private static boolean contains(List<Ingrediente> list, Ingrediente ingrediente) {
        return find(list, ingrediente) != null;
    }

    /**
     * Linear scan that returns the first entry with an equal id, or null when there is none.
     */
    private static Ingrediente find(List<Ingrediente> list, Ingrediente ingrediente) {
        for (Ingrediente i : list) {
            if (i.id.equals(ingrediente.id)) {
                return i;
            }
        }
        return null;
    }
}
