/*
 * Shows the logged-in user's coins and, on each tap, posts the user's token to spinWheel. On an
 * "OK" reply it sets the in-memory user's coins from TotCoins and shows the prize in the HAIVINTO
 * label. On any other res it shows that res with "KO|" removed. The user object is read once in
 * onCreate and shared by the handlers.
 */
package com.lanbevo.citypizza.CityPizza.SpinWheel;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;
import org.json.JSONArray;

import cz.msebera.android.httpclient.Header;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The wheel of prizes: a spin costs coins, and the service picks what it wins; the result and the new coins show. */
public class SpinWheelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spin_wheel);
        setTitle(Utility.mem().getLbl("Spin Wheel"));
        // Requires a logged-in user. This same object is updated after each spin.
        final User user = Utility.mem().getUserLogged(this);
        showCoins(user.coins);
        TextView gira = (TextView) findViewById(R.id.bttGira);
        gira.setText(Utility.mem().getLbl("GIRA"));
        gira.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                // Each tap sends a new request, even while an earlier one is pending.
                params.add("token", user.token);
                new AsyncHttpClient(80, 443).post(Utility.mem().urlService + "?action=spinWheel&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                        try {
                            JSONObject row = new JSONArray(res).getJSONObject(0);
                            if (!row.getString("res").equals("OK")) {
                                Utility.mem().showError(row.getString("res").replace("KO|", ""), SpinWheelActivity.this);
                                return;
                            }
                            // TotCoins replaces the total rather than being subtracted from it; a
                            // value that does not parse goes to the catch.
                            user.coins = Float.parseFloat(row.getString("TotCoins"));
                            showCoins(user.coins);
                            ((TextView) findViewById(R.id.txtRisultato)).setText(Utility.mem().getLbl("HAIVINTO").replace("[PREMIO]", row.getString("Premio")));
                        } catch (Exception e) {
                            Utility.mem().showError(e.getMessage(), SpinWheelActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
                    }
                });
            }
        });
    }

    /**
     * Coins are truncated to an int, so 12.7 shows as 12, in bold in place of [COINS].
     */
    private void showCoins(float coins) {
        ((TextView) findViewById(R.id.txtCoins)).setText(Html.fromHtml(Utility.mem().getLbl("INFOCOINSGAME").replace("[COINS]", "<b>" + (int) coins + "</b>")));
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
