/*
 * Posts getMyConvenzione for the logged-in user at the current location and language, then shows
 * the first row's name, code and address. An empty result shows the "no agreement" label in the
 * name field and leaves the others blank. A parse error shows its message, and a network failure
 * shows the no-connection message.
 */
package com.lanbevo.citypizza.CityPizza.Convenzioni;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The user's agreement at the current location, from the service: its name, code and address. */
public class ConvenzioniActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convenzioni);
        setTitle(Utility.mem().getLbl("CONVENZIONI"));
        RequestParams params = new RequestParams();
        // The user's token goes in the POST body; location and language go in the query string.
        params.add("token", Utility.mem().getUserLogged(this).token);
        new AsyncHttpClient(80, 443).post(Utility.mem().urlService + "?action=getMyConvenzione&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONArray rows = new JSONArray(res);
                    // With no rows, only the name field is filled, with the "no agreement" label.
                    if (rows.length() == 0) {
                        ((TextView) findViewById(R.id.txtNome)).setText(Utility.mem().getLbl("NESSUNACONVENZIONE"));
                        return;
                    }
                    // Only the first row is read; any further rows are ignored.
                    JSONObject convenzione = rows.getJSONObject(0);
                    ((TextView) findViewById(R.id.txtNome)).setText(convenzione.getString("Nome"));
                    ((TextView) findViewById(R.id.txtCodice)).setText(convenzione.getString("Codice"));
                    ((TextView) findViewById(R.id.txtIndirizzo)).setText(convenzione.getString("Indirizzo"));
                } catch (Exception e) {
                    // A missing key or a body that is not an array ends up here. Fields set before
                    // the failure keep their new text.
                    Utility.mem().showError(e.getMessage(), ConvenzioniActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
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
