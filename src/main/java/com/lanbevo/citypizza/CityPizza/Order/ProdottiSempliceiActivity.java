/*
 * Shows the simple products that make up a chosen product and lets the user add one to the shared
 * order with a quantity. onCreate reads the Pietanza passed in the intent, and loadData posts a
 * getResource request for its code. The Composizione array of the response's first element becomes
 * the list, drawn by ProdottiSempliciAdapter. The product to add is held in
 * Utility.mem().crtSemplice, which showFields and provaAdAggiungere read. The add button is wired
 * only in customizzami, which runs once the window is attached.
 */
package com.lanbevo.citypizza.CityPizza.Order;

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
import android.widget.EditText;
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
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProdottiSempliceiActivity extends AppCompatActivity {

    /**
     * Filled only by fillPietanze; loadData clears it first, and the adapter is given this same
     * list.
     */
    private List<Pietanza> pietanzeSempliciList = new ArrayList<>();
    private Pietanza pietanza=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodotti_semplicei);
        // loadData reads pietanza.code, so this extra has to be present before it runs.
        pietanza=(Pietanza) this.getIntent().getSerializableExtra("Pietanza");

        loadData();

        initView();
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)

                                .build()))
                .build());

        //Blocco l'orientamento
        if(android.os.Build.VERSION.SDK_INT<26) //Android Oreo
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);




    }
    /**
     * Styles the title, price label and add button from the shared colours and labels, and
     * attaches the add handler. It is called from onAttachedToWindow, so the button has no handler
     * before the window is attached.
     */
    private void customizzami()
    {

        ((TextView)findViewById(R.id.txtTitle)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtTitle)).setText(Utility.mem().getLbl(  "SELEZIONAPRODOTTOSEMPLICE") );
        ((TextView)findViewById(R.id.lblDettaglioPrezzo)).setTextColor(Color.parseColor(Utility.mem().ColorPrice));
        ((Button)findViewById(R.id.bttCompletato)).setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        ((Button)findViewById(R.id.bttCompletato)).setText(Utility.mem().getLbl(  "AGGIUNGIORDINE") );

        ((Button)findViewById(R.id.bttCompletato)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((Button) findViewById(R.id.bttCompletato)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                provaAdAggiungere();

            }
        });
        Custom c=new Custom();

        c.setFontText((TextView)findViewById(R.id.txtTitle),true,24);

        c.setFontText((TextView)findViewById(R.id.lblDettaglioPrezzo),true,20);

        c.setFontButton((Button) findViewById(R.id.bttCompletato),true,22,true);


        ((TextView)findViewById(R.id.lblDettaglioPrezzo)).setTextSize(18);



    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the current one in the shared Utility.mem() state each time
        // it comes to the foreground.
        Utility.mem().crt=this;


    }
    /**
     * Reveals the quantity field, price label and add button, then fills the price label and hint
     * from crtSemplice. With a measure unit (UnitMisPrezzo not "N") the price reads per unit and
     * the hint names the unit; otherwise it shows the plain price and a per-item hint. When
     * crtSemplice is null the fields appear but stay unfilled.
     */
    public void showFields()
    {
        findViewById(R.id.txtQuant).setVisibility(View.VISIBLE);
        findViewById(R.id.txtQuant).setVisibility(View.VISIBLE);
        findViewById(R.id.lblDettaglioPrezzo).setVisibility(View.VISIBLE);
        findViewById(R.id.bttCompletato).setVisibility(View.VISIBLE);
        if(Utility.mem().crtSemplice!=null)
        {
            if(Utility.mem().crtSemplice.UnitMisPrezzo.equals("N")==false)
            {
                ((TextView)findViewById(R.id.lblDettaglioPrezzo)).setText(Utility.getPriceFormat(   Utility.mem().crtSemplice.price) + " / " + Utility.mem().crtSemplice.UnitMisPrezzo) ;
                ((EditText) findViewById(R.id.txtQuant)).setHint( Utility.mem().getLbl("Scrivi quanti ") +  Utility.mem().crtSemplice.UnitMisPrezzo + " " +  Utility.mem().getLbl("vuoi acquistare..."));

            }
            else
            {
                ((TextView)findViewById(R.id.lblDettaglioPrezzo)).setText( Utility.getPriceFormat( Utility.mem().crtSemplice.price)) ;
                ((EditText) findViewById(R.id.txtQuant)).setHint( Utility.mem().getLbl("TITLEQUANTPERS")  );

            }




        }


    }

    private void initView() {


    }

    private void loadData() {


        pietanzeSempliciList.clear();

        // Without connectivity a message is shown, but the request below is still sent.
        if(Utility.hasConnectivity( Utility.mem().ma,true)==false)
            Utility.mem().showMSG(  Utility.mem().getLbl("TITLENOCONN") ,  Utility.mem().getLbl("DESCRNOCONN"));

        // Passing false keeps the client's SSL certificate checks; 80 and 443 are the HTTP and
        // HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
         RequestParams rp = new RequestParams();
        // An empty token is sent when no user is logged in.
        String token = "";
        if( Utility.mem().getUserLogged(this) != null)
            token =  Utility.mem().getUserLogged(this).token;
        rp.add("IDResource", pietanza.code );

        rp.add("Codice", Utility.mem().currentOrderType );

        rp.add("token", token);
        // The action, location and language go in the query string, while the product code, order
        // type and token go in the POST body.
        client.post(Utility.mem().urlService + "?action=getResource&IDLocation=" + Utility.mem().location  + "&IDLang=" + Utility.mem().lang,  rp, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // loopj delivers these callbacks on the thread that started the request, so
                // fillPietanze can set the ListView adapter directly.
                Log.i("GINGU", "RESULT:" + responseString +  Utility.mem().urlService);

                fillPietanze(responseString);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU", "ERROR");
                // On failure the no-connection message is shown and the list stays empty.
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", ProdottiSempliceiActivity.this);

            }

        });


    }
    /**
     * Expects a JSON array whose first object holds a Composizione array. An empty top-level array
     * sets no adapter, and a response that does not parse as an array is only logged.
     */
    private void fillPietanze(String res)
    {

        try {
            JSONArray data = new JSONArray(res);


            if(data.length()>0)
            {
                JSONArray Composizione = data.getJSONObject(0).getJSONArray("Composizione");

                for (int i = 0; i < Composizione.length(); i++) {
                    // Each element is parsed on its own, so a malformed entry is logged and
                    // skipped while the rest still appear.
                    try {
                        Pietanza p = new Pietanza();
                        p.loadData(Composizione, i);

                        pietanzeSempliciList.add(p);


                    } catch (Exception e) {
                        Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());

                    }

                }


                Log.i("GINUG", "QUI ARRIVOOO");
                Log.i("GINGU", "" + pietanzeSempliciList.size());




                ListView lstView = (ListView)findViewById(R.id.listFilter);
                TextView emptyText = (TextView)findViewById(android.R.id.empty);


                lstView.setAdapter(new ProdottiSempliciAdapter(this,pietanzeSempliciList,100,R.layout.orari_list_layout,  this));


                lstView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                    @Override

                    public void onItemClick(AdapterView<?> a, View v, int item, long id)
                    {
                        Log.i("GINGU","CLICCATOOO");
                        Pietanza current= pietanzeSempliciList.get(item);




                    }

                });




            }




        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());

        }

    }



    /**
     * Modal warning that only its single button closes; used for a blank or unparseable quantity.
     */
    private void showErrorQuant()
    {



        Custom f=new Custom();
        MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
                .setDescription(f.getCustomFont(  Utility.mem().getLbl("QUANTITANONVALIDA"),false))
                .setTitle(f.getCustomFont(  Utility.mem().getLbl("Ops...") ,true))

                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(false)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText (f.getCustomFont(Utility.mem().getLbl("HOCAPITO"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .show();


    }
    /**
     * Clears the quantity field so the next add starts empty, then confirms with crtSemplice's
     * name.
     */
    private void showAdded()
    {

        ((EditText) findViewById(R.id.txtQuant)).setText("");

        Custom f=new Custom();
        MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
                .setDescription(f.getCustomFont(  Utility.mem().crtSemplice.value + " " + Utility.mem().getLbl("aggiunto al carrello") ,false))
                .setTitle(f.getCustomFont(  Utility.mem().getLbl("Fatto.") ,true))

                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(false)
                .setHeaderColor(R.color.pricecolor)
                .withDarkerOverlay(true)
                .setPositiveText (f.getCustomFont(Utility.mem().getLbl("HOCAPITO"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .show();


    }

    /**
     * Adds crtSemplice to the shared order with the typed quantity, or shows the quantity error.
     */
    private void provaAdAggiungere()
    {
       EditText txtQuant=(EditText) findViewById(R.id.txtQuant);
        try {
            // each add takes its own copy of the product, so a later add keeps this quantity
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(Utility.mem().crtSemplice);
            Utility.mem().crtSemplice = (Pietanza) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            // If the copy fails, the error is logged and the same object is added, so the order
            // and crtSemplice then share it.
            Log.i("GINGU", "ERROR:" + e.getMessage());
        }

        // A blank or whitespace-only field is rejected before any parsing.
        if(txtQuant.getText().toString().trim().equals(""))
            showErrorQuant();
        else
        if(Utility.mem().crtSemplice.UnitMisPrezzo.equals("N")==false)
        {

            try
            {
                // Unit-priced items accept decimals. The stored quantita is the typed amount times
                // UnitMisMoltiplica, truncated by the int cast; e.g. 1.25 with multiplier 1000
                // stores 1250, and 2.5 with multiplier 1 stores 2.
                double quantItem=Double.parseDouble(txtQuant.getText().toString().trim());
                //Adesso aggiungo agli ordini
                Utility.mem().crtSemplice.quantita=(int)(quantItem*Utility.mem().crtSemplice.UnitMisMoltiplica);
                Utility.mem().ordine.pietanze.add( Utility.mem().crtSemplice);
                showAdded();

            }
            catch (Exception e)
            {
                // A non-numeric amount shows the quantity error and nothing is added.
                showErrorQuant();
            }



        }
        else

            try
            {
                // Items without a unit need a whole number: "2" stores 2, while "1.5" throws and
                // shows the quantity error.
                Utility.mem().crtSemplice.quantita=Integer.parseInt(txtQuant.getText().toString().trim());
                //Adesso aggiungo agli ordini
                Utility.mem().ordine.pietanze.add( Utility.mem().crtSemplice);
                 showAdded();


            }
            catch (Exception e)
            {
                showErrorQuant();


            }

   }



    @Override
    public void onAttachedToWindow() {
        // Moves the window to the bottom of the screen, then styles the views. If the layout
        // update throws, customizzami is skipped and the add button gets no handler.
        super.onAttachedToWindow();


        try {
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)decorView.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM;


               getWindowManager().updateViewLayout(decorView, layoutParams);


             customizzami();
         }

       catch (Exception e)
       {
           e.printStackTrace();
       }

    }

}
