/*
 * Builds one list row per saved card. Each row shows the brand in upper case, a masked middle and
 * the last four digits, plus a logo for Visa or Mastercard cards.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Model.Carta;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class ElencoCarteAdapter extends ArrayAdapter<Carta> {

    int crtLayout;
    public String typeCaller;
    private List<Carta> items;
    private Context context;
    private int wCol;
    private CheckedTextView lastChecked;

    public ElencoCarteAdapter(Context context, List<Carta> items, int wCol, int textViewResourceId, String typeCaller) {
        super(context, textViewResourceId, items);
        this.crtLayout = textViewResourceId;
        this.items = items;
        this.context = context;
        this.wCol = wCol;
        this.typeCaller = typeCaller;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, and convertView is not reused.
        View view = mInflater.inflate(crtLayout, parent, false);
        final Carta cart = items.get(position);
        TextView txtDescr = (TextView) view.findViewById(R.id.txtCartaNome);
        // For example, brand "visa" with last4 "1234" shows "VISA **** 1234".
        txtDescr.setText(cart.brand.toUpperCase() + " **** " + cart.last4);
        ImageView imgC = (ImageView) view.findViewById(R.id.imgCarta);
        imgC.setVisibility(View.VISIBLE);
        // The brand match is exact and case-sensitive, so "Visa" gets no logo. INVISIBLE still
        // keeps the image's space so row text stays aligned.
        if (cart.brand.equals("visa")) {
            imgC.setImageResource(R.drawable.visa);
        } else if (cart.brand.equals("mastercard")) {
            imgC.setImageResource(R.drawable.mastercard);
        } else {
            imgC.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
