/*
 * Adapter that shows each payment type's name in a CheckedTextView. The tick is not set here; it
 * comes from the ListView's choice mode.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/** The payment types to choose from (the list ticks the picked one), each with what it adds. */
public class TipoPagamentoAdapter extends ArrayAdapter<TipoPagamento> {
    private final Context context;
    private final List<TipoPagamento> items;
    private final int layout;

    public TipoPagamentoAdapter(Context context, List<TipoPagamento> items, int wCol, int layout) {
        super(context, layout, items);
        this.context = context;
        this.items = items;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        TipoPagamento tipo = items.get(position);
        CheckedTextView text = (CheckedTextView) row.findViewById(R.id.txtTipoPagamento);
        // The surcharge is appended only when it is positive. Example: "Card" with extra 1 gives
        // "Card (+" plus the formatted price and ")". A zero or negative extra shows the name
        // alone.
        text.setText(tipo.nome + (tipo.extra > 0 ? " (+" + Utility.getPriceFormat(tipo.extra) + ")" : ""));
        return row;
    }
}
