/*
 * Searches the current menu by free text. Each editor action sends the trimmed text to
 * getResourceList with the current menu code, the order type and the logged-in user's token, or an
 * empty token for a guest. The reply fills found and the visible names in matching order. Tapping
 * a row opens PietanzaDetailActivity with that dish as a Serializable extra, unless the dish is
 * sold out.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** Searches the menu for a word (getResourceList's searchQuery); a found dish opens its screen. */
public class CercaPietanzaActivity extends AppCompatActivity {
    /**
     * Cleared at the start of every successful reply, so it matches the list currently on screen.
     */
    private final List<Pietanza> found = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cerca_pietanza);
        setTitle(Utility.mem().getLbl("CERCA"));
        final EditText search = (EditText) findViewById(R.id.edtCerca);
        search.setHint(Utility.mem().getLbl("CERCAPIETANZA"));
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action starts a search, even when the trimmed text is empty;
                // returning true consumes the action.
                cerca(search.getText().toString().trim());
                return true;
            }
        });
        ((ListView) findViewById(R.id.listFilter)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pietanza p = found.get(position);
                // A sold-out dish, esaurito "1", ignores the tap.
                if (p.esaurito.equals("1")) {
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), PietanzaDetailActivity.class);
                intent.putExtra(AlarmClock.EXTRA_MESSAGE, p);
                startActivity(intent);
            }
        });
    }

    private void cerca(String text) {
        Utility m = Utility.mem();
        RequestParams params = new RequestParams();
        params.add("IDService", "");
        params.add("searchQuery", text);
        // start 0 and limit 1000 ask for up to the first 1000 matches in a single page.
        params.add("start", "0");
        params.add("limit", "1000");
        params.add("Codice", m.currentTipoMenu);
        params.add("typeOrdine", m.currentOrderType);
        // getUserLogged is called twice; when no user is logged in the token is sent empty.
        params.add("token", m.getUserLogged(this) == null ? "" : m.getUserLogged(this).token);
        new AsyncHttpClient(80, 443).post(m.urlService + "?action=getResourceList&IDLocation=" + m.location + "&IDLang=" + m.lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // Clearing before parsing means a reply that fails mid-way leaves only the rows
                // parsed before the error, both here and on screen.
                found.clear();
                List<String> names = new ArrayList<>();
                try {
                    JSONArray rows = new JSONArray(res);
                    for (int i = 0; i < rows.length(); i++) {
                        Pietanza p = new Pietanza();
                        p.loadData(rows, i);
                        found.add(p);
                        // Each row reads as the dish name, two spaces, then its formatted price.
                        names.add(p.value + "  " + Utility.getPriceFormat(p.price));
                    }
                } catch (Exception e) {
                    Utility.mem().showError(e.getMessage(), CercaPietanzaActivity.this);
                }
                ((ListView) findViewById(R.id.listFilter)).setAdapter(new ArrayAdapter<>(CercaPietanzaActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // On failure found and the list keep the previous search's results.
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
