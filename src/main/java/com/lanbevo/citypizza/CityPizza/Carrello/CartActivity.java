/*
 * Shows the shopping cart of the shared order held by Utility.mem(), and guides the user from the
 * cart toward the final checkout step. The order's item list is drawn as is, and synthetic rows
 * for the applied coupon and the user's credit are appended to it. onResume is the hub: it decides
 * whether to auto-apply a delivery-slot coupon, drop a stale automatic one, or ask the server for
 * the user's coupons, and every path ends in rinfrescaTutto, which rebuilds the list, total, slot
 * text and finish button. Network calls (popups, coupons, production capacity, cross-selling,
 * delivery slots) run asynchronously and report back by mutating shared state and the views.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Coupon.CouponActivity;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.CouponItem;
import com.lanbevo.citypizza.CityPizza.Model.Orario;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Model.Popup;
import com.lanbevo.citypizza.CityPizza.Model.Sezione;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.QRCode.QRCodeActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.Utente.AccediActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartActivity extends AppCompatActivity {
    /**
     * Assigned by reference to Utility.mem().ordine.pietanze in loadCart, so the coupon and credit
     * rows it appends are added to the order's own list, and list positions match that list.
     */
    public List<Pietanza> itemsCart=new ArrayList<>();
    /**
     * Sections returned by the cross-selling service, passed along as a parcelable extra so each
     * following screen keeps the same list.
     */
    public ArrayList<Sezione> arrSezioniCrosselling=new ArrayList<>();
    /**
     * Index of the cross-selling section last shown; -1 means none yet, so showCrosselling starts
     * at 0.
     */
    private Integer crtNavTypePos=-1;
    /**
     * Set when the coupon wallet is opened, so onResume reopens the code input dialog once on
     * return.
     */
    private boolean mostraCouponAlRitorno=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent extras only exist when this screen is reached again during cross-selling;
        // otherwise the field defaults are kept.
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (in.hasExtra("crtNavTypePos")) {
            crtNavTypePos =in.getIntExtra("crtNavTypePos",-100);
        }
        if (in.hasExtra("arrSezioniCrosselling")) {
            arrSezioniCrosselling=in.getParcelableArrayListExtra("arrSezioniCrosselling");
        }
        // kioskMode "1" picks a kiosk layout, and kioskType "AXON" picks its variant; each kiosk
        // layout then hides the time and delivery views.
        if(this.getApplicationContext().getResources().getString(R.string.kioskMode)!=null&&
                this.getApplicationContext().getResources().getString(R.string.kioskMode).equals("1")){
            if(this.getResources().getString(R.string.kioskType)!=null&&
                    this.getResources().getString(R.string.kioskType).equals("AXON")){
                setContentView(R.layout.activity_cart_kiosk_axon);
                sistemaVistaKioskAxon();
            }else{
                setContentView(R.layout.activity_cart_kiosk);
                sistemaVistaKiosk();
            }
        }else {
            setContentView(R.layout.activity_cart);
        }
        // The title and most texts come from server-provided labels looked up by key through
        // getLbl.
        getSupportActionBar().setTitle(Utility.mem().getLbl("ILTUOORDINE"));
        initView();
        //Init font
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Runs after initView so the layout views exist; the popup itself only appears when the
        // async response arrives.
        loadPopups();
    }

    //POPUP INFO
    private void loadPopups() {
        // The flag is process-wide, so cart popups are fetched only until one with position "C"
        // has been seen.
        if(Utility.mem().popupCarrelloLoaded)return;
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        // Parameters travel in the query string; the empty RequestParams only makes this a POST.
        client.post(Utility.mem().urlService+"?action=getPopups&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU","RESULT POPUP:"+res+Utility.mem().urlService);

                try {
                    JSONArray jArr = new JSONArray(res);
                    for (int i = 0; i < jArr.length(); i++) {
                        try {
                            final Popup pop = new Popup(); //This is a class that has the data to store a  row
                            pop.loadData(jArr, i);
                            // Only rows with posizione "C" are shown here; each matching row opens
                            // its own dialog, and the flag is set on the first one.
                            if(pop.posizione.equals("C")){
                                Utility.mem().popupCarrelloLoaded=true;
                                final Custom cst=new Custom();
                                if(!pop.img.equals("")){
                                    // The image is loaded into a detached ImageView only to get a
                                    // Drawable for the dialog header; the dialog is shown after
                                    // the image loads, and nothing is shown if loading fails.
                                    final ImageView iv=new ImageView(Utility.mem().crt);
                                    Picasso.get().load(Utility.mem().baseURLimage+pop.img).into(iv, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // Utility.mem().crt is the activity stored in
                                            // onResume, used as the dialog context.
                                            new MaterialStyledDialog.Builder(Utility.mem().crt)
                                                    .setTitle(cst.getCustomFont(pop.titolo,true))
                                                    .setDescription(cst.getCustomFont(pop.descrizione,false))
                                                    .setCancelable(true)
                                                    .setHeaderScaleType(ImageView.ScaleType.CENTER_CROP)
                                                    .setHeaderDrawable(iv.getDrawable())
                                                    .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("CHIUDI"),true))
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                                        }
                                                    })
                                                    .show();
                                        }

                                        @Override
                                        public void onError(Exception e) {


                                        }
                                    });
                                }else{
                                    // Without an image, the header uses the configured button
                                    // color instead.
                                    new MaterialStyledDialog.Builder(Utility.mem().crt)
                                            .setTitle(cst.getCustomFont(pop.titolo,true))
                                            .setDescription(cst.getCustomFont(pop.descrizione,false))
                                            .setCancelable(true)
                                            .setStyle(Style.HEADER_WITH_TITLE)
                                            .setHeaderScaleType(ImageView.ScaleType.CENTER_CROP)
                                            .setHeaderColorInt(Color.parseColor(Utility.mem().ColorBgBtn))
                                            .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("CHIUDI"),true))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                                }
                                            })
                                            .show();
                                }
                            }
                        } catch (Exception e) {
                            // A row that fails to parse is logged and skipped, so the remaining
                            // rows are still processed.
                            Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                        }
                    }

                }catch (Exception e){

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU","ERROR");
            }
        });
    }
  //END POPUP

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close menu exists only in kiosk mode, where it is the way to leave the cart.
        if(this.getResources().getString(R.string.kioskMode)!=null&&
                this.getResources().getString(R.string.kioskMode).equals("1")) {
            getMenuInflater().inflate(R.menu.menukiosk, menu);
            Log.i("GINGU", "SONO IN CREATE");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // item_chiudi closes the cart and returns to the previous screen.
        if (id == R.id.item_chiudi) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same as sistemaVistaKiosk except the coupon button stays visible, since AXON kiosks may
     * enter codes without a login (see showInputCoupon).
     */
    private void sistemaVistaKioskAxon() {
        findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInfoOrario).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
    }

    /**
     * INVISIBLE keeps the hidden views' space in the layout, unlike GONE.
     */
    private void sistemaVistaKiosk() {
        findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInfoOrario).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        findViewById(R.id.bttAddCoupon).setVisibility(View.INVISIBLE);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump apply the Calligraphy default font to inflated
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Stored so dialogs opened from async callbacks (loadPopups) use the activity now in
        // front.
        Utility.mem().crt=this;
        // riavvolgi asks every screen on the way back to close itself.
        if(Utility.mem().riavvolgi){
            finish();
        }
        Log.i("GINGU","CONTORLLO COUPION");
        if(Utility.mem().ordine.coupon!=null){
            Log.i("GINGU",Utility.mem().ordine.coupon.code);
            Log.i("GINGU",Utility.mem().ordine.coupon.isAuto+"");
            rinfrescaTutto();
        }


        // A slot carrying a discount (non-empty typeSconto) auto-applies its coupon, unless the
        // user already applied a manual one; an earlier automatic coupon is replaced.
        if(Utility.mem().ordine.orario!=null&&!Utility.mem().ordine.orario.typeSconto.equals("")&&(Utility.mem().ordine.coupon==null||Utility.mem().ordine.coupon.isAuto)) {
            tryToApplyCoupon(Utility.mem().ordine.orario.couponSconto,true);
            Log.i("GINGU","try to add");
        }else if(Utility.mem().ordine.coupon!=null&&Utility.mem().ordine.coupon.isAuto){//vecchio coupon automatico, dove uccido
            Utility.mem().ordine.coupon=null;
            clearOldCoupons();
            loadCart();
            Log.i("GINGU","tolgo coupon");
        }else{
            if(Utility.mem().ordine.coupon==null) {
                // With an empty code the request is sent only if a user token exists (the server
                // may return the user's coupons); otherwise tryToApplyCoupon just refreshes.
                tryToApplyCoupon("", false);//ricarico tutto
            }else{
                rinfrescaTutto();
            }
        }
        // Reset before showing, so the dialog reopens only on the first resume after the wallet.
        if(mostraCouponAlRitorno){
            mostraCouponAlRitorno=false;
            showInputCoupon();
        }
        // Runs on every resume because the slot or the cart sections may have changed on other
        // screens.
        checkProduzioneSezioni();
    }

    /**
     * Rebuilds every cart view from the shared order; called after any change to items, coupon or
     * slot.
     */
    private void rinfrescaTutto() {
        loadCart();
        costruisciOrario();
        refreshTotalPrice();
        ((TextView)findViewById(R.id.txtAttesa)).setText(Utility.mem().testoAttesa);
        final TextView txtInfoOrario = (TextView) findViewById(R.id.txtInfoOrario);
        txtInfoOrario.setText(Utility.mem().dataoraservizio);
        txtInfoOrario.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
        // The minimum item count and minimum amount apply only to order types other than TAKEAWAY,
        // BUSINESS and the empty type; the item count is checked first. Example: NumMinPietanze 2
        // with one food item shows the label with [NUM] replaced by 2.
        if(!Utility.mem().currentOrderType.equals("TAKEAWAY")&&!Utility.mem().currentOrderType.equals("BUSINESS")&&!Utility.mem().currentOrderType.equals("")) {
            if (Utility.mem().NumMinPietanze > Utility.mem().ordine.getNumFoodPietanze()) {
                txtInfoOrario.setText(Utility.mem().getLbl("AGGIUNGIALMENOPIETANZE").replace("[NUM]", "" + Utility.mem().NumMinPietanze));
                txtInfoOrario.setBackgroundColor(getResources().getColor(R.color.warning));
            } else if(Utility.mem().ImportoMinimo>Utility.mem().ordine.calcolaPrice(false,false)){
                txtInfoOrario.setText(Utility.mem().getLbl("AGGIUNGIALMENOIMPORTO").replace("[NUM]", "" + Utility.getPriceFormat(Utility.mem().ImportoMinimo)));
                txtInfoOrario.setBackgroundColor(getResources().getColor(R.color.warning));
            }
        }
        // These cashback messages are set after the minimum warnings, so when the cashback module
        // is on and cashbackCredito is above 0 they replace any warning text.
        if(CityGram.getModulo("CASHBACK")&&Utility.mem().importoMinimoCashback>Utility.mem().ordine.calcolaPrice(true,true)&&Utility.mem().cashbackCredito>0) {
            txtInfoOrario.setText(Utility.mem().getLbl("RAGGIUNGIIMPORTOPERCASHBACK").replace("[IMPORTO]", "" + Utility.getPriceFormat(Utility.mem().importoMinimoCashback)).replace("[CASHBACK]",Utility.mem().cashbackCredito+"%"));
            txtInfoOrario.setBackgroundColor(getResources().getColor(R.color.warning));
        }else if(CityGram.getModulo("CASHBACK")&&Utility.mem().cashbackCredito>0) {
            txtInfoOrario.setText(Utility.mem().getLbl("CASHBACKSUORDINE").replace("[CASHBACK]", "" + Utility.mem().cashbackCredito + "%"));
            txtInfoOrario.setBackgroundColor(Color.parseColor("#1c9700"));
        }


        // The listener is re-registered on every refresh; setOnClickListener replaces the previous
        // one.
        final Button bttVaiAvanti=(Button)findViewById(R.id.bttFinisciTutto);
        Log.i("GINGU","CI SONO TRO BTT");
        // The checkout flow applies to the empty, APP and DRIVETAKEAWAY menu types and whenever
        // the LIDO or BUSINESS module is on; other menu types get the call-the-waiter button in
        // the else branch.
        if(Utility.mem().currentTipoMenu.equals("")||Utility.mem().currentTipoMenu.equals("APP")||Utility.mem().currentTipoMenu.equals("DRIVETAKEAWAY")||CityGram.getModulo("LIDO")||CityGram.getModulo("BUSINESS")){
            bttVaiAvanti.setText(Utility.mem().getLbl("VAIALLOSTEPFINALE"));
            Log.i("GINGU","REGISTRO BTT");
            bttVaiAvanti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag -10 is set by checkProduzioneSezioni when a section is full; the click
                    // then opens the time picker instead of moving on.
                    if(bttVaiAvanti.getTag()!=null&&bttVaiAvanti.getTag().equals(-10)){
                        ((Button)findViewById(R.id.bttCambiaOra)).performClick();
                        return;
                    }
                    Log.i("GINGU","VADO AVANTI");
                    // The notes are saved into shared state before leaving, since the following
                    // screens read them from there.
                    Utility.mem().noteCarrello=((EditText) findViewById(R.id.edtNoteCarrello)).getText().toString();
                    Log.i("GINGU","VADO AVANTI 2");
                    // LIDO with a CONTACTLESS menu goes to the QR code screen without the minimum
                    // or slot checks.
                    if(CityGram.getModulo("LIDO")&&Utility.mem().currentTipoMenu.equals("CONTACTLESS")){
                        Intent in = new Intent(getApplicationContext(), QRCodeActivity.class);
                        startActivity(in);
                    }else{
                        // checkMinimi returns true when it has shown an error or started a slot
                        // choice, and the flow stops here.
                        if(checkMinimi())return;

                        if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null&&
                                Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")){
                            if(CityGram.getModulo("CROSSSELLING")){
                                verificaCrossSelling();
                            }else{
                                Intent in = new Intent(getApplicationContext(), LastStepCartActivity.class);
                                startActivity(in);
                            }
                        }else{
                            // Outside kiosk mode a logged user is required; without one the login
                            // screen opens and the user must press the button again afterwards.
                            if(Utility.mem().getUserLogged(getApplicationContext())==null){
                                Intent in = new Intent(getApplicationContext(), AccediActivity.class);
                                startActivity(in);
                            }else{
                                // DRIVETAKEAWAY skips cross-selling and goes straight to the last
                                // step.
                                if(CityGram.getModulo("CROSSSELLING")&&!Utility.mem().currentTipoMenu.equals("DRIVETAKEAWAY")){
                                    verificaCrossSelling();
                                }else{
                                    Intent in = new Intent(getApplicationContext(), LastStepCartActivity.class);
                                    startActivity(in);
                                }

                            }
                        }

                    }
                }
            });
        }else{
            ((TextView)findViewById(R.id.txtConsegna)).setText(Utility.mem().getLbl("TITLECONTACTLESS"));
            ((TextView)findViewById(R.id.txtAttesa)).setText(Utility.mem().getLbl("DESCRCONTACTLESS"));
            ((TextView)findViewById(R.id.txtInfoOrario)).setText(Utility.mem().getLbl("SUBTITLECONTACTLESS"));
            ((ImageView)findViewById(R.id.imgTempo)).setImageResource(R.drawable.posate);
            ((Button)findViewById(R.id.bttCambiaOra)).setVisibility(View.INVISIBLE);
            ((Button)findViewById(R.id.bttAddCoupon)).setVisibility(View.INVISIBLE);
            // In this mode the button only shows a message telling the user to call the waiter; no
            // order is sent from here.
            bttVaiAvanti.setText(Utility.mem().getLbl("COMUNICACAMERIERE"));
            bttVaiAvanti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.mem().showMSG(Utility.mem().getLbl("PRONTOADORDINARE"),Utility.mem().getLbl("TITLECONTATTACAMERIERE"),CartActivity.this);
                }
            });
        }
    }

    /**
     * Sends the codes of the cart items that allow cross-selling and, depending on whether any
     * sections come back, continues to the first suggested section or to the last step.
     */
    private void verificaCrossSelling() {
        // Comma-separated codes without spaces; items with skipCrosselling are left out. Example:
        // items P1, P2 (skip), P3 give "P1,P3".
        String codici="";
        for (int i = 0; i < Utility.mem().ordine.pietanze.size(); i++) {
            if(!Utility.mem().ordine.pietanze.get(i).skipCrosselling)     {
                if(codici.equals("")){
                    codici=Utility.mem().ordine.pietanze.get(i).code;
                }else{
                    codici+=","+Utility.mem().ordine.pietanze.get(i).code;
                }
            }
        }
        // Cleared before the request so sections from an earlier visit are not added to twice.
        arrSezioniCrosselling.clear();
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("codiciProdotti",codici);
        client.post(Utility.mem().urlService+"?action=getSezioniCrosselling&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("COUPON", res);
                try {
                    JSONArray jArr = new JSONArray(res);
                    for (int i = 0; i < jArr.length(); i++) {
                        try {
                            Sezione sezione = new Sezione(); //This is a class that has the data to store a  row
                            sezione.loadData(jArr,i);
                            // Rows that fail to parse are skipped, so the list holds only parsed
                            // sections.
                            arrSezioniCrosselling.add(sezione);
                        } catch (Exception e) {
                            Log.i("GINGU","ERROR:"+e.getMessage());
                        }
                    }
                    // With no sections the last step is opened directly, still marked as navType
                    // CROSSSELLING.
                    if(arrSezioniCrosselling.size()>0){
                        showCrosselling();
                    }else {
                        Intent in = new Intent(getApplicationContext(), LastStepCartActivity.class);
                        in.putExtra("navType", "CROSSSELLING");
                        in.putExtra("crtNavTypePos", crtNavTypePos);
                        in.putParcelableArrayListExtra("arrSezioniCrosselling", arrSezioniCrosselling);
                        startActivity(in);
                    }
                }catch (Exception e){
                    Log.i("GINGU","ERROR:"+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU","ERROR");
            }
        });
    }

    /**
     * Opens the section after crtNavTypePos in OrderActivity, or the last step once every section
     * has been shown. Example: with 3 sections and crtNavTypePos -1, nextPos 0 opens the first
     * section; with crtNavTypePos 2, nextPos 3 is not below 3, so LastStepCartActivity opens.
     */
    private void showCrosselling() {
        Integer nextPos=crtNavTypePos+1;
        if(nextPos<arrSezioniCrosselling.size()){
            Intent in = new Intent(getApplicationContext(), OrderActivity.class);
            in.putExtra("navType", "CROSSSELLING");
            in.putExtra("crtNavTypePos", nextPos);
            in.putParcelableArrayListExtra("arrSezioniCrosselling",arrSezioniCrosselling);
            startActivity(in);
        }else {
            Intent in = new Intent(getApplicationContext(), LastStepCartActivity.class);
            in.putExtra("navType", "CROSSSELLING");
            in.putExtra("crtNavTypePos", nextPos);
            in.putParcelableArrayListExtra("arrSezioniCrosselling",arrSezioniCrosselling);
            startActivity(in);
        }
    }


    /**
     * The cashback total calcolaPrice(true,true) is shown only when the module is on, the logged
     * user's credit reaches mincashbackCredito and calcolaPrice(false,false) reaches
     * carrelloMinCashback; otherwise calcolaPrice(true,false) is shown.
     */
    private void refreshTotalPrice(){
        TextView txt=(TextView) findViewById(R.id.txtPriceTotal);
        if(CityGram.getModulo("CASHBACK")&&(Utility.mem().getUserLogged(Utility.mem().ma)!=null&&Utility.mem().getUserLogged(Utility.mem().ma).credito>=Utility.mem().mincashbackCredito)&&Utility.mem().ordine.calcolaPrice(false,false)>=Utility.mem().carrelloMinCashback){
            txt.setText(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true,true)));
        }else {
            txt.setText(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true,false)));
        }
        // The asterisk points to the note that initView adds under the total title when
        // getRichiedePesata returns "1".
        if(Utility.mem().ordine.getRichiedePesata().equals("1")){
            txt.setText(txt.getText()+"*");
        }
    }

    /**
     * Rebinds the list to the shared order, appending at most one coupon row and one credit row,
     * each found again by its feb marker ("C" or "U").
     */
    private void loadCart() {
        try {
            ListView listview=(ListView)findViewById(R.id.listCartItems);
            itemsCart=Utility.mem().ordine.pietanze;
            Button bttFinisciTutto=(Button)findViewById(R.id.bttFinisciTutto);
            // An empty cart hides the finish button so checkout cannot start.
            if(itemsCart.size()==0){
                bttFinisciTutto.setVisibility(View.INVISIBLE);
            }else{
                bttFinisciTutto.setVisibility(View.VISIBLE);
            }
            Log.i("GINGU","QUI COUNPON6");
            if(Utility.mem().ordine.coupon!=null){
                // Removes the previous coupon row first, so repeated refreshes keep a single "C"
                // row.
                clearOldCoupons();
                final Pietanza pt=new Pietanza();
                // The coupon row carries the discount as a negative price, so the adapter can list
                // it like an item.
                pt.price=-Utility.mem().ordine.coupon.calcolaSconto();
                pt.quantita=1;
                pt.feb="C";
                // A coupon with value 0 is shown by its text, any other by its code, each after
                // its icon.
                if(Utility.mem().ordine.coupon.value==0){
                    pt.value=Utility.mem().ordine.coupon.icon+" "+Utility.mem().ordine.coupon.testo;
                }else{
                    pt.value=Utility.mem().ordine.coupon.icon+" "+Utility.mem().ordine.coupon.code;
                }
                itemsCart.add(pt);
            }
            // The credit row is added only when the logged user has credit of at least
            // mincashbackCredito (and above 0), the cashback module is on and
            // calcolaPrice(false,false) reaches carrelloMinCashback; an earlier one goes first.
            clearOldCrediti();
            if(Utility.mem().getUserLogged(Utility.mem().ma)!=null&&Utility.mem().getUserLogged(Utility.mem().ma).credito>0&&CityGram.getModulo("CASHBACK")&&(Utility.mem().getUserLogged(Utility.mem().ma).credito>=Utility.mem().mincashbackCredito)&&Utility.mem().ordine.calcolaPrice(false,false)>=Utility.mem().carrelloMinCashback){
                final Pietanza pt=new Pietanza();
                // When the credit exceeds the total, the deduction is capped at the total.
                // Example: credit 30 with a total of 20 gives a row price of -20, and credit 5
                // one of -5.
                if(Utility.mem().getUserLogged(Utility.mem().ma).credito>Utility.mem().ordine.calcolaPrice(true,false)) {
                    pt.price = -Utility.mem().ordine.calcolaPrice(true,false);
                }else{
                    pt.price = -Utility.mem().getUserLogged(Utility.mem().ma).credito;
                }
                pt.quantita=1;
                pt.feb="U";
                pt.value=Utility.mem().getLbl("CREDITOUTENTE");
                itemsCart.add(pt);
            }
            Log.i("GINGU","QUI COUNPON7");
                refreshTotalPrice();
            Log.i("GINGU","QUI COUNPON8");
            // The AXON kiosk uses its own row layout; the adapter gets the same list.
            CartAdapter adapter = new CartAdapter(this,itemsCart,100,R.layout.cartitem_list_layout,false);

            if(this.getResources().getString(R.string.kioskType)!=null&&
                    this.getResources().getString(R.string.kioskType).equals("AXON")){
                adapter = new CartAdapter(this,itemsCart,100,R.layout.cartitem_list_layout_axon,false);
            }
            //apply the adapter
            listview.setAdapter(adapter);

            // Positions are read from ordine.pietanze, which is the same list as itemsCart, so
            // they match the rows shown.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    Log.i("GINGU","CLICCATOOO");
                    final Pietanza pt=Utility.mem().ordine.pietanze.get(position);
                    if(pt.feb!=null&&pt.feb.equals("C")){
                        //coupon row, cannot be removed
                        return;
                    }else  if(pt.feb.equals("U")){
                        //user credit row, cannot be removed
                        return;
                    }
                    // Food rows can be removed; the appended coupon and credit rows fall through
                    // the returns above.
                    showDialogToRemove(position);
                }
            });
        }catch (Exception e){
            // Logs the line of the last stack frame; a failure anywhere leaves the list as it was.
            Log.i("ERRORE JsonARRAY QUI",e.getMessage()+" LINE: "+e.getStackTrace()[e.getStackTrace().length - 1].getLineNumber());
        }
    }

    /**
     * Removes only the first "U" row; loadCart clears before adding, so at most one exists.
     */
    private void clearOldCrediti() {
        for (int i=0;i<itemsCart.size();i++) {
            if(itemsCart.get(i).feb.equals("U")){
                itemsCart.remove(i);
                return;
            }
        }
    }

    /**
     * Removes only the first "C" row, which also removes it from the order's own list through the
     * shared reference.
     */
    private void clearOldCoupons() {
        for (int i=0;i<itemsCart.size();i++) {
            if(itemsCart.get(i).feb.equals("C")){
                itemsCart.remove(i);
                return;
            }
        }
    }

    /**
     * Confirms, then removes the item at idx; the coupon is dropped too because its discount was
     * computed on the old cart.
     */
    private void showDialogToRemove(final int idx) {
        Custom custom=new Custom();
        new MaterialStyledDialog.Builder(this)
                .setDescription(custom.getCustomFont(Utility.mem().getLbl("DESCRRIMUOVICART"),false))
                .setTitle(custom.getCustomFont(Utility.mem().getLbl("RIMUOVITOPICTITLE"),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setIcon(R.drawable.warningb)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("TITLERIMUOVICARTITEM"),true))
                .setNeutralText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The coupon and credit rows are appended after the food items, so
                        // removing the food item at idx does not shift them out of place.
                        Utility.mem().ordine.pietanze.remove(idx);
                        clearOldCoupons();
                        // Cleared after removing its row; a slot coupon is applied again on the
                        // next resume.
                        Utility.mem().ordine.coupon=null;
                        rinfrescaTutto();
                    }
                })
                .show();
    }



    /**
     * The delivery text shows the chosen slot's value, or the label for delivery as soon as
     * possible when no slot is chosen yet.
     */
    private void costruisciOrario() {
        TextView txtdata=(TextView)findViewById(R.id.txtConsegna);
        if(Utility.mem().ordine.orario!=null) {
            txtdata.setText("Consegna " +Utility.mem().ordine.orario.value);
        }else{
            txtdata.setText(Utility.mem().getLbl("CONSEGNAAPPENAPOSSIBILE"));
        }
    }

    /**
     * Sets up the views once at creation; texts that depend on cart contents are refreshed later
     * by rinfrescaTutto.
     */
    private void initView() {
        final EditText edtNoteCarrello=((EditText) findViewById(R.id.edtNoteCarrello));
        // Without the NOTECARRELLO module the notes field is collapsed to zero height, so its text
        // stays empty when the finish button saves it.
        if(CityGram.getModulo("NOTECARRELLO")){
            edtNoteCarrello.setHint(Utility.mem().getLbl("PLACEHOLDERNOTECARRELLO"));
        }else{
            ViewGroup.LayoutParams params = edtNoteCarrello.getLayoutParams();
            params.height = 0;
            edtNoteCarrello.setLayoutParams(params);
        }

        customizzami();
        Button bttCambiaOra=(Button)findViewById(R.id.bttCambiaOra);
        // The slot screen changes Utility.mem().ordine.orario, which onResume reads on return.
        bttCambiaOra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(), OrarioActivity.class);
                startActivity(in);
            }
        });
        bttCambiaOra.setText(Utility.mem().getLbl("CAMBIA"));

        TextView txtTitolo=(TextView)findViewById(R.id.txtTotali);
        txtTitolo.setText(Utility.mem().getLbl("TOTDAPAGARE"));
        // Html.fromHtml renders the small starred note for orders where getRichiedePesata returns
        // "1".
        if(Utility.mem().ordine.getRichiedePesata().equals("1")){
            txtTitolo.setText(Html.fromHtml(Utility.mem().getLbl("TOTDAPAGARE")+ "<br/><small>*"+Utility.mem().getLbl("TOTALERICHIEDEPESATA")+"</small>"));
        }

        final Button bttCoupon=(Button)findViewById(R.id.bttAddCoupon);
        Log.i("GINGU","COUPON:"+CityGram.getModulo("COUPONSCONTO"));
        // The coupon button and the wallet button are only active with the COUPONSCONTO module;
        // otherwise the coupon button is hidden.
        if(CityGram.getModulo("COUPONSCONTO")) {
            bttCoupon.setText(Utility.mem().getLbl("HAICODICESCONTO"));
            bttCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInputCoupon();
                }
            });
            final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButtonInfo);
            fab.setBackgroundColor(Color.parseColor(Utility.mem().ColorBgBtn));
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(Utility.mem().ColorBgBtn)));
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWalletMessage();
                }
            });
        }else{
            bttCoupon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks the server whether each production section of the cart still has capacity in the chosen
     * slot; with no slot there is nothing to check.
     */
    private void checkProduzioneSezioni() {
        if(Utility.mem().ordine.orario==null)return;
        String idsSezioni=Utility.mem().ordine.getIdsSezioni();
        Log.i("GINGU","IDS SEZIONI:"+idsSezioni);

        final Button bttFiniscitutto=(Button)findViewById(R.id.bttFinisciTutto);
        // The finish button is disabled while waiting, so the flow cannot start before the answer
        // arrives.
        bttFiniscitutto.setText(Utility.mem().getLbl("CARICAMENTO"));
        bttFiniscitutto.setEnabled(false);

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("idsSezioni",idsSezioni);
        params.add("IDTempoConsegna",Utility.mem().ordine.orario.id);
        client.post(Utility.mem().urlService+"?action=checkProduzioneSezioni&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU","CHECK PROD:"+res);
                // The button is first reset to its normal state; any section that is not "OK" then
                // switches it to the full state.
                bttFiniscitutto.setEnabled(true);
                bttFiniscitutto.setText(Utility.mem().getLbl("VAIALLOSTEPFINALE"));
                bttFiniscitutto.setTag(0);
                bttFiniscitutto.setBackgroundColor(Color.parseColor(Utility.mem().ColorBgBtn));
                bttFiniscitutto.setTextColor(Color.WHITE);
                try {
                    JSONArray jArr = new JSONArray(res);
                    for (int i = 0; i < jArr.length(); i++) {
                        try {
                            String res2=jArr.getJSONObject(i).getString("res");
                            // Every non-"OK" row sets tag -10 and shows a message naming that
                            // section, so several full sections give several messages.
                            if (res2 == null||!res2.equals("OK")) {
                                //FULL
                                String nomeService= jArr.getJSONObject(i).getString("nomeService");
                                bttFiniscitutto.setBackgroundColor(Color.WHITE);
                                bttFiniscitutto.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
                                bttFiniscitutto.setText(Utility.mem().getLbl("PRODUZIONEFULLBTT"));
                                bttFiniscitutto.setTag(-10);
                                Utility.showMsg(CartActivity.this,Utility.mem().getLbl("PRODUZIONEFULL").replace("[SEZIONE]",nomeService));
                            } else {
                                Log.i("GINGU","OKKKK PRODDDD");
                            }
                        } catch (Exception e) {
                            Log.i("GINGU", "ERROR:" + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.i("GINGU", "ERROR:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                bttFiniscitutto.setEnabled(true);
                bttFiniscitutto.setText(Utility.mem().getLbl("VAIALLOSTEPFINALE"));
            }
        });
    }

    /**
     * Opens the coupon wallet, and on return onResume reopens the code input dialog.
     */
    private void showWalletMessage() {

        mostraCouponAlRitorno=true;

        Intent in = new Intent(getApplicationContext(), CouponActivity.class);
        // SCEGLILOCALE false is passed to the wallet as the extra of that name.
        in.putExtra("SCEGLILOCALE",false);
        startActivity(in);
    }

    private void showRequireLogin() {
        Utility.showLoginDialog(CartActivity.this,false);
    }

    /**
     * Asks for a coupon code in a dialog and hands it to tryToApplyCoupon as a manual coupon.
     */
    private void showInputCoupon() {
        // A logged user with a non-empty token is required, except on AXON kiosks, where the
        // dialog opens anyway.
        if(Utility.mem().getUserLogged(this)==null||"".equals(Utility.mem().getUserLogged(this).token)){
            if(this.getResources().getString(R.string.kioskType)==null||!this.getResources().getString(R.string.kioskType).equals("AXON")){
                //non è kiosk axon, mostro errore
                showRequireLogin();
                return;
            }
        }

        LinearLayout linearLayout = new LinearLayout(CartActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final EditText edt = new EditText(CartActivity.this);
        edt.setHint(Utility.mem().getLbl("INSERISCICODICE")+"...");
        linearLayout.addView(edt);
        // Color.parseColor throws if the configured color string is not in a format it accepts.
        final int colorBtn= Color.parseColor(Utility.mem().ColorBgBtn);
        new MaterialStyledDialog.Builder(CartActivity.this)
                .setTitle(Utility.mem().getLbl("ADDCOUPONTITLE"))
                .setDescription(Utility.mem().getLbl("ADDCOUPONDESCR"))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(colorBtn)
                .setCustomView(linearLayout, 20, 10, 20, 10)
                .setPositiveText(Utility.mem().getLbl("APPLICA"))
                .setNegativeText(Utility.mem().getLbl("ANNULLA"))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        tryToApplyCoupon(edt.getText().toString(),false);
                    }
                })
                .show();
        // Focus is requested so the code can be typed right after the dialog opens.
        edt.requestFocus();
    }

    /**
     * Sends the code and the user's token to the server; the answer goes to fillCoupon, and isAuto
     * marks coupons applied by the slot rather than typed.
     */
    private void tryToApplyCoupon(final String coupon, final Boolean isAuto) {
        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String token="";
        if(Utility.mem().getUserLogged(CartActivity.this)!=null){
            token=Utility.mem().getUserLogged(CartActivity.this).token;
        }
        Log.i("GINGU","VERIFICAO COUPON");
        Log.i("GINGU",coupon);
        // With neither a code nor a token there is nothing to ask, so the cart is only refreshed.
        if(coupon.equals("")&&token.equals("")){
            rinfrescaTutto();
            return;
        }
        Log.i("GINGU","VADO COUPON");
            RequestParams params = new RequestParams();
            params.add("Codice",coupon);
            params.add("token",token);
        Log.i("Codice",coupon);
        Log.i("url",Utility.mem().urlService+"?action=getCoupon&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang);
            client.post(Utility.mem().urlService+"?action=getCoupon&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    Log.i("COUPON",res);
                    fillCoupon(res,isAuto,coupon);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Log.i("GINGU","ERROR");
                }
            });
    }

    /**
     * Reads the coupon answer: an object with an "error" key means rejected; otherwise an array of
     * coupons, each checked against the cart total before it becomes the order's coupon.
     */
    private void fillCoupon(String res,Boolean isAuto,String coupon) {
        try {
            JSONObject jObj = new JSONObject(res);
            // getString throws when the key is missing, and new JSONObject throws when the answer
            // is an array; both go to the catch below and on to the array parsing.
            String error = jObj.getString("error");
            if (error != null){
                //the service returned an error object
                Log.i("GINGU","E' un errore");
                // The error is shown only for a typed code; automatic and empty-code lookups fail
                // silently.
                if(isAuto==false&&!coupon.equals("")){
                    Utility.mem().showError(Utility.mem().getLbl("NONVALIDO"),CartActivity.this);
                }
                return;
            }
        } catch (Exception e) {
            //not an error object, parse it as an array of coupons
            Log.i("GINGU","Non è un errore");
        }

        try {
            Log.i("GINGU","QUI COUNPON1");
            JSONArray jArr = new JSONArray(res);
            Log.i("GINGU","QUI COUNPON2");
            for (int i = 0; i < jArr.length(); i++) {
                Log.i("GINGU","QUI COUNPON3");
                try {
                    CouponItem lbl = new CouponItem(); //This is a class that has the data to store a coupon
                    lbl.isAuto=isAuto;
                    lbl.loadData(jArr, i);
                    Log.i("GINGU","QUI COUNPON4");
                    // Example: minValue 15 with a total of 12 rejects the coupon; a typed code
                    // shows the label with [MINVALUE] replaced, other lookups only refresh the
                    // cart.
                    if(lbl.minValue>Utility.mem().ordine.calcolaPrice(true,false)){
                        if(!isAuto&&!coupon.equals("")) {
                            Utility.mem().showError(Utility.mem().getLbl("CODICEVALIDOMAIMPORTONONSUFFICIENTE").replace("[MINVALUE]", ""+lbl.minValue),CartActivity.this);
                        }else{
                            rinfrescaTutto();//mi riporto a scontrino pulito se non è un coupon utente anticipato
                        }
                        return;
                    }
                    Log.i("GINGU","QUI COUNPON5");
                    // Each valid coupon overwrites the order's coupon, so with several in the
                    // array the last valid one is kept.
                    Utility.mem().ordine.coupon=lbl;
                    loadCart();
                    rinfrescaTutto();
                } catch (Exception e) {
                    Log.i("CITYPIZZA","Error parse data coupon"+e.getMessage()+"  "+e.getStackTrace());
                    rinfrescaTutto();
                }
            }
            // An empty array means no coupon applies, and the cart is redrawn without one.
            if(jArr.length()==0){
                rinfrescaTutto();
            }
        } catch (Exception e) {
            for (int i = 0; i < e.getStackTrace().length; i++) {
                Log.i("ERRORE JsonARRAY QUI 2",e.getMessage()+" LINE:"+e.getStackTrace()[i].getLineNumber()+" CLASS:"+e.getStackTrace()[i].getClassName());
            }
        }
    }

    /**
     * Returns true when checkout must stop: a minimum is not met, or no slot is chosen yet and a
     * slot choice has been started.
     */
    private boolean checkMinimi() {
        // Same rules and order of checks as the warnings in rinfrescaTutto, shown here as errors.
        if(!Utility.mem().currentOrderType.equals("TAKEAWAY")&&!Utility.mem().currentOrderType.equals("BUSINESS")&&!Utility.mem().currentOrderType.equals("")) {
            if (Utility.mem().NumMinPietanze > Utility.mem().ordine.getNumFoodPietanze()) {
                Utility.mem().showError(Utility.mem().getLbl("AGGIUNGIALMENOPIETANZE").replace("[NUM]", "" + Utility.mem().NumMinPietanze), CartActivity.this);
                return true;
            } else if (Utility.mem().ImportoMinimo>Utility.mem().ordine.calcolaPrice(false,false)){
                Utility.mem().showError(Utility.mem().getLbl("AGGIUNGIALMENOIMPORTO").replace("[NUM]", "" + Utility.getPriceFormat(Utility.mem().ImportoMinimo)),CartActivity.this);
                return true;
            }
        }

        // Without a slot, AXON kiosks pick one automatically, while other devices open the slot
        // screen.
        if(Utility.mem().ordine.orario==null) {
            if(Utility.mem().ma.getResources().getString(R.string.kioskType)!=null&&
                    Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")){
                selezionaLaPrimaFascia();
            }else{
                ((Button) findViewById(R.id.bttCambiaOra)).performClick();
            }
            return true;
        }
        return false;
    }

    /**
     * Fetches the slots for the current order type and agreement code, takes the first one that
     * parses, and clicks the finish button again so checkout resumes.
     */
    private void selezionaLaPrimaFascia() {
        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("TipoConsegna", Utility.mem().currentOrderType);
        params.add("codiceConvenzione",Utility.mem().ordine.codiceConvenzione);
        // The AsyncHttpClient timeout is in milliseconds, so this allows 150 seconds.
        client.setTimeout(150000);
        client.post(Utility.mem().urlService+"?action=getAllTempiConsegna&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU","RESULT:"+res+Utility.mem().urlService);
                try {
                    JSONArray jArr = new JSONArray(res);
                    for (int i = 0; i < jArr.length(); i++) {
                        try {
                            final Orario orario = new Orario(); //This is a class that has the data to store a  row
                            orario.loadData(jArr, i);
                            // Stored before checkMinimi runs again, so its no-slot branch is not
                            // taken a second time.
                            Utility.mem().ordine.orario=orario;
                            checkMinimi();
                            Button bttFiniscitutto=(Button) findViewById(R.id.bttFinisciTutto);
                            bttFiniscitutto.performClick();
                            // Only the first parsable slot is used; the loop continues only past
                            // rows that fail to parse.
                            return;
                        } catch (Exception e) {
                            Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                        }
                    }
                    // Reached only when no row parsed into a slot.
                    Utility.mem().showError(Utility.mem().getLbl("Nessuna fascia oraria disponibile al momento"),CartActivity.this);

                }catch (Exception e){
                    Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU","ERROR");
            }
        });

    }


    /**
     * Applies the configured colors and fonts; each color string goes through Color.parseColor.
     */
    private void customizzami() {
        Log.i("GINGU","SONO IN CART");
        // setStatusBarColor needs API 21 (LOLLIPOP), so older devices keep the default status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        TextView txtInfoOrario=(TextView)findViewById(R.id.txtInfoOrario);
        txtInfoOrario.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
        txtInfoOrario.setTextColor(Color.parseColor(Utility.mem().ColorBg));

        ((Button)findViewById(R.id.bttCambiaOra)).setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
        ((Button)findViewById(R.id.bttFinisciTutto)).setTextColor(Color.parseColor(Utility.mem().ColorBg));
        ((Button)findViewById(R.id.bttFinisciTutto)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        ((TextView)findViewById(R.id.txtTotali)).setTextColor(Color.parseColor(Utility.mem().ColorText));

        ((TextView)findViewById(R.id.txtConsegna)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtAttesa)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        // The font helpers take a bold flag and a size; setFontTextLeaveColor keeps the text color
        // set above.
        Custom custom=new Custom();
        custom.setFontText(((TextView)findViewById(R.id.txtConsegna)),true,16);
        custom.setFontText(((TextView)findViewById(R.id.txtAttesa)),false,16);
        custom.setFontTextLeaveColor(txtInfoOrario,false,14);
        custom.setFontButton(((Button)findViewById(R.id.bttCambiaOra)),true,16,true);
        custom.setFontButton(((Button)findViewById(R.id.bttAddCoupon)),true,18,true);
        custom.setFontText(((TextView)findViewById(R.id.txtTotali)),true,22);
        custom.setFontText(((TextView)findViewById(R.id.txtPriceTotal)),true,22);
        custom.setFontButton(((Button)findViewById(R.id.bttFinisciTutto)),true,24,true);
        custom.setCustomActionBar(getSupportActionBar());
    }

}
