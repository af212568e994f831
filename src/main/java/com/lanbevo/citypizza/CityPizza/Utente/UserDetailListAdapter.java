/*
 * Fills each account row from a UserDetail: the icon resource, the value rendered as HTML, and the
 * text colour. A view passed back by the list is reused instead of inflating a new row.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.UserDetail;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/** The account's rows: icon and value (HTML), in its colour where set; an admin's location shows its name and whether it is open. */
public class UserDetailListAdapter extends ArrayAdapter<UserDetail> {
    private final Context context;
    private final List<UserDetail> items;
    private final int layout;

    public UserDetailListAdapter(Context context, List<UserDetail> items, int wCol, int layout) {
        super(context, layout, items);
        this.context = context;
        this.items = items;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        UserDetail detail = items.get(position);
        ((ImageView) row.findViewById(R.id.imgIcon)).setImageResource(detail.icon);
        TextView value = (TextView) row.findViewById(R.id.txtValue);
        String color = detail.color;
        // For a LOCALEADMIN row the value is an open flag. "1" shows the location name in bold,
        // then the APERTO label, in green #2E7D32. Any other value shows CHIUSO in red #C62828.
        // Either colour replaces the detail's own colour.
        if (detail.type.equals("LOCALEADMIN")) {
            boolean open = detail.value.equals("1");
            value.setText(Html.fromHtml("<b>" + detail.nome + "</b><br/>" + Utility.mem().getLbl(open ? "APERTO" : "CHIUSO")));
            color = open ? "#2E7D32" : "#C62828";
        } else {
            // A null value shows empty text instead of failing in Html.fromHtml.
            value.setText(Html.fromHtml(detail.value == null ? "" : detail.value));
        }
        // Falls back to the shared ColorText when the detail sets no colour. Color.parseColor
        // throws IllegalArgumentException on a string it cannot parse, so colours must be in a
        // form like "#RRGGBB".
        value.setTextColor(Color.parseColor(color != null ? color : Utility.mem().ColorText));
        return row;
    }
}
