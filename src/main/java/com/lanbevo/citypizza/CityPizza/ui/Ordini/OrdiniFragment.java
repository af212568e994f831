/*
 * Shows the logged user's orders. Without a user it offers a login button instead. With one it
 * sets a tap listener, posts the user's token to getOrdini, and fills the ordini field from the
 * returned array through Ordine.loadData. The adapter and the tap listener both index into that
 * same field, so a tapped row opens the Ordine drawn at that position in DettaglioOrdineActivity.
 * A failed request leaves the list empty and shows the no-connection message.
 */
package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/** The orders tab: the logged user's orders from the service; a tap opens the order's detail. Logged out, it asks to log in. */
public class OrdiniFragment extends Fragment {
    /**
     * Holds the orders from the latest answer. It is shared by the row adapter and the tap
     * listener, so position p always refers to ordini.get(p).
     */
    private final List<Ordine> ordini = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_ordini, container, false);
        final TextView empty = (TextView) root.findViewById(R.id.txtEmpty);
        User user = Utility.mem().getUserLogged(getContext());
        // Logged out: the prompt and the ACCEDI button are shown, and tapping the button opens
        // Utility.showLoginDialog with false. The method returns before the listener or the
        // request are set up.
        if (user == null) {
            empty.setText(Utility.mem().getLbl("ACCEDIPERORDINI"));
            TextView accedi = (TextView) root.findViewById(R.id.bttAccedi);
            accedi.setText(Utility.mem().getLbl("ACCEDI"));
            accedi.setVisibility(View.VISIBLE);
            accedi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.showLoginDialog(getContext(), false);
                }
            });
            return root;
        }
        final ListView list = (ListView) root.findViewById(R.id.listOrdini);
        // The listener is attached before the request, so taps work as soon as the adapter
        // appears. Until then the list has no rows to tap.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), DettaglioOrdineActivity.class);
                // The whole Ordine goes to the detail screen under the "Ordine" extra, so that
                // screen needs no extra request to identify it.
                intent.putExtra("Ordine", ordini.get(position));
                startActivity(intent);
            }
        });
        RequestParams params = new RequestParams();
        params.add("token", user.token);
        new AsyncHttpClient(80, 443).post(Utility.mem().urlService + "?action=getOrdini&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // Cleared first so that a repeated answer replaces the orders instead of appending
                // to them.
                ordini.clear();
                try {
                    JSONArray rows = new JSONArray(res);
                    for (int i = 0; i < rows.length(); i++) {
                        Ordine ordine = new Ordine();
                        // loadData reads the i-th object of the array into the new order. The
                        // order is added only if that call does not throw.
                        ordine.loadData(rows, i);
                        ordini.add(ordine);
                    }
                } catch (Exception e) {
                    // Orders parsed before a failing row stay in the list and are still shown.
                    Utility.mem().showError(e.getMessage(), getContext());
                }
                // The empty text shows NESSUNORDINE only when no order was parsed; otherwise it is
                // cleared.
                empty.setText(ordini.isEmpty() ? Utility.mem().getLbl("NESSUNORDINE") : "");
                list.setAdapter(new ArrayAdapter<Ordine>(root.getContext(), R.layout.ordini_list_layout, ordini) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled row is reused, and its three texts are always overwritten
                        // below.
                        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.ordini_list_layout, parent, false);
                        Ordine ordine = ordini.get(position);
                        ((TextView) row.findViewById(R.id.txtData)).setText("N." + ordine.id + " - " + ordine.dataora + " - " + ordine.location);
                        ((TextView) row.findViewById(R.id.txtStato)).setText(ordine.nomeStato);
                        ((TextView) row.findViewById(R.id.txtTotale)).setText(Utility.getPriceFormat(ordine.total));
                        return row;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // The adapter is not set here, so the list stays without rows.
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
        return root;
    }
}
