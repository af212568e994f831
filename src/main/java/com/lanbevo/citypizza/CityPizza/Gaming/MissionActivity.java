/*
 * Lists the reward missions for one location and lets the user redeem a prize with coins. On
 * create it styles the window and labels, then picks a location: an IDLOCATION extra wins;
 * otherwise the stored location is used when no grouped locations exist, or a chooser dialog asks
 * the user to pick one. loadData posts getPremi, and fillPremi turns the JSON reply into Premio
 * objects bound to a MissionAdapter. A row tap calls back into premiati, which posts updateCoins;
 * riscattato then fetches the user's new total and shows a success dialog that closes the screen.
 * The dialog field is shared: it holds the location chooser first and the progress dialog later.
 */
package com.lanbevo.citypizza.CityPizza.Gaming;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.Premio;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MissionActivity extends AppCompatActivity {

    /**
     * Filled by fillPremi and handed by reference to MissionAdapter; it is cleared and refilled on
     * each load.
     */
    public List<Premio> premiList=new ArrayList<>();
    /**
     * Holds whichever dialog is current (location chooser, then redemption progress), so the
     * button listener and HTTP callbacks can dismiss it.
     */
    private Dialog dialog;
    private Dialog dialogProgress;
    /**
     * Sent as the IDLocation query parameter by all three requests; set from the intent extra, the
     * stored location or a tapped chooser button.
     */
    private String idLocationGame;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);

        getSupportActionBar().setTitle(Utility.mem().getLbl("MISSION"));
        // Sets the global ViewPump configuration so inflated text views default to the
        // SourceSansPro font; it reaches this screen through the wrapper installed in
        // attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Must follow setContentView, because customizzami and fillPremi look up views of this
        // layout by id.
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the current one in the shared Utility state each time it
        // returns to the foreground.
        Utility.mem().crt=this;
    }


    /**
     * Decides which location to load. For example, an extra "7" loads prizes for 7 at once; with
     * no extra and an empty grouped list, the stored location is loaded; with grouped locations,
     * the chooser is shown and its buttons overwrite the preset stored value.
     */
    private void prontiAlGioco() {
        //controllo se posso utilizzare la location in cui mi trovo
        List<Location> locationGrouped=new Custom().getLocationGrouped();


        Intent crtIntent=getIntent();
        if (crtIntent.hasExtra("IDLOCATION")){
            idLocationGame=crtIntent.getStringExtra("IDLOCATION");
        }

        if (idLocationGame!=null){
            loadData();
            //non ho bisogno di richiedere la location perchè la possiedo
        }else{
            // Preset so the no-choice path has a location; the chooser replaces it when the user
            // taps a button.
            idLocationGame=Utility.mem().location;
            if (locationGrouped.isEmpty()){
                loadData();
            }else{
                mostraSceltaLocation();
            }

        }




    }

    private void initView() {
        customizzami();
        prontiAlGioco();
    }



    private void customizzami() {
        // Coloring the status bar needs API 21 or later; the action bar color below is applied on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        // The coin label is filled only for a logged user with a non-empty token; [COINS] in the
        // label text is replaced by that user's coin count.
        if (Utility.mem().getUserLogged(this)!=null && !Utility.mem().getUserLogged(this).token.equals("")){
            ((TextView)findViewById(R.id.lblCoins)).setText(Utility.mem().getLbl("INFOCOINSMISSION").replace("[COINS]", ""+Utility.mem().getUserLogged(this).coins));
        }else{
            ((TextView)findViewById(R.id.lblCoins)).setText(Utility.mem().getLbl("Si è verificato un errore, prova ad accedere nuovamente nel tuo account."));
        }

        ((TextView)findViewById(R.id.lblDescr)).setText(Utility.mem().getLbl("MISSIONDESCR"));

        //a questo punto ci personalizziamo il font
        Custom cc=new Custom();
        cc.setCustomActionBar(getSupportActionBar());
        // The coin count is drawn larger (38) than the description (18); the boolean selects the
        // variant Custom applies to each.
        cc.setFontTextLeaveColor((TextView)findViewById(R.id.lblCoins),true,38);
        cc.setFontTextLeaveColor((TextView)findViewById(R.id.lblDescr),false,18);

    }

    /**
     * Called by MissionAdapter after the user confirms a prize. It shows a progress dialog, then
     * posts the token, the prize cost and the prize id. Any successful reply, whatever its body,
     * moves on to riscattato; a failure closes the progress dialog and shows the no-connection
     * message.
     */
    public void premiati(final Premio p){

        //mostro un dialog per indicare che stiamo preparando il premio
        dialog = ProgressDialog.show(MissionActivity.this, "",  new Custom().getCustomFont(Utility.mem().getLbl("Sto preparando il tuo premio, un attimo..."),false), true);


        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),
                    Utility.mem().getLbl("DESCRNOCONN"));
        }

        // Arguments are: no relaxed SSL checking, port 80 for http and port 443 for https.
        AsyncHttpClient myClient = new AsyncHttpClient(false,80,443);
        RequestParams params = new RequestParams();
        params.add("token",Utility.mem().u.token);
        params.add("coins",""+p.coins);
        params.add("idpremio",p.id);

        // Location and language travel in the query string, while token, coins and prize id go in
        // the POST body.
        myClient.post(Utility.mem().urlService + "?action=updateCoins&IDLocation="+idLocationGame+"&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int code, cz.msebera.android.httpclient.Header[] headers, String response) {
                Log.i("GINGU", "RESULT:" + response + Utility.mem().urlService);
                riscattato();
            }

            @Override
            public void onFailure(int code, Header[] headers, String res, Throwable throwable) {
                Log.i("GINGU", "ERROR");
                dialog.dismiss();
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", MissionActivity.this);
            }
        });



    }

    /**
     * Reads the user's updated total after a redemption. It takes TotCoins from the first element
     * of the reply, stores it on the shared user, closes the progress dialog and shows a dialog
     * that can't be cancelled; its only button finishes the activity.
     */
    private void riscattato() {
        //richiedo il totale di coins dell'utente per mostrarlo a cornice

        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),
                    Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient myClient = new AsyncHttpClient(false,80,443);
        RequestParams params = new RequestParams();
        params.add("token",Utility.mem().getUserLogged(this).token);

        myClient.post(Utility.mem().urlService + "?action=getUser&IDLocation="+idLocationGame+"&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int code, cz.msebera.android.httpclient.Header[] headers, String response) {
                try {
                    JSONArray ja = new JSONArray(response);
                    if (ja.length() > 0) {

                        // The value comes as a string, for example "150" becomes 150.0f; a
                        // non-numeric value throws and falls into the catch below.
                        float totcoins=Float.parseFloat(ja.getJSONObject(0).getString("TotCoins"));
                        Utility.mem().u.coins=totcoins;

                        //ok ho il totale aggiornato
                        //nascondo il dilaog precedentemente aperto e chiedo all'utente di uscire dall'app
                        dialog.dismiss();

                        //metto il complimento e avviso che il regalo sta arrivando
                        LinearLayout li = new LinearLayout(MissionActivity.this);
                        LinearLayout.LayoutParams plin;
                        plin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        plin.setMargins(24, 0, 24, 0);
                        li.setLayoutParams(plin);
                        li.setOrientation(LinearLayout.VERTICAL);

                        Custom cc=new Custom();

                        int colorHeader = Color.parseColor("#00ab00");

                        // Not cancelable, so the user leaves only through CHIUDI, which finishes
                        // this activity.
                        new MaterialStyledDialog.Builder(MissionActivity.this)
                                .setTitle(cc.getCustomFont(Utility.mem().getLbl("MISSIONTITLEOK"), true))
                                .setDescription(cc.getCustomFont(Utility.mem().getLbl("MISSIONDESCROK"), false))
                                .setStyle(Style.HEADER_WITH_TITLE)
                                .setHeaderColorInt(colorHeader)
                                .setCancelable(false)
                                .setCustomView(li, 20, 10, 20, 10)
                                .setNegativeText(cc.getCustomFont(Utility.mem().getLbl("CHIUDI"), true))
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        finish();
                                    }
                                })
                                .show();

                    }
                }catch (Exception e){
                    // Any parse error or missing field ends here: the progress dialog is closed
                    // and the user is asked to log in again.
                    Log.i("GINGU", "ERRORE RECUPERO UTENTE");
                    dialog.dismiss();
                    Utility.mem().showError("Si è verificato un errore, prova ad accedere nuovamente nel tuo account.", MissionActivity.this);
                }

            }

            @Override
            public void onFailure(int code, Header[] headers, String res, Throwable throwable) {
                Log.i("GINGU", "ERROR");
                dialog.dismiss();
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", MissionActivity.this);
            }
        });
    }


    /**
     * Builds one button per grouped location inside a vertical layout. A tap sets idLocationGame
     * from that location, starts loadData and dismisses the chooser. The dialog can't be
     * cancelled, and CHIUDI finishes the activity, so the user must pick a location or leave.
     */
    private void mostraSceltaLocation() {
        //mostro un alert con il nome della log e mi faccio selezionare la prima

        final Custom cc=new Custom();
        final List<Location> locs = cc.getLocationGrouped();

        LinearLayout li = new LinearLayout(this);
        LinearLayout.LayoutParams plin;
        plin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plin.setMargins(24, 0, 24, 0);
        li.setLayoutParams(plin);
        li.setOrientation(LinearLayout.VERTICAL);


        for (int xx=0;xx<locs.size();xx++){
            Button dynamicButton = new Button(this);

            dynamicButton.setText(locs.get(xx).name);
            dynamicButton.setAllCaps(false);
            dynamicButton.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            // MULTIPLY tints the button's default background with the configured button color and
            // keeps its shape.
            dynamicButton.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

            // A final copy of the loop index is needed for the anonymous listener; each button
            // keeps its own position.
            final int idx=xx;
            dynamicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    idLocationGame=locs.get(idx).id;

                    loadData();
                    dialog.dismiss();
                }
            });

            li.addView(dynamicButton);
        }

        int colorHeader = Color.parseColor(Utility.mem().ColorBgBtn);



        // Kept in dialog so the location buttons above can dismiss it after a choice.
        dialog = new MaterialStyledDialog.Builder(this)
                .setTitle(cc.getCustomFont(Utility.mem().getLbl("TITLESELECTLOCATION"), true))
                .setDescription(cc.getCustomFont(Utility.mem().getLbl("BODYSELECTLOCATION"), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(colorHeader)
                .setCancelable(false)
                .setCustomView(li, 20, 10, 20, 10)
                .setNegativeText(cc.getCustomFont(Utility.mem().getLbl("CHIUDI"), true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .show();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the ViewPump font interceptor applies to views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    //metodo che mi recupera la lista dei premi della campagna
    private void loadData() {

        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),
                    Utility.mem().getLbl("DESCRNOCONN"));
        }

        // Asks for the MISSION prizes of the chosen location and language; on success the raw
        // reply body goes to fillPremi.
        AsyncHttpClient myClient = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("TipoGioco", "MISSION");


        myClient.post(Utility.mem().urlService + "?action=getPremi&IDLocation="+idLocationGame+"&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int code, cz.msebera.android.httpclient.Header[] headers, String response) {
                Log.i("GINGU", "RESULT:" + response + Utility.mem().urlService);
                //ora ho recuperato i premi che mi servono
                fillPremi(response);
            }

            @Override
            public void onFailure(int code, Header[] headers, String res, Throwable throwable) {
                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", MissionActivity.this);
            }
        });
    }


    /**
     * Rebuilds the prize list from a JSON array, loading each element through Premio.loadData(ja,
     * index). A bad element is logged and skipped, so the rest still show. Invalid JSON as a whole
     * is caught by the outer handler, and the list view is left as it was.
     */
    private void fillPremi(String res) {
        try {

            premiList.clear();
            JSONArray ja = new JSONArray(res);

            for (int xx = 0; xx < ja.length(); xx++) {
                try {

                    Premio nn = new Premio();
                    nn.loadData(ja, xx);
                    premiList.add(nn);




                    // The cover image comes from element 0 only; if that element fails to load, no
                    // cover is set.
                    if (xx==0){
                        //ottengo l'immagine di copertina da questo elemento della lista
                        ImageView imgView = (ImageView) findViewById(R.id.imgCover);
                        Picasso.get().load(Utility.mem().baseURLimage+nn.CopertinaImg).into(imgView);
                    }


                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }


            Log.i("GINUG","QUI ARRIVOOO");
            ListView ll=(ListView)findViewById(R.id.listMissioni);
            // A new adapter is made on each load. This activity is passed twice: as the Context
            // and as the target of the premiati callback.
            MissionAdapter csa=new MissionAdapter(this, premiList,100,R.layout.premimission_list_layout,this);
            ll.setAdapter(csa);

            // Only logs; the real tap handling is set on each row in MissionAdapter.getView.
            ll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.i("GINGU","CLICCATOOO");
                }
            });


        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());
        }
    }



}
