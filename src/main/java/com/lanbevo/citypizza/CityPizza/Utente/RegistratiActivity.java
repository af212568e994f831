/*
 * Builds the sign-up form and posts it to the service's registrati action, adding the current
 * location and language to the URL. FIELDS, NAMES and LABELS are parallel arrays. Index i pairs a
 * view id with its request parameter and its hint label, so all three must keep the same order and
 * length. An OK answer passes the typed email and password to Utility.checkLogin so the new
 * account logs in. Any other answer shows its text as an error, and a failed request shows the
 * no-connection message.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** Signs a new user up at the service; once signed up, the user is logged in and the screen closes. */
public class RegistratiActivity extends AppCompatActivity {
    private static final int[] FIELDS = {R.id.edtNome, R.id.edtCognome, R.id.edtEmail, R.id.edtPassword, R.id.edtPhone, R.id.edtDataNascita};
    private static final String[] NAMES = {"nome", "cognome", "email", "password", "phone", "DataNascita"};
    private static final String[] LABELS = {"NOME", "COGNOME", "EMAIL", "PASSWORD", "PHONE", "DATADINASCITA"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrati);
        setTitle(Utility.mem().getLbl("REGISTRATI"));
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) findViewById(FIELDS[i])).setHint(Utility.mem().getLbl(LABELS[i]));
        }
        // The birth date field is shown only when the location has the DATADINASCITA module. When
        // it is GONE, the empty check in registrati skips it, and an empty DataNascita is still
        // sent.
        findViewById(R.id.edtDataNascita).setVisibility(CityGram.getModulo("DATADINASCITA") ? View.VISIBLE : View.GONE);
        Button send = (Button) findViewById(R.id.bttRegistrati);
        send.setText(Utility.mem().getLbl("REGISTRATIBTT"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrati();
            }
        });
        new Custom().sistemaVistaRegister(this);
    }

    private void registrati() {
        RequestParams params = new RequestParams();
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = (EditText) findViewById(FIELDS[i]);
            String value = field.getText().toString().trim();
            // Any visible field that is blank after trimming stops the sign-up before a request is
            // made. For example, a blank phone shows ERRFIELDVUOTI and nothing is posted.
            if (value.isEmpty() && field.getVisibility() == View.VISIBLE) {
                Utility.mem().showError("ERRFIELDVUOTI", this);
                return;
            }
            // Parameters are added in FIELDS order under the matching NAMES entry, for example the
            // edtPhone text goes under "phone".
            params.add(NAMES[i], value);
        }
        // Email and password are read again here because the loop keeps them only inside params.
        // They are made final so the response callback can use them for the login.
        final String email = ((EditText) findViewById(R.id.edtEmail)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
        Utility m = Utility.mem();
        new AsyncHttpClient(80, 443).post(m.urlService + "?action=registrati&IDLocation=" + m.location + "&IDLang=" + m.lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    // The answer must be a JSON array whose first object has a res field.
                    // Malformed JSON, an empty array or a missing res throws, and the exception
                    // message is shown instead.
                    JSONObject row = new JSONArray(res).getJSONObject(0);
                    if (row.getString("res").equals("OK")) {
                        Utility.checkLogin(RegistratiActivity.this, email, password, true, "", "", "", "", "", "", "");
                    } else {
                        // A refusal such as "KO|text" is shown as "text" once the KO| prefix is
                        // removed.
                        Utility.mem().showError(row.getString("res").replace("KO|", ""), RegistratiActivity.this);
                    }
                } catch (Exception e) {
                    Utility.mem().showError(e.getMessage(), RegistratiActivity.this);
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
        // Records this screen as Utility's current one (crt) each time it comes to the front.
        Utility.mem().crt = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its view inflation hooks apply to this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
