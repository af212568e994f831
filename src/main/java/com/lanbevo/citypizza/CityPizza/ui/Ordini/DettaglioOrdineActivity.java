/*
 * Shows one order received through the intent, lets the user ask to reorder it, and lets an admin
 * in aggregator mode change the order's status on the remote service. onCreate reads the Ordine
 * and fills the views through initFields and customizzami, then wires the floating status button.
 * A status change runs through addButton, the changeStatusOrdine confirmation and the
 * doCambiaStato POST; on a successful reply the POST updates the field o in place and redraws
 * through initFields. A reorder runs from askRiordina to provaIlRiordino, which leaves the order
 * and a flag in the shared Utility.mem() state and closes the activity; in aggregator mode it
 * first checks on the service that the order's location is active. The field o, the dialogStatus
 * dialog and several Utility.mem() fields form the state these methods share.
 */
package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Carrello.CartAdapter;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;

public class DettaglioOrdineActivity extends AppCompatActivity {

    /**
     * The order on screen, taken from the "Ordine" intent extra. Every method reads it and
     * doCambiaStato changes its status in place, so initFields has to run after any change for the
     * views to match.
     */
    private Ordine o;


    /**
     * initFields points this at the order's own dish list (a reference assignment, not a copy) and
     * hands it to the CartAdapter.
     */
    public List<Pietanza> itemsCart=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_ordine);
        // initFields and customizzami both need o and the inflated layout, so this read has to
        // come after setContentView and before those two calls.
        o=(Ordine)getIntent().getSerializableExtra("Ordine");
        initFields();
        customizzami();
        // Sets a process-wide ViewPump configuration with Calligraphy's default font path; in this
        // method it runs after the layout has already been inflated and styled.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        fab.setBackgroundColor(Color.parseColor(Utility.mem().ColorBgBtn));
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(Utility.mem().ColorBgBtn)));
        // Only a logged-in admin whose isAggregatore string is "1" gets past this check. Everyone
        // else returns before fab.show() and before the click handler is attached, so they never
        // reach the status editor.
        if(!(Utility.mem().getUserLogged(this).role.equals("admin") &&  (Utility.mem().ma.getResources().getString(R.string.isAggregatore)!=null && Utility.mem().ma.getResources().getString(R.string.isAggregatore).equals("1"))))
            return;
        fab.show();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Custom cst=new Custom();

                // The buttons are stacked in a vertical LinearLayout with 24-pixel side margins,
                // which becomes the dialog's custom view.
                LinearLayout ln=new LinearLayout(DettaglioOrdineActivity.this);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(24,0,24,0);
                ln.setLayoutParams(params);
                ln.setOrientation(LinearLayout.VERTICAL);
                // Each call pairs a label key with the status id the service uses. addButton
                // disables the button whose id equals o.status, so the current status can't be
                // chosen again.
                addButton("Ordine Ricevuto","1",ln);
                addButton("Ordine Confermato","7",ln);
                addButton("In Lavorazione","2",ln);
                addButton("Pronto","8",ln);
                // The delivery-related status buttons are added only when isAggregatore is "0".
                if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("0")) {
                    addButton("In Arrivo", "3", ln);
                    addButton("In Ritardo", "6", ln);
                    addButton("Consegnato", "6", ln);
                }
                addButton("Annullato","5",ln);

                Custom cst2=new Custom();
                // Kept in a field so that the listeners attached by addButton can dismiss it.
                // Those listeners are created before this assignment, but they can only fire after
                // show(), by which time the field is set.
                dialogStatus =new MaterialStyledDialog.Builder(DettaglioOrdineActivity.this)
                        .setDescription(cst2.getCustomFont(Utility.mem().getLbl("SELEZIONACAMBIOSTATO"),false))
                        .setTitle(cst2.getCustomFont(Utility.mem().getLbl("CAMBIASTATO"),true))
                        .setStyle(Style.HEADER_WITH_TITLE)
                        .setCustomView(ln)
                        .setHeaderColor(R.color.darkGray)
                        .withDarkerOverlay(true)
                        .setPositiveText(cst2.getCustomFont(Utility.mem().getLbl("Chiudi senza fare nulla"),true))
                        .onPositive(new MaterialDialog.SingleButtonCallback(){
                        // The positive button only closes the picker; no status is sent.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) { }
                        })
                        .show();


            }
        });
    }
    /**
     * The status-picker dialog. It stays null until an admin first taps the floating button.
     */
    Dialog dialogStatus;


    @Override
    protected void onResume() {
        super.onResume();
        // Each time this activity comes to the foreground, it registers itself as the current
        // activity in the shared Utility.mem() state.
        Utility.mem().crt=this;
    }

    /**
     * Builds one status button. txt is a label key: it is translated for the button text, and the
     * raw key is passed to changeStatusOrdine. There it fills the confirmation title, and
     * doCambiaStato later translates it into o.nomeStato.
     */
    private void addButton(String txt, final String idStat, LinearLayout ln)
    {
        Button  bt=new Button(this);
        bt.setText(Utility.mem().getLbl(txt));
        bt.setAllCaps(false);
        bt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        bt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        // For example, with o.status equal to "2" the "In Lavorazione" button is disabled and
        // tinted with ColorDisabledBtn, while every other button gets a click listener.
        if(o.status.equals(idStat))
        {
            bt.setEnabled(false);
            bt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorDisabledBtn), PorterDuff.Mode.MULTIPLY);

        }else {
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The picker is dismissed first so that the confirmation dialog opened next
                    // does not sit on top of it.
                    dialogStatus.dismiss();
                    changeStatusOrdine(idStat, txt);
                }
            });
        }
        ln.addView(bt);
    }

    /**
     * Asks for confirmation before any network call. The positive button has no callback and
     * simply cancels. The negative button posts the change with sendNotifica "0", and the neutral
     * button posts it with "1".
     */
    private void changeStatusOrdine(final String idNewStatus,String statusLabel)
    {
        Log.i("GINGU","CAMBIA STATO");
        Custom cst=new Custom();
        new MaterialStyledDialog.Builder(this)
                .setTitle(cst.getCustomFont(Utility.mem().getLbl("STAICAMBIANDOSTATO").replace("[NUOVOSTATO]",statusLabel),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("ANNULLACAMBIOSTATO"),true))
                .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("CAMBIASENZANOTIFICA"),true))
                .setNeutralText(cst.getCustomFont(Utility.mem().getLbl("CAMBIAEINVIANOTIFICA"),true))
                .onNeutral(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doCambiaStato(idNewStatus,statusLabel,"1");
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doCambiaStato(idNewStatus,statusLabel,"0");
                    }
                })
                .show();

    }
    /**
     * Posts the status change. When the service takes it, o gets the new status and its label, and
     * the fields are redrawn from it.
     */
    private void doCambiaStato(String idStato,String statusLabel,String sendNotifica)
    {

        // Without connectivity this only shows a message; the request below is posted either way.
        if(!Utility.hasConnectivity(Utility.mem().ma,true))Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));

        // Uses the standard ports, 80 for plain connections and 443 for TLS.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        RequestParams params = new RequestParams();
        params.add("action", "updateStatoOrdine");
        // The service identifies the order by both the location id and the order id, and
        // identifies the caller by the logged-in user's token.
        params.add("IDLocation", o.idlocation);
        params.add("IDOrdine", o.id);
        params.add("token", Utility.mem().getUserLogged(this).token);
        params.add("IDStato",idStato);
        params.add("sendNotifica",sendNotifica);

        client.post(Utility.mem().urlService ,params ,new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    // The reply must be a JSON array whose first object has res equal to "OK". Any
                    // other value leaves o unchanged. A non-array reply, an empty array or a
                    // missing key throws, and the exception is only logged.
                    if (new JSONArray(res).getJSONObject(0).getString("res").equals("OK")) {
                        o.status = idStato;
                        o.nomeStato = Utility.mem().getLbl(statusLabel);
                    }
                } catch (Exception e) {
                    Log.i("GINGU", "ERROR:" + e.getMessage());
                }
                // Runs after every successful HTTP reply, including one where the change was
                // refused, so the views always show what o currently holds.
                initFields();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU","ERROR LABEL" );
                // On HTTP failure o is left as it was and only a message is shown.
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", DettaglioOrdineActivity.this);
            }
        });

    }
    /**
     * Applies the theme colors from Utility.mem() to the bars, the text views and the reorder
     * button, then sets their fonts through Custom. Every color is a string passed to
     * Color.parseColor, which throws IllegalArgumentException on an unparsable value.
     */
    private void customizzami()
    {
        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));


        TextView txtDataOra=(TextView)findViewById(R.id.txtDataOra);
        txtDataOra.setTextColor(Color.parseColor(Utility.mem().ColorText));
        TextView txtAddress=(TextView)findViewById(R.id.txtAddress);
        txtAddress.setTextColor(Color.parseColor(Utility.mem().ColorText));
        TextView txtPagamento=(TextView)findViewById(R.id.txtPagamento);
        txtPagamento.setTextColor(Color.parseColor(Utility.mem().ColorText));
        TextView txtTotalLabel=(TextView)findViewById(R.id.txtTotal);
        txtTotalLabel.setTextColor(Color.parseColor(Utility.mem().ColorText));
        TextView txtTotal=(TextView)findViewById(R.id.txtTotalprice);
        txtTotal.setTextColor(Color.parseColor(Utility.mem().ColorPrice));


        Button bt=(Button)findViewById(R.id.bttRiordina);
        bt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        bt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        bt.setText(Utility.mem().getLbl("RIORDINA"));
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                askRiordina();
            }
        });
        // The reorder button is made visible only when the RIORDINA module is enabled; otherwise
        // it keeps the visibility set in the layout.
        if(  CityGram.getModulo("RIORDINA") )bt.setVisibility(View.VISIBLE);

        Custom cst=new Custom();
        cst.setCustomActionBar(getSupportActionBar());
        cst.setFontTextLeaveColor(txtDataOra,false,16);
        cst.setFontTextLeaveColor(txtAddress,false,16);
        cst.setFontTextLeaveColor(txtPagamento,false,16);
        cst.setFontTextLeaveColor(txtTotalLabel,true,18);
        cst.setFontTextLeaveColor(txtTotal,true,18);
        cst.setFontButton(bt,true,24,true);

    }
    /**
     * Only the positive "Si" button continues to provaIlRiordino; "No" does nothing.
     */
    private void askRiordina()
    {

        Custom cst=new Custom();
        int colorHeader = Color.parseColor(Utility.mem().ColorBgBtn);

        new MaterialStyledDialog.Builder(this)
                .setDescription(cst.getCustomFont(Utility.mem().getLbl("RIORDINATITLE"),false))
                .setTitle(cst.getCustomFont(Utility.mem().getLbl("RIORDINADESCR"),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setIcon(R.drawable.warningb)
                .setHeaderColorInt(colorHeader)
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("Si"),true))
                .onNegative(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) { }
                })
                .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("No"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        provaIlRiordino();
                    }
                })
                .show();


    }
    /**
     * Passes the reorder on through shared state: Utility.mem().oToRedorder holds the order and
     * vaiAllaHomeERiordina is set to true just before the activity finishes.
     */
    private void provaIlRiordino()
    {
        //check se la location e' aperta
        Utility.mem().oToRedorder=o;
        // Outside aggregator mode the location is not checked: the flag is set and the activity
        // closes at once.
        if(!(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1"))) {
            BottomNavigationView navView = (BottomNavigationView)Utility.mem().ma.findViewById(R.id.nav_view);
            Utility.mem().vaiAllaHomeERiordina=true;
            this.finish();

        }else
        {
            // As in doCambiaStato, a missing connection only triggers a message and the request
            // still goes out.
            if(!Utility.hasConnectivity(Utility.mem().ma,true))Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            AsyncHttpClient client = new AsyncHttpClient(false,80,443);
            RequestParams params = new RequestParams();
            // Asks for the marketplace's locations, passing the marketplace and language ids in
            // the URL query. The body carries an empty tag and search filter, the user's current
            // coordinates and the default ordering.
            params.add("IDSTag","");
            params.add("searchString",  "");
            params.add("Lat", "" + Utility.mem().myLocation.latitude);
            params.add("Lon", "" + Utility.mem().myLocation.longitude );
            params.add("orderBy",new Custom().orderByDefault);
            client.post(Utility.mem().urlService +"?action=getLocationByMarketplace&IDMarketplace="+ Utility.mem().aggregatore +"&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    Log.i("GINGU", "RESULT AGG:" + res +  Utility.mem().urlService);
                    List<Location> lns =new ArrayList<>();
                    try {
                        Location ln = null;
                        JSONArray arr=new JSONArray(res);
                        // Each array element is parsed into a Location, and only the element whose
                        // id equals o.idlocation is acted on. The loop does not stop at a match.
                        // If no element matches, nothing is shown and oToRedorder stays set to o.
                        for(int a=0;a<arr.length();a++) {
                            ln = new Location();
                            ln.loadData(arr, a);
                            Log.i("GINGU","LOCATION:" + ln.id + " == " + o.idlocation);

                            if(ln.id.equals(o.idlocation))
                            {
                                // When servizioAttivo is "1", the matching Location and its raw
                                // JSON object are stored for later use, the reorder flag is set
                                // and the activity closes. Any other value clears oToRedorder and
                                // shows the closed dialog.
                                if(ln.servizioAttivo.equals("1")){
                                    Utility.mem().crtLocationMkt=ln;
                                    Utility.mem().jObjLocationMkt=arr.getJSONObject(a);

                                    BottomNavigationView navView = (BottomNavigationView)Utility.mem().ma.findViewById(R.id.nav_view);
                                    Utility.mem().vaiAllaHomeERiordina=true;
                                    finish();
                                }
                                else
                                {
                                    Utility.mem().oToRedorder=null;
                                    showChiuso();

                                }
                            }

                        }


                    } catch (Exception e) {


                        // A parse failure is only logged; no dialog appears and oToRedorder keeps
                        // the order.
                        Log.i("CITYPIZZA", "Error parse data" + e.getMessage()+"  " + e.getStackTrace());
                    }

                }



                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // An HTTP failure is only logged, and oToRedorder keeps the order.
                    Log.i("GINGU","ERROR");
                }
            });

        }
    }
    /**
     * Information-only dialog whose single button just closes it.
     */
    private void showChiuso()
    {
        Custom cst=new Custom();
        new MaterialStyledDialog.Builder(this)
                .setDescription(cst.getCustomFont(Utility.mem().getLbl("CHIUSODESCR"),false))
                .setTitle(cst.getCustomFont(Utility.mem().getLbl("CHIUSOTITLE"),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setIcon(R.drawable.warningb)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("HOCAPITO"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) { }
                })
                .show();

    }
    /**
     * Called from onCreate and again after every status reply, so it rebuilds all the text from o
     * each time.
     */
    private void initFields()
    {

        TextView txt=(TextView)findViewById(R.id.txtDataOra);
        // The header is built as HTML: customer name and phone in bold ColorTabBar, then the
        // location, the order date, the status name and the order number.
        txt.setText(Html.fromHtml("<b><font color='" + Utility.mem().ColorTabBar + "'>" +  o.nominativo + "<br/>" + Utility.mem().getLbl("tel.")+ " " + o.phone + "</font></b>" +   "<br/><b>" + o.location +"</b><br/>" +
                Utility.mem().getLbl("ORDINEDEL") + ": " + o.dataora + "<br/>" + o.nomeStato +  " - " + "N." + o.id ));

        // When the order has a tracking link, the header is replaced by the order date and an
        // underlined follow text. Tapping the view then opens o.link through an ACTION_VIEW
        // intent.
        if(!o.link.equals("")) {
            txt.setText(Html.fromHtml( Utility.mem().getLbl("ORDINEDEL") + ": <b>" + o.dataora  + "</b>" + " - <u>" +  Utility.mem().getLbl("SEGUIILTUOORDINE")    +   "</u>"));
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(o.link));
                    startActivity(browserIntent);
                }
            });
        }

        txt=(TextView)findViewById(R.id.txtAddress);
        TextView b=(TextView)findViewById(R.id.txtPagamento);

        String pagamento="<b>" + o.orario.value + "</b><br/>" + Utility.mem().getLbl("Pagamento e consegna") + ": <b>" +  o.payType.nome + "</b>";

        // When delivery is "1", the address view shows the delivery address and the payment text
        // starts with the time. For any other value, the address view shows the phone and the
        // payment text is rebuilt with the payment type first.
        if(o.delivery.equals("1"))
            txt.setText(Html.fromHtml( Utility.mem().getLbl("CONSEGNAA") + ": <b>" + o.address  + "</b>"));
        else
        {
            txt.setText(Html.fromHtml(o.phone));
            pagamento="<b>" + o.payType.nome + "</b> " +  o.orario.value + "<br/>";
        }

        // Only admins in aggregator mode see the pickup line.
        if(Utility.mem().getUserLogged(this).role.equals("admin") && (  Utility.mem().ma.getResources().getString(R.string.isAggregatore)!=null && Utility.mem().ma.getResources().getString(R.string.isAggregatore).equals("1")))
        {
            if(!o.dataOraConsegna.equals("")) {
                // dataOraConsegna is split on spaces, the first token is skipped and the second is
                // shown, so "<date> <time>" displays "<time>". With fewer than two tokens,
                // nextToken throws NoSuchElementException, and nothing in this method catches it.
                StringTokenizer st = new StringTokenizer(o.dataOraConsegna, " ");
                st.nextToken();
                pagamento += "<br/>" + Utility.mem().getLbl("Pickup") + ": " + st.nextToken();
            }

        }



        // The note line is appended only when o.note is not empty.
        b.setText(Html.fromHtml(  !o.note.equals("")? pagamento + "<br/>" + Utility.mem().getLbl("NOTE") + ": " +  o.note :  pagamento));

        txt=(TextView)findViewById(R.id.txtTotalprice);
        txt.setText(Utility.getPriceFormat(o.total));


        txt=(TextView)findViewById(R.id.txtTotal);
        txt.setText(Utility.mem().getLbl("TOTDAPAGARE"));

        // The coins text is set only when coins is greater than zero; otherwise txtCoinsGuadagnati
        // keeps its layout text.
        if( o.coins>0) {
            txt = (TextView) findViewById(R.id.txtCoinsGuadagnati);
            txt.setText(Utility.mem().getLbl("COINSGUADAGNATI") + ": " + o.coins + "\uD83D\uDCB0");
        }

        try{
            ListView listC;

            listC=(ListView)findViewById(R.id.listContenutoOrdine);
            // The adapter works directly on the order's own list, not on a copy of it.
            itemsCart=o.pietanze;
            listC.setAdapter(new CartAdapter(this, itemsCart, 100 ,R.layout.cartitem_list_layout,true));

            listC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, View view, final int i, long l) {
                }
            });
        }catch(Exception e){
            // Any exception while binding the list is logged, and the text already filled in above
            // stays as it is.
            Log.i("ERRORE JsonARRAY",e.getMessage() );
        }
    }

}
