/*
 * Android screen that lists the ingredients of the dish held in Utility.mem().pda.p and lets the
 * user confirm it. onCreate picks theme and layout from the kioskType string, fills title and
 * price, wires the confirm button and calls loadData. loadData posts to the service, and the
 * response goes to fillIngredienti, which parses a JSON array into ingredienti and binds it to an
 * IngredientiAdapter. onAttachedToWindow positions the window and then applies colors and fonts
 * through customizzami. The dish, the order and the current-activity reference are shared through
 * Utility.mem().
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Ingrediente;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class ModificaIngredientiActivity extends AppCompatActivity{
    /**
     * The shared dish object, so quantity changes made here are seen by every other holder of
     * pda.p.
     */
    public Pietanza p;
    /**
     * Only fillIngredienti adds to this list, and it never clears it.
     */
    public List<Ingrediente> ingredienti = new ArrayList<Ingrediente>();

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the AXON style applies to the views
        // inflated afterwards.
        if (getResources().getString(R.string.kioskType) != null) {
            if (getResources().getString(R.string.kioskType).equals("AXON"))
                this.setTheme(R.style.AppCompatAxon);
        }
        super.onCreate(savedInstanceState);
        if (getResources().getString(R.string.kioskType) != null
                && getResources().getString(R.string.kioskType).equals("AXON")) {
            setContentView(R.layout.activity_modifica_ingredienti_axon);
        } else {
            setContentView(R.layout.activity_modifica_ingredienti);
        }
        // p must be set before the title and price are filled and before loadData, which reads
        // p.code.
        p = Utility.mem().pda.p;
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(p.value);
        TextView txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtPrice.setText(Utility.getPriceFormat(p.price));
        final Button btnCompletato = (Button) findViewById(R.id.bttCompletato);
        btnCompletato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("GINGU", "COMPLETATO CKICK");
                // This raises the quantity to at least MinOrdinabile. For example, quantita 0 with
                // MinOrdinabile 1 becomes 1, and an equal value is left as it is.
                if(p.quantita<=p.MinOrdinabile)
                    p.quantita = p.MinOrdinabile;
                // Only openType "V" adds the dish to the order and sets pda.actionDismiss. Any
                // other type just closes the screen, and the edits stay on the shared object.
                if(p.openType.equals("V")) {
                    Log.i("GINGU", "QUI VVV");
                    Utility.mem().ordine.pietanze.add(p);
                    Utility.mem().pda.actionDismiss = true;
                    finish();
                }else{
                    finish();
                }
            }
        });

        btnCompletato.setText(Utility.mem().getLbl("MODIFICACOMPLETATA"));
        // The label matches the click handler, where openType "V" adds the dish to the order.
        if(p.openType.equals("V"))
            btnCompletato.setText(Utility.mem().getLbl("AGGIUNGIORDINE"));
        loadData();
        // This registers the Calligraphy interceptor that sets the default font for views inflated
        // through the ViewPump-wrapped context.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Below API 26 the screen is locked to portrait.
        if(Build.VERSION.SDK_INT <26)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This activity is recorded as the current one in shared state.
        Utility.mem().crt = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, so the configured
        // fonts apply.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void loadData(){
        // The no-connection message is shown, but the request is still sent.
        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("IDResource",p.code);
        params.add("Type","");
        params.add("IDLang", Utility.mem().lang);
        // A random ts value from 0 to 8999999 makes the parameters differ from one request to the
        // next.
        params.add("ts",""+new Random().nextInt(9000000));
        // Action and location go in the query string, while resource, type, language and ts go in
        // the POST body.
        client.post(Utility.mem().urlService+"?action=getIngredienti&IDLocation="+Utility.mem().location, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,Header[] headers,String res) {
                Log.i("GINGU", "RESULT:" + res + Utility.mem().urlService);
                fillIngredienti(res);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                // On failure the message is shown bound to this activity.
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", ModificaIngredientiActivity.this);
            }
        });

    }

    private void fillIngredienti(String response){
        try {
            JSONArray jArray = new JSONArray(response);
            // Each element is parsed on its own, so a bad element is logged and skipped while the
            // others still load.
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    Ingrediente ingrediente =new Ingrediente();
                    ingrediente.loadData(jArray, i);
                    ingredienti.add(ingrediente);
                }catch (Exception e){
                    Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                }
            }
            Log.i("GINUG","QUI ARRIVOOO");
            ListView listView = (ListView) findViewById(R.id.listFilter);
            IngredientiAdapter adapter = new IngredientiAdapter(this, ingredienti, 100, R.layout.ingredienti_list_layout,this);
            // AXON kiosks replace the adapter with one that uses the AXON row layout.
            if (getResources().getString(R.string.kioskType) != null) {
                if (getResources().getString(R.string.kioskType).equals("AXON"))
                    adapter = new IngredientiAdapter(this, ingredienti, 100, R.layout.ingredienti_list_layout_axon,this);
            }
            listView.setAdapter(adapter);
            // Tapping a row only logs and reads the ingredient; no state changes here.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    Log.i("GINGU", "CLICCATOOO");
                    final Ingrediente i = ingredienti.get(position);
                }
            });

        } catch (Exception e) {
            // If the response is not a JSON array, no adapter is set and only a log line is
            // written.
            Log.i("ERRORE JsonARRAY",e.getMessage());
        }
    }

    /**
     * This method is called from onAttachedToWindow. Color.parseColor throws on a malformed color
     * string, and the caller's catch absorbs that.
     */
    private void customizzami(){
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorText));
        Button bttCompletato= (Button)findViewById(R.id.bttCompletato);
        bttCompletato.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        // MULTIPLY tints the existing button background with ColorBgBtn instead of replacing it.
        bttCompletato.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        TextView txtPrice = (TextView)findViewById(R.id.txtPrice);
        Custom c = new Custom();
        c.setFontText(txtTitle,true,24);
        c.setFontButton(bttCompletato,true, 22, true);
        c.setFontText(txtPrice,false,20);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try{
            View v = getWindow().getDecorView();
            // The decor view's own layout params are modified and pushed back through
            // updateViewLayout.
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            if (getResources().getString(R.string.kioskType) != null
                    && getResources().getString(R.string.kioskType).equals("AXON")) {
                p.gravity = Gravity.CENTER_VERTICAL;
                WindowManager wm = (WindowManager) Utility.mem().ma.getSystemService(Context.WINDOW_SERVICE);
                // On AXON the window width is the display width minus 70 pixels, so 1080 becomes
                // 1010.
                int width = wm.getDefaultDisplay().getWidth();
                p.width = (width - 70);
            }else {
                p.gravity = Gravity.BOTTOM;
            }
            this.getWindowManager().updateViewLayout(v, p);
            // customizzami runs inside the try, so any failure there is only printed.
            customizzami();

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
