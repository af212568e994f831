/*
 * Shows the games available for a location, currently a spin wheel entry and a mission entry, as a
 * list whose rows open the game screens. onCreate styles the screen and sets up fonts. If grouped
 * locations exist, a dialog forces a location choice before loadData runs; otherwise loadData runs
 * at once for the default location. loadData appends entries to giochi, partly synchronously and
 * partly from a server response, and calls reinitList after each addition to rebuild the adapter.
 * GameListAdapter reads giochi and idLocationGame from this activity.
 */
package com.lanbevo.citypizza.CityPizza.Gaming;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Game;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.Premio;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GamingListArea extends AppCompatActivity {

    /**
     * Shared with GameListAdapter, which reads entries by position. After entries are appended,
     * reinitList must run for them to show.
     */
    public List<Game> giochi = new ArrayList<>();
    /**
     * Starts as Utility.mem().location and may be replaced by the location picked in the dialog.
     * It is sent with the prize request and passed on to the mission screen.
     */
    public String idLocationGame;
    /**
     * Held as a field so each location button can dismiss the dialog that show() returned.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaming_list_area);

        idLocationGame = Utility.mem().location;

        getSupportActionBar().setTitle(Utility.mem().getLbl("MISSION"));

        // Registers a global ViewPump with a Calligraphy interceptor whose default font is
        // SourceSansPro Regular. attachBaseContext wraps this activity's context so that view
        // inflation goes through ViewPump.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        initView();

        Custom c = new Custom();

        List<Location> locs = c.getLocationGrouped();
        // With grouped locations the user must pick one before anything loads. With none, data
        // loads immediately for idLocationGame.
        if (locs.isEmpty()) {
            loadData();
        } else {
            mostraSceltaLocation();
        }

    }

    private void initView() {
        customizzami();
    }

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void customizzami() {

        // setStatusBarColor exists only from Lollipop (API 21), and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for that colour to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));

        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        // The coins line is set only for a logged user with a non-empty token. The [COINS]
        // placeholder in INFOCOINSGAME is replaced by the bold coin count and rendered as HTML.
        // Otherwise lblTitle keeps its layout text.
        if (Utility.mem().getUserLogged(this)  != null && !Utility.mem().getUserLogged(this) .token.equals("")) {
            ((TextView) ((TextView) findViewById(R.id.lblTitle))).setText(Html.fromHtml(Utility.mem().getLbl("INFOCOINSGAME").replace("[COINS]", "<b>" + Utility.mem().getUserLogged(this).coins + "</b>")));
        }

        Custom base = new Custom();
        base.setCustomActionBar(getSupportActionBar());
        base.setFontText(((TextView) findViewById(R.id.lblTitle)), true, 18);

    }

    /**
     * Two independent sources fill giochi. The spin wheel entry is added synchronously when its
     * module is on, and the mission entry arrives later from the server. Each addition triggers
     * reinitList, so the list can be built twice.
     */
    private void loadData() {

        if (CityGram.getModulo("COINSPINWHEEL")) {

            Game g = new Game();
            g.id = "SPINWHEEL";
            String v = Utility.mem().getLbl("URLCOVERSPINWHEEL");
            // A cover label that comes back empty or equal to its own key is treated as missing,
            // and a fixed default image URL is used instead.
            if (v.equals("") || v.equals("URLCOVERSPINWHEEL")) {
                g.value = "https://www.food-app.example/admin/assets/img/SPINWHEEL.jpg";
            } else {
                g.value = v;
            }

            giochi.add(g);

            // Runs at once so the spin wheel shows before the request below completes.
            reinitList();
        }

        if(CityGram.getModulo("GAMINGAREA")) {

            // Without connectivity only a message is shown; the request below is still sent.
            if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }

            // false turns off the NoHttpResponseException workaround; 80 and 443 are the HTTP and
            // HTTPS ports.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.add("TipoGioco", "MISSION");
            // Action, location and language travel in the query string, while TipoGioco=MISSION
            // goes in the POST body.
            client.post(Utility.mem().urlService + "?action=getPremi&IDLocation=" + idLocationGame + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    Log.i("GINGU", "RESULT PREMI:" + res + Utility.mem().urlService);
                    try {
                        JSONArray premi = new JSONArray(res);
                        // Only the first prize is read, to pick the mission cover. An empty array
                        // adds nothing and skips reinitList, so the list shown stays as it was.
                        if (premi.length() > 0) {
                            try {
                                Premio p = new Premio();
                                p.loadData(premi, 0);
                                Game g = new Game();
                                g.id = "MISSION";

                                // An empty CopertinaImg falls back to a fixed mission image.
                                // Otherwise it is appended to baseURLimage to form the URL.
                                if (!p.CopertinaImg.equals("")) {
                                    g.value = Utility.mem().baseURLimage + p.CopertinaImg;
                                } else {
                                    g.value = "https://www.food-app.example/admin/assets/img/mission.jpg";
                                }
                                giochi.add(g);
                            } catch (Exception e) {
                                Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                            }
                            // Runs even when building the prize entry threw, rebuilding the
                            // adapter with whatever giochi now holds.
                            reinitList();
                        }
                    } catch (Exception y) {
                        Log.i("GINGU", "ERROR PREMI: " + y.getMessage());
                    }
                }

                // No mission entry is added on failure. The list is still rebuilt, so with no spin
                // wheel entry either, EMPTYGIOCHI is shown.
                public void onFailure(int statusCode, Header[] header, String res, Throwable error) {
                    Log.i("GINGU", "ERROR");
                    reinitList();

                }
            });
        }

    }

    /**
     * Each call creates a new GameListAdapter over the same giochi list and sets it on listGame.
     * With zero games it instead writes EMPTYGIOCHI into lblTitle, replacing the coins text.
     * Exceptions are caught and logged.
     */
    private void reinitList() {
        try {
            Log.i("GIOCHI", "" + giochi.size());

            Log.i("CI SONO", "" + giochi.size());
            if (giochi.size() == 0) {
                ((TextView) findViewById(R.id.lblTitle)).setText(Utility.mem().getLbl("EMPTYGIOCHI"));
            } else {

                Log.i("GIOCHI CI SONO 2", "" + giochi.size());

                Log.i("GINUG", "QUI ARRIVOOO");


                ListView lv = ((ListView) findViewById(R.id.listGame));

                // 100 is passed as the adapter's wCol, and the activity itself as gla, giving rows
                // access to idLocationGame and startActivity.
                GameListAdapter plAdapter = new GameListAdapter(this, giochi, 100, R.layout.giochi_list_layout,this);

                // Adding items to listview
                lv.setAdapter(plAdapter);

                Log.i("GINGU", "SETTATO ADAPT");
                // This listener only logs and looks up the game. Opening a game is handled by the
                // click listener that GameListAdapter sets on each row.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i("GINGU", "CLICCATOOO");
                        Game lev = giochi.get(position);


                    }
                });
            }

        } catch (Exception ex) {
            Log.i("ERRORE JsonARRAY", ex.getMessage());
        }
    }

    /**
     * Builds one button per grouped location in a vertical layout inside a non-cancelable dialog.
     * The user must either pick a location or close, and closing finishes the activity.
     */
    private void mostraSceltaLocation() {
        Custom c = new Custom();
        List<Location> locs = c.getLocationGrouped();

        final LinearLayout lay = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, 24 on the left and right, not density-scaled.
        param.setMargins(24, 0, 24, 0);
        lay.setLayoutParams(param);
        lay.setOrientation(LinearLayout.VERTICAL);

        for (int i=0; i<locs.size();i++){

            Button bt = new Button(this);
            bt.setText(locs.get(i).name);
            bt.setAllCaps(false);
            bt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            // The loop index is copied into a final local so the click listener can capture it.
            final int idx = i;
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked location overrides the default id before loadData runs, so both
                    // the prize request and the mission screen use it.
                    idLocationGame = locs.get(idx).id;
                    loadData();
                    dialog.dismiss();


                }
            });
            lay.addView(bt);
        }

        int colorType = Color.parseColor(Utility.mem().ColorBgBtn);

        // The value returned by show() is stored in the dialog field that the location buttons
        // dismiss.
        dialog = new MaterialStyledDialog.Builder(this)
                .setTitle(c.getCustomFont(Utility.mem().getLbl("TITLESELECTLOCATION"),true))
                .setDescription(c.getCustomFont(Utility.mem().getLbl("BODYSELECTLOCATION"),false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(colorType)
                .setCancelable(false)
                .setCustomView(lay, 20, 10, 20, 10)
                .setNegativeText(c.getCustomFont(Utility.mem().getLbl("CHIUDI"),true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Closing without a choice ends the activity, since nothing has been
                        // loaded yet.
                        finish();
                    }
                })
                .show();


    }
}
