/*
 * Lists the time slots the service returns for the current order type and convention code, and
 * stores the tapped one in the shared order before closing. The request runs in onCreate. Its
 * success handler fills orari and the list's labels in the same order, so a tapped row position
 * indexes straight into orari. The screen registers itself as mem().crt on every resume.
 */
package com.lanbevo.citypizza.CityPizza.Orario;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Orario;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The slots still open for the order type; the picked one becomes the order's. */
public class OrarioActivity extends AppCompatActivity {
    /**
     * Filled only by the success handler, so its positions match the adapter's rows one to one.
     */
    private final List<Orario> orari = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orario);
        setTitle(Utility.mem().getLbl("SCEGLIORARIO"));
        ((ListView) findViewById(R.id.listFilter)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on orari and the adapter's values being appended together, so row i is
                // orari.get(i).
                Utility.mem().ordine.orario = orari.get(position);
                finish();
            }
        });
        Utility m = Utility.mem();
        RequestParams params = new RequestParams();
        params.add("TipoConsegna", m.currentOrderType);
        params.add("codiceConvenzione", m.ordine.codiceConvenzione);
        new AsyncHttpClient(80, 443).post(m.urlService + "?action=getAllTempiConsegna&IDLocation=" + m.location + "&IDLang=" + m.lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                List<String> values = new ArrayList<>();
                try {
                    JSONArray rows = new JSONArray(res);
                    // If a row fails to parse, the loop stops there. Slots parsed before it still
                    // show, because the adapter is set after the catch.
                    for (int i = 0; i < rows.length(); i++) {
                        Orario orario = new Orario();
                        orario.loadData(rows, i);
                        orari.add(orario);
                        values.add(orario.value);
                    }
                } catch (Exception e) {
                    Utility.mem().showError(e.getMessage(), OrarioActivity.this);
                }
                // Also fires when the first row fails to parse, so the user can see both the parse
                // error and this message.
                if (orari.isEmpty()) {
                    Utility.mem().showError("Nessuna fascia oraria disponibile al momento", OrarioActivity.this);
                }
                ((ListView) findViewById(R.id.listFilter)).setAdapter(new ArrayAdapter<>(OrarioActivity.this, android.R.layout.simple_list_item_1, values));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // On a network or HTTP error the list stays empty and no slot is set on the order.
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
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
