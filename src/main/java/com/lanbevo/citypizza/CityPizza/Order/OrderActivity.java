/*
 * Android screen where a customer browses the menu and builds an order. onCreate picks one of
 * three layouts from the kioskMode and kioskType string resources, wires the cart bar and buttons
 * in initView, then calls loadTipiAlimenti, whose response fills sezioni and only then calls
 * loadData to fetch the products. fillPietanze appends the products to pietanze, builds a bar of
 * section buttons that scroll the grid through idxSezioni, and hands off to riempiLista, which
 * shows either a grid of sections or a grid of products. The order, menu type, location, language
 * and colours are shared through Utility.mem(), and costruisciCart redraws the cart bar from that
 * order after each change. With navType "CROSSSELLING", each instance shows one entry of
 * arrSezioniCrosselling, and the cart bar opens the next instance or the cart.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.BuildConfig;
import com.lanbevo.citypizza.CityPizza.Carrello.CartActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.CouponItem;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Model.Sezione;
import com.lanbevo.citypizza.CityPizza.Model.StoryItem;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UrlExt.UrlExternalActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started with optional extras navType, crtNavTypePos and arrSezioniCrosselling; without them it
 * shows the normal menu for Utility.mem().currentTipoMenu. During cross-selling several instances
 * sit on the back stack at once, each with its own position and its own copy of the section list
 * from its intent.
 */
public class OrderActivity extends AppCompatActivity {

    private ProgressDialog dialog;
    /**
     * Product grid adapter, built on the first product view and reused afterwards, so later
     * redraws only reattach it to the grid; its layout depends on whether kioskType is "AXON".
     */
    private PietanzeListAdapter tlaPiet;
    /**
     * Adapter for the section grid; riempiLista builds a new one each time the section view is
     * shown.
     */
    private SezioniListAdapter slaPiet;
    private PietanzeListAdapter tlaBev;
    /**
     * Sections from the getTipiAlimenti response, in response order. Section-view grid positions
     * and kiosk tile images index into this list by position, so its order must match the order of
     * the section groups in pietanze.
     */
    public List<Sezione> sezioni = new ArrayList<Sezione>();
    public List<Sezione> sezioniBevande = new ArrayList<Sezione>();
    /**
     * Products from getResourceList, appended by fillPietanze and cleared only when a section is
     * tapped in the section view. The grid click listener indexes into it by adapter position.
     */
    public List<Pietanza> pietanze = new ArrayList<Pietanza>();
    public List<Pietanza> bevande = new ArrayList<Pietanza>();
    /**
     * Start index in pietanze of each run of products with the same section, one entry per section
     * button. For sections A,A,B,B,B,C it holds [0,2,5], so the second button scrolls the grid to
     * position 2.
     */
    public List<Integer> idxSezioni = new ArrayList<Integer>();

    /**
     * Grid position restored by riempiLista. It is set when a product detail is opened, so
     * returning to the screen keeps the place, and it is reset to 0 when the segmented control
     * changes.
     */
    int lastPositionScroll=0;
    /**
     * True while the section grid is shown in place of products. A tap on a section sets it to
     * false, and back sets it to true again.
     */
    private Boolean isSectionView=true;
    /**
     * Index of the story shown in the kiosk header. The timer in costruisciStorie increments it,
     * and costruisciStorie wraps it to 0 once it reaches the list size.
     */
    private int crtStoriesKiosk;
    /**
     * Stories whose type contains KIOSKMENU, refilled by fillStoriesKioskMenu for the rotating
     * header.
     */
    public List<StoryItem> stories = new ArrayList<StoryItem>();

    /**
     * Empty for the normal menu and "CROSSSELLING" inside the cross-selling chain. Many branches
     * test it to hide widgets and to change what taps do.
     */
    private String navType="";
    /**
     * Position of this screen in arrSezioniCrosselling. It stays -1 when the extra is absent, so
     * showCrosselling starts the chain at position 0.
     */
    private Integer crtNavTypePos=-1;
    /**
     * Sections to walk through in the cross-selling chain, passed on unchanged to each next screen
     * and to the cart.
     */
    public ArrayList<Sezione> arrSezioniCrosselling = new ArrayList<Sezione>();; // Crosselling
    private Integer crtSection; // Crosselling


    /**
     * Reads the navigation extras before anything else, because loadTipiAlimenti, initView and
     * onResume all branch on navType and crtNavTypePos.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra is read only when present, so a plain launch keeps the field defaults: empty
        // navType, position -1 and an empty section list.
        Intent intentData = getIntent();
        if (intentData.hasExtra("navType"))
            navType = intentData.getStringExtra("navType");
        if (intentData.hasExtra("crtNavTypePos"))
            crtNavTypePos = intentData.getIntExtra("crtNavTypePos", -100);
        if (intentData.hasExtra("arrSezioniCrosselling"))
            arrSezioniCrosselling = intentData.getParcelableArrayListExtra("arrSezioniCrosselling");

        // Any exception thrown while reading the kiosk resources or preparing a kiosk layout lands
        // in the catch, which falls back to the standard layout with the action bar hidden.
        try {
            if (Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
                if (Utility.mem().ma.getResources().getString(R.string.kioskType)!=null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")) {
                    // requestWindowFeature must run before setContentView, or the platform throws;
                    // the AXON kiosk runs full screen without a title.
                    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setContentView(R.layout.activity_order_axon);
                    // sistemaVistaAxon also starts the story request for the header image, so it
                    // runs only on this layout, where imgHeaderKiosk exists.
                    sistemaVistaAxon();
                } else {
                    setContentView(R.layout.activity_order_kiosk);
                    sistemaVistaKiosk();
                }
            } else {
                setContentView(R.layout.activity_order);
                getSupportActionBar().hide();
            }
        } catch (Exception e) {
            setContentView(R.layout.activity_order);
            getSupportActionBar().hide();
        }
        // Refreshes the logged user's coins and credit in the background. The other steps neither
        // wait for it nor use its result.
        caricaDettagliUtente();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Utility.mem().locationName);
        }
        // initView needs the inflated layout, and it already draws the cart bar from the current
        // order.
        initView();
        // Starts the chain sections request, then products request, then fillPietanze, then
        // riempiLista. The grid stays empty until both responses arrive.
        loadTipiAlimenti();

        // Sets Calligraphy's default font for views inflated through the ViewPump wrapper that
        // attachBaseContext installs.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // When an earlier order was marked for reorder, its items are checked against current
        // availability and copied into the cart.
        if (Utility.mem().oToRedorder!=null) {
            precompilaCarrello();
        }

    }

    /**
     * Sends the reorder's product codes and variation ids as two comma-separated lists to
     * verificaDispoProdotti. For each entry of the reply it copies into the current order every
     * reorder item whose code and variations are all absent from the unavailable lists, then shows
     * a toast that names any dropped items.
     */
    private void precompilaCarrello() {
        String prodotti = "";
        String variazioni = "";

        // Builds each list with a leading comma per id. Products with codes 12 and 5 and one
        // variation 7 give ",12,5" and ",7".
        for(int i=0; i<Utility.mem().oToRedorder.pietanze.size(); i++) {
            prodotti += ","+Utility.mem().oToRedorder.pietanze.get(i).code;
            for(int j=0; j<Utility.mem().oToRedorder.pietanze.get(i).variazioni.size(); j++) {
                variazioni += ","+Utility.mem().oToRedorder.pietanze.get(i).variazioni.get(j).id;
            }

        }
        Log.i("GINGU", "PRODOTTI:"+prodotti);
        Log.i("GINGU", "VARIAZIONI:"+variazioni);
        // Removes the first comma: ",12,5" becomes "12,5". An empty list stays empty, which the
        // substring guard requires.
        if (prodotti.length()>0)
            prodotti = prodotti.substring(1);
        if (variazioni.length()>0)
            variazioni = variazioni.substring(1);

        Log.i("GINGU", "PRODOTTI DOPO:"+prodotti);
        Log.i("GINGU", "VARIAZIONI DOPO:"+variazioni);

        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        // loopj client with SSL checks left on (false), HTTP on port 80 and HTTPS on port 443.
        // Every request in this class builds its client the same way.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("prodotti",prodotti);
        params.add("variazioni",variazioni);
        params.add("IDLocation",Utility.mem().location);
        client.post(Utility.mem().urlService+"?action=verificaDispoProdotti&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("GINGU", "RESULT:" + responseString + Utility.mem().urlService);
                try {
                    JSONArray jsonArray = new JSONArray(responseString);
                    // Declared outside the loop, so once any item or variation is dropped, every
                    // later toast uses the message that lists missing products.
                    Boolean isVar=false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // IDprodottiNonDispo is a comma-separated id list. The matching name lists
                        // are only shown to the user.
                        String prod = jsonArray.getJSONObject(i).getString("IDprodottiNonDispo");
                        String nomiProd = jsonArray.getJSONObject(i).getString("prodottiNonDispo");
                        // A trailing comma is appended, and a leading one in the tests below, so
                        // that contains("," + code + ",") tests for a whole entry in the
                        // comma-separated id list. For example, ",12,5," contains ",5," but not
                        // ",2,".
                        prod += ",";
                        String ing = jsonArray.getJSONObject(i).getString("IDingNonDispo");
                        String nomiIng = jsonArray.getJSONObject(i).getString("ingNonDispo");
                        ing += ",";
                        // Walks the reorder items once per reply entry and decides, per item,
                        // whether it goes into the current order.
                        for(int j=0; j<Utility.mem().oToRedorder.pietanze.size(); j++) {
                            Pietanza p = Utility.mem().oToRedorder.pietanze.get(j);
                            Log.i("GINGU","CONTROLLA:"+prod+"|"+p.code+",");

                            // An item is kept only when its code is not in the unavailable list.
                            // With prod "12,5," the test string is ",12,5,", so code 5 (",5,") is
                            // dropped and code 2 (",2,") is kept.
                            if (!(","+prod).contains(","+p.code+",")) {
                                // An item without variations needs no further check and is added
                                // as it is.
                                if (p.variazioni.size()==0) {
                                    Utility.mem().ordine.pietanze.add(p);
                                } else {
                                    // An item with any unavailable variation is dropped as a whole
                                    // instead of being added without that variation.
                                    Boolean isVarAgg = false;
                                    for(int k=0; k<p.variazioni.size(); k++) {
                                        if((","+ing).contains(","+p.variazioni.get(k).id + ",")) {
                                            isVar = true;
                                            isVarAgg = true;
                                        }
                                    }
                                    if (!isVarAgg){
                                        Utility.mem().ordine.pietanze.add(p);
                                    }
                                }
                            } else {
                                isVar = true;
                            }
                        }
                        if (!isVar) {
                            Toast toast=Toast.makeText(OrderActivity.this,Utility.mem().getLbl("CARRELLOPRONTO"),Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        } else {
                            // The [NOMEPRODOTTI] placeholder in the label gets the unavailable
                            // product names followed by the ingredient names.
                            String exportMessage = Utility.mem().getLbl("CARRELLOPRONTOCONMANCANZE").replace("[NOMEPRODOTTI]",""+nomiProd+" "+nomiIng);
                            Toast toast=Toast.makeText(OrderActivity.this,exportMessage,Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }

                        // Redraws the cart bar with the newly added items, which also re-evaluates
                        // the automatic time-slot coupon.
                        costruisciCart();
                    }
                    // Clears the reorder request so that a later onCreate does not copy the items
                    // again. If parsing throws earlier, the request stays set.
                    Utility.mem().oToRedorder = null;
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU", "ERROR");
            }
        });
    }


    /**
     * Runs only when a user is logged in: it posts the user's token to getUser and stores TotCoins
     * and TotCredito from the first reply element on the logged-user object. An empty array leaves
     * both values as they were.
     */
    private void caricaDettagliUtente() {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        if (Utility.mem().getUserLogged(Utility.mem().ma)!=null) {
            params.add("token",Utility.mem().getUserLogged(Utility.mem().ma).token);
            // With the CASHBACK module on, the request asks for credit expiry and names the
            // location; otherwise IDLocation is sent empty.
            if (CityGram.getModulo("CASHBACK")){
                params.add("usaScadenzaCredito", "1");
                params.add("IDLocation",Utility.mem().location);
            }
            else {
                params.add("IDLocation", "");
            }

            client.post(Utility.mem().urlService + "?action=getUser", params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.i("GINGU", "RESULT:" + responseString + Utility.mem().urlService);
                    try {
                        JSONArray jsonArray = new JSONArray(responseString);
                        if (jsonArray.length() > 0) {
                            // parseInt and parseDouble throw on malformed numbers; the catch below
                            // then logs and leaves coins and credit as they were.
                            int coins = Integer.parseInt(jsonArray.getJSONObject(0).getString("TotCoins"));
                            Utility.mem().getUserLogged(Utility.mem().ma).coins = coins;
                            Double credit = Double.parseDouble(jsonArray.getJSONObject(0).getString("TotCredito"));
                            Utility.mem().getUserLogged(Utility.mem().ma).credito = credit;
                        }
                    } catch (Exception e) {
                        Log.i("ERRORE JsonARRAY", e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.i("GINGU", "ERROR");
                }
            });
        }
    }

    /**
     * The kiosk menu, which has the close item, is inflated only in kiosk mode. Returning true
     * always lets the menu show, even when it is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getResources().getString(R.string.kioskMode)!=null && getResources().getString(R.string.kioskMode).equals("1")) {
            getMenuInflater().inflate(R.menu.menukiosk, menu);
            Log.i("GINGU","SONO IN CREATE");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Closes this screen, which is how kiosk users leave the menu.
            case R.id.item_chiudi:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Prepares the AXON kiosk layout: it hides the timing, search and info widgets, enlarges the
     * cart bar texts and margins, and requests the kiosk stories that feed the rotating header
     * image.
     */
    private void sistemaVistaAxon() {
        findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgSearch).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInfoOrario).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txtQuantCart)).setTextSize(40);
        ((TextView) findViewById(R.id.txtVediCarrello)).setTextSize(40);
        ((TextView) findViewById(R.id.txtPrice)).setTextSize(40);

        // LayoutParams values are in pixels, so the 15 px margins and 100 px height do not scale
        // with screen density.
        View sm = findViewById(R.id.viewCart);
        // The cast requires the cart view's parent to give it margin-capable layout params, or it
        // throws ClassCastException.
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) sm.getLayoutParams();
        int leftMargin=15;
        int rightMargin=15;
        int bottomMargin=15;
        int topMargin=15;
        int height = 100;
        mp.leftMargin = leftMargin;
        mp.rightMargin = rightMargin;
        mp.bottomMargin = bottomMargin;
        mp.topMargin = topMargin;
        mp.height = height;
        sm.setLayoutParams(mp);


        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params2 = new RequestParams();
        String loca = Utility.mem().location;
        // Asks for stories of type "3". fillStoriesKioskMenu then keeps only those whose type
        // contains KIOSKMENU.
        params2.add("IDStoriesType", "3");
        client.post(Utility.mem().urlService+"?action=getStories&IDLocation="+loca+"&IDLang="+Utility.mem().lang, params2, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("STORIES", "RESULT STORIES KIOSK:" + responseString + Utility.mem().urlService);
                // Starts the rotation at the first story each time a fresh list arrives.
                crtStoriesKiosk  = 0;
                fillStoriesKioskMenu(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU", "ERROR");
            }
        });

    }


    /**
     * Fetches one resource by id and opens the product detail screen with it. The token is empty
     * when nobody is logged in. Each element of the reply array opens its own detail screen.
     */
    private void showPietanza(String idService) {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String token = "";
        if (Utility.mem().getUserLogged(this)!=null)
            token = Utility.mem().getUserLogged(this).token;

        RequestParams params = new RequestParams();
        params.add("IDResource",idService);
        params.add("token",token);
        client.post(Utility.mem().urlService+"?action=getResource&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONArray jsonArray = new JSONArray(responseString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Pietanza pietanza = new Pietanza();
                            pietanza.loadData(jsonArray, i);
                            Intent intent = new Intent(OrderActivity.this, PietanzaDetailActivity.class);
                            // Uses the same EXTRA_MESSAGE key as the grid click path when it opens
                            // PietanzaDetailActivity.
                            intent.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, pietanza);
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                        }
                    }
                } catch (Exception e) {
                    Log.i("ERRORE JsonARRAY", e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR");
            }
        });
    }



    /**
     * Shows the current story in the kiosk header and reschedules itself every 10000 ms. With an
     * empty list nothing is loaded, but the timer keeps running.
     */
    private void costruisciStorie() {
        Log.i("GINGU","QUANTE STORIE:"+stories.size());
        // Wraps the index. With 3 stories, index 3 becomes 0 and the header starts over at the
        // first story.
        if (crtStoriesKiosk>=stories.size()) crtStoriesKiosk = 0;
        if (stories.size()>0) {
            ImageView i = (ImageView)(findViewById(R.id.imgHeaderKiosk));
            Picasso.get().load(Utility.mem().baseURLimage+stories.get(crtStoriesKiosk).image).into(i);
            // Only stories of type MENU are tappable. A tap opens the product whose id is in the
            // story's value.
            if (stories.get(crtStoriesKiosk).tipo.equals("MENU")) {
                i.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the field at tap time, so the tap opens the story shown now, not
                        // the one shown when the listener was set.
                        String idService = stories.get(crtStoriesKiosk).value;
                        showPietanza(idService);
                    }
                });
            } else {
                // Removes the listener left by an earlier MENU story, so a tap on a non-menu image
                // does nothing.
                i.setOnClickListener(null);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside runOnUiThread so that it binds to the main looper, which makes
                // the delayed callback run on the UI thread where the ImageView may be touched.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("tag", "A Kiss after 5 seconds");
                        // a closed screen's header stops changing
                        if (isDestroyed()) return;
                        // Advancing before the recursive call lets the wrap check at the top of
                        // costruisciStorie handle the end of the list.
                        crtStoriesKiosk++;
                        costruisciStorie();
                    }
                }, 10000);
            }
        });
    }

    /**
     * Replaces the stories with the KIOSKMENU entries of the reply. An entry that fails to parse
     * is skipped, and the rotation starts only when the whole reply is a valid JSON array.
     */
    private void fillStoriesKioskMenu(String result) {
        stories.clear();
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    StoryItem pst = new StoryItem();
                    pst.loadData(jsonArray, i);
                    // A substring test, so any type that contains KIOSKMENU is accepted.
                    if (pst.type.indexOf("KIOSKMENU")>-1) {
                        stories.add(pst);
                    }
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }
            costruisciStorie();
        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());
        }
    }


    /**
     * Prepares the non-AXON kiosk layout: it hides the same timing and search widgets and insets
     * the cart bar by 200 px on each side and 55 px at the bottom. It does not request stories.
     */
    private void sistemaVistaKiosk() {
        findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgSearch).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInfoOrario).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);


        View sm = findViewById(R.id.viewCart);
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) sm.getLayoutParams();
        int leftMargin=200;
        int rightMargin=200;
        int bottomMargin=55;
        mp.leftMargin = leftMargin;
        mp.rightMargin = rightMargin;
        mp.bottomMargin = bottomMargin;
        sm.setLayoutParams(mp);
    }



    /**
     * Applies the shared colours (hex strings read with Color.parseColor) and fonts to the status
     * bar, the action bar and the header texts. On API 21 and above it also colours the system bar
     * and sets full screen.
     */
    private void customizzami() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        }


        TextView txt = (TextView)findViewById(R.id.txtInfoOrario);
        txt.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
        txt.setTextColor(Color.parseColor(Utility.mem().ColorBg));


        ((TextView)findViewById(R.id.txtConsegna)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtAttesa)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtTitle)).setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
        ((Button)findViewById(R.id.bttCambiaOra)).setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
        ((Button)findViewById(R.id.bttCambiaOra)).setText(Utility.mem().getLbl("CAMBIA"));


        // Custom applies the app fonts. Its boolean argument picks bold or regular, and the number
        // is the text size.
        Custom cst = new Custom();
        cst.setFontText(((TextView)findViewById(R.id.txtConsegna)), true, 14);
        cst.setFontText(((TextView)findViewById(R.id.txtAttesa)), false, 14);
        cst.setFontTextLeaveColor((TextView)txt, false, 12);
        cst.setFontButton(((Button)findViewById(R.id.bttCambiaOra)), true, 16, true);

        cst.setFontTextLeaveColor((TextView)findViewById(R.id.txtVediCarrello), true, 20);
        cst.setFontTextLeaveColor((TextView)findViewById(R.id.txtQuantCart), true, 20);
        cst.setFontTextLeaveColor((TextView)findViewById(R.id.txtPrice), true, 20);
        cst.setFontText(((TextView)findViewById(R.id.txtTitle)), true, 35);

        // customizzami runs after sistemaVistaAxon, so the AXON layout hides these delivery texts
        // again in case anything above changed them.
        if (Utility.mem().ma.getResources().getString(R.string.kioskType)!=null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")) {
            findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtInfoOrario).setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Wraps the base context so that the ViewPump interceptors, including Calligraphy's default
     * font, apply to every view this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Runs on first start and on every return to this screen: it refreshes the grid, the cart bar,
     * the waiting text and the delivery time, then applies the contactless and cross-selling
     * layout changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;
        // finish() only asks for the activity to close, so the rest of this method still runs on
        // that pass.
        if (Utility.mem().riavvolgi) {
            finish();
        }
        // On the first resume the product request is still pending and pietanze is empty. On later
        // resumes the list is redrawn and the cart bar rebuilt, so items added on other screens
        // show up.
        if (pietanze.size()>0) {
            riempiLista();
            costruisciCart();
        }

        ((TextView) findViewById(R.id.txtAttesa)).setText(Utility.mem().testoAttesa);
        costruisciOrario();

        // Switches to the contactless texts and cutlery icon when a menu type is set other than
        // APP, DRIVETAKEAWAY or BUSINESS and the LIDO module is off. The change-time button is
        // hidden, because no delivery time is chosen then.
        if (!Utility.mem().currentTipoMenu.equals("") && !Utility.mem().currentTipoMenu.equals("APP")  && !Utility.mem().currentTipoMenu.equals("DRIVETAKEAWAY")  && !Utility.mem().currentTipoMenu.equals("BUSINESS") && !CityGram.getModulo("LIDO")) {
            ((TextView) findViewById(R.id.txtConsegna)).setText(Utility.mem().getLbl("TITLECONTACTLESS"));
            ((TextView) findViewById(R.id.txtAttesa)).setText(Utility.mem().getLbl("DESCRCONTACTLESS"));
            ((TextView) findViewById(R.id.txtInfoOrario)).setText(Utility.mem().getLbl("SUBTITLECONTACTLESS"));
            ((ImageView) findViewById(R.id.imgTempo)).setImageResource(R.drawable.posate);
            ((Button) findViewById(R.id.bttCambiaOra)).setVisibility(View.INVISIBLE);
        }

        // A cross-selling screen shows one section only, so it hides the time, search and
        // section-bar widgets. Widths of 1 or 0 and a height of 0 collapse their space as well as
        // hiding them.
        if (navType.equals("CROSSSELLING")) {
            findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
            findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
            findViewById(R.id.imgSearch).setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = findViewById(R.id.imgTempo).getLayoutParams();
            params.width = 1;
            findViewById(R.id.imgTempo).setLayoutParams(params);
            params = findViewById(R.id.imgSearch).getLayoutParams();
            params.width = 1;
            findViewById(R.id.imgSearch).setLayoutParams(params);

            ((TextView)findViewById(R.id.txtConsegna)).setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
            ((TextView)findViewById(R.id.txtTitle)).setText(Html.fromHtml("<br/>"+Utility.mem().getLbl("Potresti aver bisogno anche di...")+"<br/><small>"+Utility.mem().getLbl("Tocca e aggiungi al carrello")+"</small>"));
            ((TextView)findViewById(R.id.txtTitle)).setTextSize(18);
            ((TextView)findViewById(R.id.txtConsegna)).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.txtAttesa)).setVisibility(View.INVISIBLE);
            // Height 0 collapses the horizontal section bar. The wrapper inside it is also set to
            // width 0 and GONE, so the buttons fillPietanze adds take no space.
            params = findViewById(R.id.horizontalScrollView).getLayoutParams();
            params.height = 0;
            findViewById(R.id.horizontalScrollView).setLayoutParams(params);

            LinearLayout wrapper = (LinearLayout) findViewById(R.id.llSectionScroll);
            params = wrapper.getLayoutParams();
            params.width = 0;
            wrapper.setLayoutParams(params);
            wrapper.setVisibility(View.GONE);

            // The AXON kiosk gets a 40 sp title and loses the story header, which this screen does
            // not use.
            if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                ((TextView) findViewById(R.id.txtTitle)).setTextSize(40);
                findViewById(R.id.imgHeaderKiosk).setVisibility(View.INVISIBLE);
            } else {
                ((TextView)findViewById(R.id.txtTitle)).setTextSize(18);
            }
        }
    }


    /**
     * Clears both section lists and requests the sections for the current menu, or for
     * CROSSSELLING on a cross-selling screen, asking for up to 1000 with start 0. Its success
     * handler fills sezioni and then starts the product request.
     */
    private void loadTipiAlimenti() {
        sezioni.clear();
        sezioniBevande.clear();
        String codeMenu = Utility.mem().currentTipoMenu;
        if (navType.equals("CROSSSELLING")) {
            codeMenu = "CROSSSELLING";
        }
        if (!Utility.hasConnectivity(this, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("IDTypeService","");
        params.add("start","0");
        params.add("limit","1000");
        params.add("Codice",codeMenu);
        params.add("typeOrdine",Utility.mem().currentOrderType);
        // The agreement code on the order travels with the request, so the reply can depend on it.
        params.add("codiceConvenzione",Utility.mem().ordine.codiceConvenzione);
        Log.i("GINGU", "CONV:"+Utility.mem().ordine.codiceConvenzione);

        client.post(Utility.mem().urlService+"?action=getTipiAlimenti&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("GINGU", "RESULT:"+responseString+Utility.mem().urlService);
                // Sections must be filled before loadData, because fillPietanze reads sezioni by
                // index for the kiosk tile images.
                fillTipiAlimenti(responseString);
                loadData("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU", "ERROR");
            }
        });
    }

    /**
     * Requests up to 1000 products. An empty typeMenu leaves IDService empty; a section id selects
     * that section, as sent by the section grid click. On a cross-selling screen the id of the
     * section at crtNavTypePos replaces typeMenu.
     */
    private void loadData(String typeMenu) {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String codeMenu = Utility.mem().currentTipoMenu;
        if (navType.equals("CROSSSELLING")) {
            // The size check keeps an index past the end from being used; in that case typeMenu is
            // sent as passed.
            if (crtNavTypePos < arrSezioniCrosselling.size())
                typeMenu = arrSezioniCrosselling.get(crtNavTypePos).id;
            codeMenu = "CROSSSELLING";
        }
        String tkn = "";
        if (Utility.mem().getUserLogged(this)!=null)
            tkn = Utility.mem().getUserLogged(this).token;

        RequestParams params = new RequestParams();
        params.add("IDService",typeMenu);
        params.add("IDCategory","");
        params.add("searchQuery","");
        params.add("Popolare","");
        params.add("start","0");
        params.add("limit","1000");
        params.add("onlyNextEvent","");
        params.add("Codice",codeMenu);
        params.add("token",tkn);
        params.add("typeOrdine",Utility.mem().currentOrderType);
        // Sends the app's version code from BuildConfig with the request.
        params.add("version",String.valueOf(BuildConfig.VERSION_CODE));
        params.add("codiceConvenzione",Utility.mem().ordine.codiceConvenzione);
        Log.i("GINGU", "VERSION:85");

        client.post(Utility.mem().urlService+"?action=getResourceList&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("GINGU", "RESULT:"+responseString+Utility.mem().urlService);
                fillPietanze(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU", "ERROR");
            }
        });
    }


    /**
     * Appends the parsed products to pietanze, then rebuilds the section bar from scratch: one
     * button or kiosk tile per run of equal sezione values, each scrolling the grid to the run's
     * start. Finally it calls riempiLista. Earlier products are not cleared here; callers clear
     * them when needed.
     */
    private void fillPietanze(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Pietanza progetto = new Pietanza();
                    progetto.loadData(jsonArray, i);
                    pietanze.add(progetto);
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }
            LinearLayout wrapper = (LinearLayout) findViewById(R.id.llSectionScroll);
            // Old buttons are removed first, so a new reply does not stack a second set of
            // sections.
            wrapper.removeAllViews();

            Log.i("GINGU", result);

            // One params object is shared by every button. In kiosk mode the loop changes it to
            // 200x90 px with margins 20, 19, 0 and 10, so all tiles end up with those values.
            LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramsButton.setMargins(10, 0, 5, 0);

            idxSezioni.clear();
            int idx = 0;
            Custom cs = new Custom();
            for(int i=0; i<pietanze.size(); i++) {
                // A new section starts at index 0 and wherever the sezione differs from the
                // previous item. For A,A,B,A this gives three buttons, with A twice, so products
                // must come grouped by section to get one button per section.
                if (i==0 || !pietanze.get(i-1).sezione.equals(pietanze.get(i).sezione)) {
                    Log.i("GINGU", "POS SECTION:"+i+" -- NOME: "+pietanze.get(i).sezione);
                    idxSezioni.add(i);
                    if (Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
                        FrameLayout frameLayout = new FrameLayout(this);

                        ImageView img = new ImageView(this);
                        ImageView view = new ImageView(this);
                        TextView txt = new TextView(this);
                        txt.setTextSize(24);
                        txt.setText("  "+pietanze.get(i).serviceName+"  ");
                        txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        txt.setGravity(Gravity.CENTER_VERTICAL);
                        img.setBackground(getResources().getDrawable(R.drawable.layout_bg_stroke));
                        view.setBackground(getResources().getDrawable(R.drawable.layout_bg_stroke));
                        img.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorTabBar), PorterDuff.Mode.MULTIPLY);
                        txt.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
                        paramsButton.height = 90;
                        paramsButton.width = 200;
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        img.setPadding(0,0,0,0);
                        paramsButton.setMargins(20,19,0,10);

                        img.setLayoutParams(paramsButton);
                        txt.setLayoutParams(paramsButton);
                        view.setLayoutParams(paramsButton);
                        // Captures the current button number in a final copy, because idx keeps
                        // changing after the listener is created.
                        final int idx2 = idx;

                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((GridView) findViewById(R.id.listPietanze)).setSelection(idxSezioni.get(idx2));
                            }
                        });

                        txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Poppins-SemiBold.ttf"));
                        view.setBackgroundColor(Color.BLACK);
                        view.setAlpha(0.3f);

                        frameLayout.addView(img);
                        // The stack order is image, then the black overlay at 30% alpha, then the
                        // label, so the text stays readable on any section picture.
                        frameLayout.addView(view);
                        frameLayout.addView(txt);

                        wrapper.addView(frameLayout);
                        Log.i("GINGUIMG", sezioni.get(idx).img);
                        // Uses the idx-th section's image for the idx-th group of products. If
                        // sezioni has fewer entries, get throws, the catch below logs, and
                        // riempiLista is not reached.
                        Picasso.get().load(Utility.mem().baseURLimage + sezioni.get(idx).img).into(img);
                    } else {
                        Button txt = new Button(this);
                        txt.setText("  " + pietanze.get(i).serviceName + "  ");
                        txt.setBackground(getResources().getDrawable(R.drawable.layout_bg_stroke));
                        txt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorTabBar), PorterDuff.Mode.MULTIPLY);
                        txt.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
                        txt.setHeight(40);
                        txt.setPadding(5, 0, 5, 0);
                        txt.setLayoutParams(paramsButton);
                        final int idx2 = idx;

                        txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((GridView) findViewById(R.id.listPietanze)).setSelection(idxSezioni.get(idx2));
                            }
                        });

                        txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Poppins-SemiBold.ttf"));

                        // Custom applies the section-button style after the colour filter set
                        // above.
                        cs.setButtonSection(txt);
                        wrapper.addView(txt);
                    }
                    idx++;
                }

            }

            // Kiosk mode adds a back tile after the sections; tapping it closes the screen.
            if (Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
                FrameLayout frameLayout = new FrameLayout(this);

                TextView txt = new TextView(this);
                txt.setTextSize(24);
                txt.setText(Utility.mem().getLbl("torna indietro"));
                txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txt.setGravity(Gravity.CENTER_VERTICAL);
                txt.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
                // its own copy, so the section tiles keep their margins
                paramsButton = new LinearLayout.LayoutParams(paramsButton);
                paramsButton.height = 90;
                paramsButton.width = 200;
                paramsButton.setMargins(20, 10, 10, 10);
                txt.setLayoutParams(paramsButton);

                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Poppins-SemiBold.ttf"));

                frameLayout.addView(txt);

                wrapper.addView(frameLayout);
            }
            // Draws the grid only after the section bar exists, so the selection scroll and the
            // button indexes refer to the same pietanze.
            riempiLista();
        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());
        }
    }


    /**
     * Decides between the section grid and the product grid and attaches the matching adapter and
     * click listener. It also sets the info strip to either a discount banner or the service time.
     * Any exception is logged and leaves the grid as it was.
     */
    private void riempiLista() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Half the screen width in pixels. On a 1080 px display the kiosk columns are 540 - 10
            // = 530 px wide, and the single phone column takes all 1080.
            int width = size.x / 2;

            SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmented2);

            GridView list = (GridView) findViewById(R.id.listPietanze);

            if (getResources().getString(R.string.kioskMode) != null && getResources().getString(R.string.kioskMode).equals("1")) {
                list.setNumColumns(2);
                list.setColumnWidth(width - 10);
            } else {
                list.setNumColumns(1);
                list.setColumnWidth(size.x);
            }
            // The section grid is used only with the VISTASEZIONI module on, while in section
            // view, on a normal (non-cross-selling) screen, and outside kiosk types. onBackPressed
            // and initView repeat this same test.
            if (CityGram.getModulo("VISTASEZIONI") && isSectionView && navType.equals("") &&
                    (Utility.mem().ma.getResources().getString(R.string.kioskType)==null ||
                            Utility.mem().ma.getResources().getString(R.string.kioskType).equals(""))) {
                Log.i("GINGU", "STO IN SEZIONI:"+sezioni.size());
                slaPiet = new SezioniListAdapter(Utility.mem().ma, sezioni, width, R.layout.sezioni_list_layout);
                list.setAdapter(slaPiet);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Leaves section view, empties the product list and loads only the tapped
                        // section. fillPietanze then calls riempiLista again, which now takes the
                        // product branch.
                        isSectionView = false;
                        crtSection = position; // Crosselling
                        pietanze.clear();
                        loadData(sezioni.get(position).id);
                    }
                });
            } else {
                if (tlaPiet == null) {
                    if (getResources().getString(R.string.kioskType) != null && getResources().getString(R.string.kioskType).equals("AXON")) {
                        tlaPiet = new PietanzeListAdapter(Utility.mem().ma, pietanze, width, R.layout.pietanze_list_layout_axon, navType);
                    } else {
                        tlaPiet = new PietanzeListAdapter(Utility.mem().ma, pietanze, width, R.layout.pietanze_list_layout, navType);
                    }
                }
                list.setAdapter(tlaPiet);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i("GINGU","CLICCATOOO");
                        // Reads the product by grid position from pietanze, so the grid and this
                        // list must stay in the same order.
                        Pietanza crtP = pietanze.get(position);
                        if (navType.equals("CROSSSELLING")) {
                            // On a cross-selling screen a tap adds the product at its minimum
                            // quantity and marks it so the cart skips it in cross-selling. The
                            // title then confirms the addition in red.
                            crtP.quantita = crtP.MinOrdinabile;
                            crtP.skipCrosselling = true; // Crosselling
                            Utility.mem().ordine.pietanze.add(crtP);
                            ((TextView) findViewById(R.id.txtTitle)).setText(Html.fromHtml("<br/>" + Utility.mem().getLbl("Potresti aver bisogno anche di...") + "<br/><small><font color='red'>" + crtP.value + " " + Utility.mem().getLbl("aggiunto al carrello") + "</font></small>"));

                            riempiLista();
                        } else {
                            // Sold-out products ignore taps.
                            if (crtP.esaurito.equals("1"))
                                return;
                            // Type "C" products open the simple-products screen. Products with
                            // openType "" or "V" open the detail screen, remembering the scroll
                            // position. Any other openType adds the product straight to the order
                            // at its minimum quantity and redraws the cart.
                            if (crtP.TipoProdotto.equals("C")) {
                                Intent intent = new Intent(getApplicationContext(), com.lanbevo.citypizza.CityPizza.Order.ProdottiSempliceiActivity.class);
                                intent.putExtra("Pietanza", crtP);
                                startActivity(intent);
                            } else if (crtP.openType.equals("") || crtP.openType.equals("V")) {
                                Intent intent = new Intent(getApplicationContext(), PietanzaDetailActivity.class);
                                lastPositionScroll = position;
                                intent.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, crtP);
                                startActivity(intent);
                            } else {
                                crtP.quantita = crtP.MinOrdinabile;
                                Utility.mem().ordine.pietanze.add(crtP);
                                riempiLista();
                                costruisciCart();
                            }
                        }
                    }
                });
                // Restores the position saved when a product detail was opened, or 0 after a
                // segmented change.
                list.setSelection(lastPositionScroll);

                // The discount banner takes its percentage and end time from the first product
                // only. For 10% and end "22:00" it reads the SCONTISTICA label, "-10%", then
                // FINOALLE with [ORA] replaced by 22:00.
                if (pietanze.size() > 0 && pietanze.get(0).Scontistica > 0) {
                    TextView txt = (TextView) findViewById(R.id.txtInfoOrario);
                    txt.setBackgroundColor(Color.parseColor("#FF0000"));
                    txt.setText(Utility.mem().getLbl("SCONTISTICA") + " -" + pietanze.get(0).Scontistica + "% " + Utility.mem().getLbl("FINOALLE").replace("[ORA]", pietanze.get(0).ScontisticaOraFine));

                    if (Utility.mem().ma.getResources().getString(R.string.kioskType) != null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")) {
                        txt.setVisibility(View.INVISIBLE);
                    } else {
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Without a discount, the strip returns to the tab-bar colour and shows the
                    // service date and time.
                    TextView txt = (TextView) findViewById(R.id.txtInfoOrario);
                    txt.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
                    txt.setText(Utility.mem().dataoraservizio);
                    if (Utility.mem().ma.getResources().getString(R.string.kioskType) != null && Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON")) {
                        txt.setVisibility(View.INVISIBLE);
                    } else {
                        txt.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            Log.i("GINGU","ERROR QUI ORDERACT:"+e.getMessage());
        }
    }

    /**
     * When a product list was opened from the section grid, back returns to the section grid
     * instead of closing. The products stay in pietanze until another section is tapped.
     */
    @Override
    public void onBackPressed() {
        if (CityGram.getModulo("VISTASEZIONI") && !isSectionView && navType.equals("") &&
                (Utility.mem().ma.getResources().getString(R.string.kioskType)==null ||
                        Utility.mem().ma.getResources().getString(R.string.kioskType).equals(""))) {
            ((TextView) findViewById(R.id.txtInfoOrario)).setVisibility(View.INVISIBLE);
            isSectionView = true;
            riempiLista();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Appends each parsed section to sezioni. Entries that fail to parse are skipped, so later
     * sections move up one index. loadTipiAlimenti clears the list before the request.
     */
    private void fillTipiAlimenti(String result) {
        try {
            Log.i("GINGU", "FILLO TIPI");
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Sezione sezione = new Sezione();
                    Log.i("GINGU", "SCONTISTICA PRESA:"+sezione.scontistica);
                    sezione.loadData(jsonArray, i);
                    sezioni.add(sezione);
                } catch (Exception e) {
                    Log.i("BORGHI", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }
        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());
        }
    }



    /**
     * Shows the chosen delivery time, or the as-soon-as-possible label when no time slot is set on
     * the order.
     */
    private void costruisciOrario() {
        TextView txt = (TextView)findViewById(R.id.txtConsegna);
        Log.i("GINGU","SONO QUI ORARIO");
        if (Utility.mem().ordine.orario!=null) {
            txt.setText("Consegna "+Utility.mem().ordine.orario.value);
        } else {
            Log.i("GINGU", "SONO QUI");
            txt.setText(Utility.mem().getLbl("CONSEGNAAPPENAPOSSIBILE"));
        }
    }

    /**
     * Redraws the cart bar from the shared order: label, item count and total. It hides the bar
     * when the order is empty, applies or removes the automatic time-slot coupon, and on
     * cross-selling screens turns the bar into a continue button.
     */
    private void costruisciCart() {

        View view = findViewById(R.id.viewCart);
        TextView quant = (TextView)findViewById(R.id.txtQuantCart);
        TextView vedi = (TextView)findViewById(R.id.txtVediCarrello);
        Custom cs = new Custom();
        // The standard cart label is used for no menu type, APP or DRIVETAKEAWAY, or when the LIDO
        // or BUSINESS module is on. Any other menu type gets the VEDIAPPUNTI label.
        if (Utility.mem().currentTipoMenu.equals("") || Utility.mem().currentTipoMenu.equals("APP") || Utility.mem().currentTipoMenu.equals("DRIVETAKEAWAY") || CityGram.getModulo("LIDO") || CityGram.getModulo("BUSINESS")) {
            vedi.setText(cs.getCustomFont(Utility.mem().getLbl("VEDICARRELLO"), true));
        }
        else {
            vedi.setText(cs.getCustomFont(Utility.mem().getLbl("VEDIAPPUNTI"), true));
        }
        TextView totale = (TextView)findViewById(R.id.txtPrice);
        if (Utility.mem().ordine!=null && Utility.mem().ordine.pietanze.size()==0) {
            view.setVisibility(View.INVISIBLE);
            quant.setVisibility(View.INVISIBLE);
            vedi.setVisibility(View.INVISIBLE);
            totale.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            quant.setVisibility(View.VISIBLE);
            vedi.setVisibility(View.VISIBLE);
            totale.setVisibility(View.VISIBLE);
            quant.setText(cs.getCustomFont(Utility.mem().ordine.calcolaQuantita()+"", true));
            totale.setText(cs.getCustomFont(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true, false)), true));
        }

        // A time slot with a discount type requests its coupon as automatic, unless a coupon the
        // user entered is already set. The price shown here is updated later, when fillCoupon gets
        // the reply.
        if (Utility.mem().ordine.orario!=null && !Utility.mem().ordine.orario.typeSconto.equals("") && (Utility.mem().ordine.coupon==null || Utility.mem().ordine.coupon.isAuto)) {
            tryToApplyCoupon(Utility.mem().ordine.orario.couponSconto, true);
        } else if (Utility.mem().ordine.coupon!=null && Utility.mem().ordine.coupon.isAuto){
            Utility.mem().ordine.coupon = null;
            totale.setText(cs.getCustomFont(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true, false)), true));
        }
        if (navType.equals("CROSSSELLING")) {
            view.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorTabBar), PorterDuff.Mode.MULTIPLY);
            ((TextView)findViewById(R.id.txtVediCarrello)).setText(Utility.mem().getLbl("VAIAVANTI"));
            ((TextView)findViewById(R.id.txtPrice)).setText("\uD83D\uDC49");
            // Width 0 removes the count and price columns, so the continue text takes the whole
            // bar.
            quant.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = quant.getLayoutParams();
            params.width = 0;
            quant.setLayoutParams(params);
            params = totale.getLayoutParams();
            params.width = 0;
            totale.setLayoutParams(params);
            ((TextView)findViewById(R.id.txtInfoOrario)).setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Posts the coupon code and the user's token (empty when logged out) to getCoupon, then hands
     * the reply to fillCoupon with isAuto recording whether it came from the time slot.
     */
    private void tryToApplyCoupon(String codiceConvenzione, final Boolean isAuto) {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String token = "";
        if (Utility.mem().getUserLogged(this)!=null)
            token = Utility.mem().getUserLogged(this).token;

        RequestParams params = new RequestParams();
        params.add("Codice",codiceConvenzione);
        params.add("token",token);

        Log.i("Codice",codiceConvenzione);

        Log.i("url",Utility.mem().urlService+"?action=getCoupon&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang);

        client.post(Utility.mem().urlService+"?action=getCoupon&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("COUPON", responseString);
                fillCoupon(responseString, isAuto);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU", "ERROR");
            }
        });
    }

    /**
     * A reply that is a JSON object with an error key is ignored. Otherwise each coupon in the
     * array whose minimum order value the current total reaches is set on the order, and the shown
     * price is recomputed; a later qualifying coupon replaces an earlier one.
     */
    private void fillCoupon(String result, Boolean isAuto) {
        try {
            String error = "";
            try {
                // A JSON array reply fails this object parse, and an object without an error key
                // makes getString throw. Both paths reach the catch and go on to the array parse
                // below.
                JSONObject jsonObject = new JSONObject(result);
                error = jsonObject.getString("error");
                if (error!=null) {
                    Log.i("GINGU", "E' un errore");
                    return;
                }
            } catch (Exception e) {
                Log.i("GINGU", "Non è un errore");
            }


            Log.i("GINGU","QUI COUNPON1");
            JSONArray jsonArray = new JSONArray(result);
            Log.i("GINGU","QUI COUNPON2");
            for (int i = 0; i < jsonArray.length(); i++) {
                Log.i("GINGU","QUI COUNPON3");
                try {
                    CouponItem coupon = new CouponItem();
                    coupon.isAuto = isAuto;
                    coupon.loadData(jsonArray, i);
                    Log.i("GINGU","QUI COUNPON4");
                    // A coupon is refused below its minimum: with minValue 20 and a total of 15
                    // the method returns and leaves the order's coupon unchanged.
                    if (coupon.minValue > Utility.mem().ordine.calcolaPrice(true, false)) {
                        return;
                    }
                    Log.i("GINGU","QUI COUNPON5");
                    Utility.mem().ordine.coupon = coupon;
                    ((TextView)findViewById(R.id.txtPrice)).setText(new Custom().getCustomFont(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true, false)), true));
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }
            return;
        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());
        }
    }

    /**
     * Moves one step along the cross-selling chain. From position -1 it opens a new screen for
     * section 0; from the last position it opens the cart, passing the same extras so the cart
     * knows the chain. With 3 sections, position 2 leads to nextPos 3 and so to the cart.
     */
    private void showCrosselling() {
        Integer nextPos = crtNavTypePos+1;
        if (nextPos < arrSezioniCrosselling.size()) {
            Intent intent = new Intent(getApplicationContext(), OrderActivity.class);
            intent.putExtra("navType", "CROSSSELLING");
            intent.putExtra("crtNavTypePos", nextPos);
            intent.putParcelableArrayListExtra("arrSezioniCrosselling", arrSezioniCrosselling);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), CartActivity.class);
            intent.putExtra("navType", "CROSSSELLING");
            intent.putExtra("crtNavTypePos", nextPos);
            intent.putParcelableArrayListExtra("arrSezioniCrosselling", arrSezioniCrosselling);
            startActivity(intent);
        }
    }

    /**
     * Sets up the widgets that do not depend on loaded data: section bar height, the hidden
     * custom-item button, segmented control, cart bar, change-time and search buttons, the
     * aggregator cover, and the info button. It then draws the cart bar and applies the colours.
     */
    private void initView() {
        if (CityGram.getModulo("VISTASEZIONI") && isSectionView && navType.equals("") &&
                (Utility.mem().ma.getResources().getString(R.string.kioskType)==null ||
                        Utility.mem().ma.getResources().getString(R.string.kioskType).equals(""))) {
            Log.i("GINGU","MOSTROSEZIONE");
            // In section view the section buttons would repeat the grid, so the horizontal bar is
            // collapsed to height 0.
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
            ViewGroup.LayoutParams params = horizontalScrollView.getLayoutParams();
            params.height = 0;
            horizontalScrollView.setLayoutParams(params);
        }

        Button bttpersonalizza = (Button) findViewById(R.id.bttCreaPersonalizzata);
        // The custom-item button is always collapsed to height 0 on this screen.
        ViewGroup.LayoutParams params = bttpersonalizza.getLayoutParams();
        params.height = 0;
        bttpersonalizza.setLayoutParams(params);

            SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmented2);
            segmentedGroup.setTintColor(getResources().getColor(R.color.colorPrimaryDark));

            segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing the segment resets the scroll to the top and redraws the grid.
                lastPositionScroll = 0;
                riempiLista();
            }
        });

        View view = findViewById(R.id.viewCart);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("GINGU","SONO IN CHECK CROSSSSS");
                // The cart bar enters the cross-selling chain only with the CROSSSELLING module
                // on, a non-empty section list and a menu other than DRIVETAKEAWAY. Otherwise it
                // opens the cart directly.
                if (CityGram.getModulo("CROSSSELLING") &&
                        arrSezioniCrosselling != null &&
                        arrSezioniCrosselling.size() > 0 && !Utility.mem().currentTipoMenu.equals("DRIVETAKEAWAY")) { // Crosselling
                    Log.i("GINGU","SONO IN CHECK CROSSSSS 2");
                    showCrosselling();
                } else {
                    Intent intent = new Intent(getApplicationContext(), com.lanbevo.citypizza.CityPizza.Carrello.CartActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The colour filter multiplies the cart colour into the existing background drawable,
        // keeping its shape and corners.
        view.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
        ((TextView) findViewById(R.id.txtQuantCart)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
        ((TextView) findViewById(R.id.txtQuantCart)).setTextColor(Color.parseColor(Utility.mem().ColorTxtCart));
        ((TextView) findViewById(R.id.txtPrice)).setTextColor(Color.parseColor(Utility.mem().ColorTxtCart));
        ((Button)findViewById(R.id.bttCambiaOra)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OrarioActivity.class);
                startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.txtVediCarrello)).setText(Utility.mem().getLbl("VEDICARRELLO"));
        // Draws the cart bar before customizzami so it appears with the order's current count and
        // total as soon as the layout is set up.
        costruisciCart();
        customizzami();

        ImageButton icon = (ImageButton)findViewById(R.id.imgSearch);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CercaPietanzaActivity.class);
                startActivity(intent);
            }
        });

        // In aggregator builds the cover card shows the shared logo, and the change-time and
        // search buttons are hidden.
        if (getResources().getString(R.string.isAggregatore)!=null &&
                getResources().getString(R.string.isAggregatore).equals("1")) {
            findViewById(R.id.cardView).setVisibility(View.VISIBLE);
            findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
            findViewById(R.id.imgSearch).setVisibility(View.INVISIBLE);
            ImageView img = (ImageView)findViewById(R.id.imgCoverSez);
            Picasso.get().load(Utility.mem().baseURLimage+Utility.mem().logoUrl).into(img);
        }

        // With the INFOMENU module on, the floating info button is shown in the button colour and
        // opens the info dialog.
        if (CityGram.getModulo("INFOMENU")) {
            FloatingActionButton fab = findViewById(R.id.floatingActionButtonInfo);
            fab.setBackgroundColor(Color.parseColor(Utility.mem().ColorBgBtn));
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(Utility.mem().ColorBgBtn)));
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInfoMessage();
                }
            });
        }

    }

    /**
     * Shows the info dialog built from the TITLEINFOMSG and DESCRINFOMSG labels. The action button
     * is added only when the BTTINFOACTION1 label is neither empty nor equal to its own key.
     */
    private void showInfoMessage() {
        Custom cs = new Custom();
        if (Utility.mem().getLbl("BTTINFOACTION1").equals("") || Utility.mem().getLbl("BTTINFOACTION1").equals("BTTINFOACTION1")) {
            new MaterialStyledDialog.Builder(OrderActivity.this)
                    .setDescription(cs.getCustomFont(Utility.mem().getLbl("DESCRINFOMSG"), false))
                    .setTitle(cs.getCustomFont(Utility.mem().getLbl("TITLEINFOMSG"), true))
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(true)
                    .setHeaderColor(R.color.darkGray)
                    .withDarkerOverlay(true)
                    .setNegativeText(Utility.mem().getLbl("CHIUDI"))
                    .show();
        } else {
            new MaterialStyledDialog.Builder(OrderActivity.this)
                    .setDescription(cs.getCustomFont(Utility.mem().getLbl("DESCRINFOMSG"), false))
                    .setTitle(cs.getCustomFont(Utility.mem().getLbl("TITLEINFOMSG"), true))
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(true)
                    .setHeaderColor(R.color.darkGray)
                    .withDarkerOverlay(true)
                    .setNegativeText(Utility.mem().getLbl("CHIUDI"))
                    .setPositiveText(Utility.mem().getLbl("BTTINFOACTION1"))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // opens the info document through the embedded Google Drive viewer
                            Intent intentInfo = new Intent(Utility.mem().ma, UrlExternalActivity.class);
                            // The document address comes from the BTTINFOACTIONURL label and is
                            // appended to the viewer address as it is.
                            intentInfo.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Utility.mem().getLbl("BTTINFOACTIONURL"));
                            startActivity(intentInfo);
                        }
                    })
                    .show();
        }
    }


}
