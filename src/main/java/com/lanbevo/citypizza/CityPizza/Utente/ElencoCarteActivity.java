/*
 * Lists the user's saved payment cards for one location and lets the user delete a card. The
 * location starts as Utility.mem().location. When Custom.getLocationGrouped returns locations, a
 * dialog that cannot be cancelled makes the user pick one before anything loads. loadData sends a
 * getCardInfo POST, fillCarte parses the JSON array into carteList and binds it to
 * ElencoCarteAdapter, and tapping a row confirms and then sends deletePayment. After a successful
 * delete, loadData runs again to refresh the list. carteList and dialogProgress are shared between
 * these steps and their network callbacks.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Carta;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Screen for viewing and removing the saved cards tied to the logged-in person.
 */
public class ElencoCarteActivity extends AppCompatActivity {
    /**
     * The same list instance is handed to the adapter and read by the row click handler. It is
     * cleared before each load, so a row position indexes directly into it.
     */
    public List<Carta> carteList = new ArrayList<>();
    /**
     * Reassigned by every request, and dismissed in that request's success or failure callback.
     */
    private Dialog dialogProgress;
    /**
     * Holds the location chooser so that a location button can dismiss it after choosing.
     */
    private Dialog dialog;
    /**
     * Sent as IDLocation with both the load and the delete requests. It defaults to
     * Utility.mem().location and is replaced by the user's choice.
     */
    private String idLocationGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elenco_carte);
        idLocationGame = Utility.mem().location;
        getSupportActionBar().setTitle(Utility.mem().getLbl("DESCRCARTESALVATE"));
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        initView();
        // When the grouped location list is empty, the cards load at once for the default
        // location. Otherwise loading waits for the user's choice.
        List<Location> locs = (new Custom()).getLocationGrouped();
        if (!locs.isEmpty()) {
            mostraSceltaLocation();
        } else {
            loadData();
        }
    }

    /**
     * Builds one button per grouped location inside a vertical layout and shows them in a styled
     * dialog that cannot be cancelled.
     */
    private void mostraSceltaLocation() {
        final Custom custom = new Custom();
        final List<Location> locs = custom.getLocationGrouped();
        LinearLayout l = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are in pixels, not dp, so they look different on screens with different
        // densities.
        params.setMargins(24, 0, 24, 0);
        l.setLayoutParams(params);
        l.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < locs.size(); i++) {
            Button bttLocation = new Button(this);
            bttLocation.setText(locs.get(i).name);
            bttLocation.setAllCaps(false);
            bttLocation.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttLocation.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            // The listener needs a final copy of the loop index to look up the chosen location
            // later.
            final int idx = i;
            bttLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chosen location's id replaces the default, then the cards load and the
                    // chooser closes.
                    idLocationGame = locs.get(idx).id;
                    loadData();
                    dialog.dismiss();
                }
            });
            l.addView(bttLocation);
        }
        int color = Color.parseColor(Utility.mem().ColorBgBtn);
        // Because setCancelable is false, the only ways out are a location button or the close
        // button, which ends the activity.
        dialog = new MaterialStyledDialog.Builder(ElencoCarteActivity.this)
                .setTitle(custom.getCustomFont(Utility.mem().getLbl("TITLESELECTLOCATION"), true))
                .setDescription(custom.getCustomFont(Utility.mem().getLbl("BODYSELECTLOCATION"), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(color)
                .setCancelable(false)
                .setCustomView(l, 20, 10, 20, 10)
                .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("CHIUDI"), true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    private void initView() {
        customizzami();
    }

    private void customizzami() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));

        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        ((TextView) findViewById(R.id.txtTitle)).setText(Utility.mem().getLbl("INTROCARTESALVATE"));
        final Custom custom = new Custom();
        custom.setCustomActionBar(getSupportActionBar());
        custom.setFontText((TextView) findViewById(R.id.txtTitle), false, 16);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void loadData() {
        carteList.clear();
        // A progress dialog is shown while cards load. It is dismissed in either callback.
        dialogProgress = ProgressDialog.show(this, "", (new Custom()).getCustomFont(Utility.mem().getLbl(" "), false), true);
        Log.i("GINGU", "CARICO CARTE");
        // Without connectivity this only shows a notice, and the request below is still sent.
        if (!Utility.mem().hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        // Ports 80 and 443 are passed explicitly for plain and TLS connections.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        // The server needs the location, the logged-in person's id (Utility.mem().u must already
        // be set) and the getCardInfo action.
        params.add("IDLocation", idLocationGame);
        params.add("IDPerson", Utility.mem().u.id);
        params.add("action", "getCardInfo");
        Log.i("GINGU", "CARICO CARTE 2");

        // The language goes in the query string and the other values in the POST body. The handler
        // reports back on the thread that created it, which is the UI thread here.
        client.post(Utility.mem().baseURL + "admin/stripesyf/public/testStripe.php?IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Log.i("GINGU", "CARICO CARTE 3");
                Log.i("GINGU", "RESULT:" + responseString + Utility.mem().urlService);
                // The list is emptied again just before parsing, so only this response's cards
                // appear.
                carteList.clear();
                fillCarte(responseString);
                dialogProgress.dismiss();
            }

            // On failure the list is not rebound. Only the empty-view text is set.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable t) {
                Log.i("GINGU", "CARICO CARTE ERROR");
                Log.i("GINGU", "ERROR");
                dialogProgress.dismiss();
                ((TextView) findViewById(R.id.empty)).setText(Utility.mem().getLbl("EMPTYCARD"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;
    }

    /**
     * Expects a JSON array and builds one Carta per element through Carta.loadData(resp, i). Any
     * element that fails is logged and skipped. For example, three elements where the second is
     * malformed give two cards. A response that is not an array falls to the outer catch, which
     * sets only the empty-view text.
     */
    private void fillCarte(String response) {
        try {
            JSONArray resp = new JSONArray(response);
            for (int i = 0; i < resp.length(); i++) {
                try {
                    Carta cp = new Carta();
                    cp.loadData(resp, i);
                    carteList.add(cp);
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }
            Log.i("GINUG", "QUI ARRIVOOO CARTE:" + carteList.size());
            ListView lv = (ListView) findViewById(R.id.listFilter);
            TextView empty = (TextView) findViewById(R.id.empty);
            empty.setText(Utility.mem().getLbl("EMPTYCARD"));
            // The empty view replaces the list whenever carteList holds zero cards.
            lv.setEmptyView(empty);

            // The adapter gets the shared list, a width value of 100, the row layout and an empty
            // caller type.
            lv.setAdapter(new ElencoCarteAdapter(this, carteList, 100, R.layout.carte_list_layout, ""));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("GINGU", "CLICCATOOO");
                    // The tapped position indexes into carteList, the same list the adapter is
                    // showing.
                    final Carta c = carteList.get(position);
                    final Custom custom = new Custom();
                    // This confirmation cannot be cancelled by tapping outside, and only the
                    // positive button deletes the card.
                    new MaterialStyledDialog.Builder(ElencoCarteActivity.this)
                            .setDescription(custom.getCustomFont(Utility.mem().getLbl("ELIMINACARTADESCR"), false))
                            .setTitle(custom.getCustomFont(Utility.mem().getLbl("ELIMINACARTATITLE"), true))
                            .setStyle(Style.HEADER_WITH_ICON)
                            .setCancelable(false)
                            .setIcon(R.drawable.done)
                            .setHeaderColor(R.color.warning)
                            .withDarkerOverlay(true)
                            .setNegativeText(Utility.mem().getLbl("ANNULLA"))
                            .setPositiveText(Utility.mem().getLbl("SI"))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    deleteCarta(c);
                                }
                            }).show();
                }
            });
        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage() + " STO QUI");
            ((TextView) findViewById(R.id.empty)).setText(Utility.mem().getLbl("EMPTYCARD"));
        }
    }

    /**
     * Asks the server to remove one card, identified by its id sent as IDPersonExt, for the
     * current location and person. On success the whole list is reloaded, and on failure only the
     * progress dialog closes.
     */
    private void deleteCarta(Carta c) {
        if (!Utility.mem().hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        dialogProgress = ProgressDialog.show(this, "", (new Custom()).getCustomFont(Utility.mem().getLbl(" "), false), true);

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("IDLocation", idLocationGame);
        params.add("IDPerson", Utility.mem().u.id);
        params.add("IDPersonExt", c.id);
        params.add("action", "deletePayment");
        Log.i("GINGU", "CARICO CARTE 2");

        client.post(Utility.mem().baseURL + "admin/stripesyf/public/testStripe.php?IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                Log.i("GINGU", "RESULT:" + responseString + Utility.mem().urlService);
                // This dialog must be dismissed before loadData, because loadData stores a new
                // progress dialog in the same field and this one could then no longer be reached.
                dialogProgress.dismiss();
                loadData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable t) {
                Log.i("GINGU", "CARICO CARTE ERROR");
                Log.i("GINGU", "ERROR");
                dialogProgress.dismiss();
            }
        });
    }
}
