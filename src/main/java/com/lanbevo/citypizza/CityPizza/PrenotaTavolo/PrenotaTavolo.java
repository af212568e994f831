/*
 * Collects a date, a time and a number of people and posts them with the user's token to
 * prenotaTavolo. The input is only checked for being non-empty; the format hints are shown but not
 * enforced. The first object of the reply decides the outcome: res "OK" shows its msg, and any
 * other res is shown with the "KO|" prefix removed.
 */
package com.lanbevo.citypizza.CityPizza.PrenotaTavolo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

/** Books a table: the date, the time and the people go to the service, and its answer shows. */
public class PrenotaTavolo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenota_tavolo);
        setTitle(Utility.mem().getLbl("PRENOTATAVOLO"));
        ((EditText) findViewById(R.id.edtData)).setHint(Utility.mem().getLbl("DATA") + " (dd/mm/yyyy)");
        ((EditText) findViewById(R.id.edtOra)).setHint(Utility.mem().getLbl("ORA") + " (hh:mm)");
        ((EditText) findViewById(R.id.edtPersone)).setHint(Utility.mem().getLbl("PERSONE"));
        Button send = (Button) findViewById(R.id.bttPrenota);
        send.setText(Utility.mem().getLbl("PRENOTA"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prenota();
            }
        });
    }

    private void prenota() {
        String data = ((EditText) findViewById(R.id.edtData)).getText().toString().trim();
        String ora = ((EditText) findViewById(R.id.edtOra)).getText().toString().trim();
        String persone = ((EditText) findViewById(R.id.edtPersone)).getText().toString().trim();
        // Any empty field stops the request before anything is sent; the value passed to showError
        // is a label key.
        if (data.isEmpty() || ora.isEmpty() || persone.isEmpty()) {
            Utility.mem().showError("ERRFIELDVUOTIPRENOTAZIONE", this);
            return;
        }
        Utility m = Utility.mem();
        RequestParams params = new RequestParams();
        // When no user is logged in the token is sent empty.
        params.add("token", m.getUserLogged(this) == null ? "" : m.getUserLogged(this).token);
        params.add("Data", data);
        params.add("Ora", ora);
        params.add("Persone", persone);
        new AsyncHttpClient(80, 443).post(m.urlService + "?action=prenotaTavolo&IDLocation=" + m.location + "&IDLang=" + m.lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    // Expects a JSON array whose first element has res and, on success, msg. An
                    // empty array or a missing key ends in the catch.
                    JSONObject row = new JSONArray(res).getJSONObject(0);
                    if (row.getString("res").equals("OK")) {
                        Utility.mem().showMSG(row.getString("msg"), "PRENOTAZIONEOK", PrenotaTavolo.this);
                    } else {
                        // For example, res "KO|text" shows "text".
                        Utility.mem().showError(row.getString("res").replace("KO|", ""), PrenotaTavolo.this);
                    }
                } catch (Exception e) {
                    Utility.mem().showError(e.getMessage(), PrenotaTavolo.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // On failure nothing is retried, and the fields keep what the user typed.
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
