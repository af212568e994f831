/*
 * Adapter for a list of marketplace locations. It reuses the recycled row when there is one and
 * rewrites every field on it. It loads the logo with Picasso from mem().baseURLimage plus the
 * location's logoUrl. The distance is left blank when it is unknown, and an open or closed label,
 * coloured green or red, is chosen from servizioAttivo.
 */
package com.lanbevo.citypizza.CityPizza.Aggregatore.Lista;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/** A marketplace location's row: its logo, name, address, distance, and whether it is open. */
public class HomeAggAdapter extends ArrayAdapter<Location> {
    private final Context context;
    private final List<Location> items;
    private final int layout;

    public HomeAggAdapter(Context context, List<Location> items, int wCol, int layout) {
        super(context, layout, items);
        this.context = context;
        this.items = items;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView avoids inflating a new row each time. This is safe because every
        // view below is set on each call, so a recycled row shows none of its old location's data.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        Location location = items.get(position);
        Picasso.get().load(Utility.mem().baseURLimage + location.logoUrl).into((ImageView) row.findViewById(R.id.imgLogo));
        ((TextView) row.findViewById(R.id.txtName)).setText(location.name);
        ((TextView) row.findViewById(R.id.txtAddress)).setText(location.address);
        ((TextView) row.findViewById(R.id.txtDistance)).setText(location.distance == null ? "" : location.getDistanceTxt());
        TextView state = (TextView) row.findViewById(R.id.txtStato);
        // Only the exact string "1" counts as open. Any other value, including an empty one, shows
        // the closed label.
        boolean open = location.servizioAttivo.equals("1");
        state.setText(Utility.mem().getLbl(open ? "APERTO" : "CHIUSO"));
        // Green for open, red for closed.
        state.setTextColor(Color.parseColor(open ? "#2E7D32" : "#C62828"));
        return row;
    }
}
