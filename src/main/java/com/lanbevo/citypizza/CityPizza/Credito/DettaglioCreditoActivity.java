/*
 * Shows the logged-in user's credit balance and a list of credit operations for one location,
 * fetched from the server. onCreate sets the layout, title and fonts, then initView runs
 * customizzami, which colours the bars and builds the HTML credit message, and then prontiAlGioco,
 * which picks the location. The location comes from the IDLOCATION intent extra, or else from the
 * shared Utility.mem().location, or else from a dialog when the user has grouped locations.
 * idLocationGame must be set before loadData posts the request, and fillOperazioni parses the JSON
 * reply into operazioniList and binds it to the ListView.
 */
package com.lanbevo.citypizza.CityPizza.Credito;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.lanbevo.citypizza.CityPizza.Model.Operazione;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DettaglioCreditoActivity extends AppCompatActivity {

    /**
     * Filled only by fillOperazioni, which empties it first, so each load replaces the previous
     * location's operations instead of adding to them.
     */
    public List<Operazione> operazioniList = new ArrayList<>();
    /**
     * dialog holds the location-choice dialog so a location button's click handler can dismiss it
     * after starting the load.
     */
    private Dialog dialogProgress, dialog;
    /**
     * Location id sent as IDLocation in the request URL; it is set in prontiAlGioco or by a
     * location button before each loadData call.
     */
    private String idLocationGame;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors, such as the Calligraphy font
        // interceptor set up in onCreate, act on views inflated by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_credito);

        getSupportActionBar().setTitle(Utility.mem().getLbl("CREDITO"));
        // Installs a process-wide ViewPump with Calligraphy so inflated text views default to
        // SourceSansPro-Regular unless the fontPath attribute says otherwise.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder().setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath).build()))
                .build());

        initView();
    }

    private void initView() {
        customizzami();
        prontiAlGioco();
    }

    private void customizzami() {
        //Set color for title bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        // The base label gets the formatted credit in place of [TOTCREDITO]; the extra lines below
        // depend on how the balance compares with the shared cashback limits.
        String msg = Utility.mem().getLbl("INFOCREDITO").replace("[TOTCREDITO]","" + Utility.getPriceFormat(Utility.mem().getUserLogged(this).credito));
        double residuoCredito = Utility.mem().getUserLogged(this).credito;
        // With min 5 and max 10: a credit of 3 adds an orange TIMANCANOANCORA line with [IMPORTO]
        // set to 5 − 3 = 2; a credit of 12 adds the CREDITORESIDUO line plus a MAXCREDITOUSABILE
        // note with [MAX] = 10; a credit of 0 or less keeps only the base message.
        if (residuoCredito>0){
            if (residuoCredito>=Utility.mem().mincashbackCredito) {
                msg = msg + "<br/>" + Utility.mem().getLbl("CREDITORESIDUO") + " 👉 <b>" + Utility.getPriceFormat(residuoCredito) + "</b>";
                if (residuoCredito>Utility.mem().maxcashbackCredito){
                    msg = msg + "<br/>" + "<br/><small><font color='"+Utility.mem().ColorPrice+"'>"+Utility.mem().getLbl("MAXCREDITOUSABILE").replace("[MAX]",Utility.getPriceFormat(Utility.mem().maxcashbackCredito))+"</font></small>";
                }
            }else {
                msg = msg + "<br/>" + "<br/><font color='orange'>" + Utility.mem().getLbl("TIMANCANOANCORA").replace("[IMPORTO]", Utility.getPriceFormat(Utility.mem().mincashbackCredito-residuoCredito)) + "</font>";
            }
        }

        ((TextView)findViewById(R.id.lblDescr)).setText(Html.fromHtml(msg));
        // Styling is applied after setText, so the font and colour settings act on the finished
        // message.
        Custom c = new Custom();
        c.setCustomActionBar(getSupportActionBar());
        c.setFontTextLeaveColor((TextView) findViewById(R.id.lblDescr), false, 18);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores this activity in the shared crt field each time it comes back to the foreground.
        Utility.mem().crt = this;
    }

    private void prontiAlGioco(){

        // Only checked for emptiness here; when the dialog is needed, mostraSceltaLocation fetches
        // the grouped list again.
        List<Location> locationGrouped = new Custom().getLocationGrouped();

        //Verifico se arriva la location
        Intent i = getIntent();
        // An id passed by the caller takes priority and skips any location choice.
        if (i.hasExtra("IDLOCATION")) {
            idLocationGame = i.getStringExtra("IDLOCATION");
        }

        if (idLocationGame != null) {
            //Arriva da fuori
            //Ho l'id della location quindi parto subito
            loadData();
        }else{
            //non viene da fuori
            idLocationGame = Utility.mem().location;
            // With no grouped locations, the request uses the shared default location; otherwise
            // the dialog decides, and idLocationGame keeps the default only until a button is
            // pressed.
            if (locationGrouped.isEmpty()){
                //l'utente non è associato a nessuna location
                loadData();
            }else{
                //l'utente è associato ad almeno una location quindi bisogna fare scegliere
                mostraSceltaLocation();
            }

        }

    }

    private void loadData() {
        if(!Utility.hasConnectivity(Utility.mem().ma,true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }

        // Arguments are the library's fixNoHttpResponseException flag, HTTP port and HTTPS port.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams rp = new RequestParams();
        rp.add("token",Utility.mem().getUserLogged(this).token);
        // The location and language go in the query string and the user token goes in the POST
        // body; the handler's callbacks update the list when the reply arrives.
        client.post(Utility.mem().urlService + "?action=getOperazioniCredito&IDLocation="+idLocationGame+"&IDLang="+Utility.mem().lang,rp, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);
                fillOperazioni(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure the list is left as it was, and the user is told.
                Log.i("GINGU","ERROR");
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", DettaglioCreditoActivity.this);
            }

        });
    }

    /**
     * A reply that is not a JSON array is caught by the outer catch after the list has already
     * been emptied, and the ListView then gets no new adapter from this call.
     */
    private void fillOperazioni(String responseString) {
        try{
            operazioniList.clear();
            JSONArray json = new JSONArray(responseString);
            for (int i=0;i<json.length();i++) {
                // The per-element try skips an operation that fails to load and keeps parsing the
                // rest of the array.
                try{
                    Operazione o = new Operazione();
                    o.loadData(json,i);
                    operazioniList.add(o);
                }catch (Exception e){
                    Log.i("CITYPIZZA","Error parse data operazione"+e.getMessage()+"  "+e.getStackTrace());
                }
            }//Fine For

            Log.i("GINUG","QUI ARRIVOOO");
            ListView lvcat = findViewById(R.id.listOperazioni);
            // A new adapter is built on every load and wraps the same operazioniList instance.
            OperazioniAdapter oa = new OperazioniAdapter(DettaglioCreditoActivity.this, operazioniList, 100,
                    R.layout.operazioni_list_layout);
            lvcat.setAdapter(oa);

            // Item clicks only log; no per-operation action is taken.
            lvcat.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    Log.i("GINGU","CLICCATOOO");
                }
            });

        }catch (Exception e){
            Log.i("ERRORE JsonARRAY",e.getMessage());
        }
    }

    /**
     * Builds one button per grouped location in a vertical layout, shown in a dialog that cannot
     * be cancelled. Either the user picks a location, which loads its data, or the negative button
     * closes the whole activity, so the list is never shown without a chosen location. Margins are
     * in pixels.
     */
    private void mostraSceltaLocation() {
        Custom c = new Custom();
        final List<Location> locs = c.getLocationGrouped();
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(24, 0, 24, 0);

        ll.setLayoutParams(llp);
        ll.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < locs.size(); i++) {
            Button bttl = new Button(this);
            bttl.setText(locs.get(i).name);
            bttl.setAllCaps(false);
            bttl.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            // MULTIPLY tints the default button background with the theme button colour instead of
            // replacing the drawable.
            bttl.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

            // A final copy of the loop index is needed so each anonymous listener captures its own
            // location.
            final int idx = i;

            bttl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    idLocationGame = locs.get(idx).id;
                    loadData();
                    // Dismissal goes through the field because the dialog is built after the
                    // buttons and is assigned before any click can happen.
                    DettaglioCreditoActivity.this.dialog.dismiss();
                }
            });

            ll.addView(bttl);
        }

        int idxColor = Color.parseColor(Utility.mem().ColorBgBtn);
        dialog = new MaterialStyledDialog.Builder(this)
                .setTitle(c.getCustomFont(Utility.mem().getLbl("TITLESELECTLOCATION"),true))
                .setDescription(c.getCustomFont(Utility.mem().getLbl("BODYSELECTLOCATION"),false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(idxColor)
                .setCancelable(false)
                .setCustomView(ll, 20, 10, 20, 10)
                .setNegativeText(c.getCustomFont(Utility.mem().getLbl("CHIUDI"),true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Closing the dialog without a choice ends the screen.
                        DettaglioCreditoActivity.this.finish();
                    }
                }).show();
    }

}
