/*
 * Drives the app's home screen in two modes chosen by string resources: a single-location home
 * with an order button and an animated pizza image, or, when isAggregatore is "1", a marketplace
 * list of locations fetched from the service. Almost all state is shared through Utility.mem():
 * this activity stores itself there, reads colours, labels, URLs and the current location from it,
 * and writes back the chosen order type, menu type and a fresh Ordine before opening OrderActivity
 * or PrenotaTavolo. Ordering always runs as a chain of asynchronous POSTs: checkTipiDiServizio
 * reads payment types, mostraAltriMenu reads menu types, and showDialogSceltaServizio builds the
 * choice dialog whose buttons call apriMenuDigitale. startApp wires the bottom navigation, badges
 * and kiosk visibility, and later tab switches go through cambiaFragment, which clicks a tab item
 * programmatically. In aggregator mode a tapped location is loaded through avviaLocale, which then
 * enters the same ordering chain.
 */
package com.lanbevo.citypizza.CityPizza;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Aggregatore.Lista.FilterAggActivity;
import com.lanbevo.citypizza.CityPizza.Aggregatore.Lista.HomeAggAdapter;
import com.lanbevo.citypizza.CityPizza.Aggregatore.MyAddressActivity;
import com.lanbevo.citypizza.CityPizza.Aggregatore.WelcomeAggFullscreenActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.FilterItem;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Popup;
import com.lanbevo.citypizza.CityPizza.Model.TipoMenu;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.PrenotaTavolo.PrenotaTavolo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home activity; the bottom navigation bar (R.id.nav_view) is the hub that the badges, kiosk rules
 * and tab switching all work on.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Collects the frames that frameTarget loads one by one; each frame lasts 120 ms, and the
     * drawable is only started once a load fails, which ends the chain.
     */
    AnimationDrawable animation = new AnimationDrawable();
    /**
     * Index of the next frame file to request, starting at 1; only the first frame attaches the
     * animation to imgPizza, so later frames land in the same drawable.
     */
    int idx = 1;
    /**
     * Image on the home screen that is either rotated or given the frame animation; it is looked
     * up again with findViewById before each use.
     */
    ImageView imgPizza;
    /**
     * Stays null until the first successful notification count, then keeps the inflated badge so
     * later counts reuse it instead of inflating a new one on the same tab.
     */
    private View badgeMessaggi = null;
    /**
     * Badge inflated by startApp onto the fifth tab item; checkServizio reads it, so startApp has
     * to run first.
     */
    private View badgeStories;
    /**
     * Extension remembered by goLoad so that frameTarget asks for the next frame with the same
     * extension ("png" or "jpg").
     */
    private String typeExt = "png";

    /**
     * Value sent as orderBy to the marketplace service; while it is still the initial empty
     * literal, loadListaAggregatore replaces it with Custom's default.
     */
    public String typeOrder = "";
    /**
     * Marketplace filter tags; their ids are joined with commas into IDSTag, and onResume shows
     * their count on the filter badge.
     */
    public List<FilterItem> filtriAgg = new ArrayList<FilterItem>();
    /**
     * Single Custom instance kept for initCustomViewHome, so the home customisation always goes
     * through the same object.
     */
    public Custom cHome = new Custom();
    /**
     * Progress dialog opened by checkTipiDiServizio and hidden only on the success path of
     * mostraAltriMenu, after the menu types are parsed.
     */
    public ProgressDialog dialogGeneral;
    /**
     * Language dialog, kept in a field so the per-language button listeners can dismiss it.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the AXON kiosk check comes
        // first.
        super.onCreate(savedInstanceState);
        // An AXON kiosk build drops the title bar and runs fullscreen.
        if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")){
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // The bar starts hidden; startApp or checkServizio make it visible, except on AXON kiosks
        // where it stays hidden.
        navView.setVisibility(View.INVISIBLE);
        Log.i("GINGU AGG",getResources().getString(R.string.isAggregatore));
        // In aggregator mode the home container is hidden until operazioniAggregatore shows the
        // list, and the idLocation resource becomes the marketplace id that loadListaAggregatore
        // sends as IDMarketplace.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")) {
            ConstraintLayout ctHome = (ConstraintLayout) findViewById(R.id.container);
            ctHome.setVisibility(View.INVISIBLE);
            Utility.mem().aggregatore = getResources().getString(R.string.idLocation);
        }

        // Sets a default font for every inflated view; it only works together with the
        // ViewPumpContextWrapper applied in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Stores this activity in Utility.mem().ma; apriMenuDigitale and the connectivity checks
        // in this class reach the activity through it.
        Utility.mem().ma=this;
        // The action bar stays hidden in the normal home; nascondiElementiApp shows it again for
        // the aggregator list.
        getSupportActionBar().hide();
        FirebaseApp.initializeApp(this);
        // Passes the launch intent through the same path as later intents.
        onNewIntent(getIntent());
        // Computes a SHA digest of each signing certificate of the named package and logs it
        // Base64-encoded; a missing package or algorithm is ignored and startup goes on.
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.lanbevo.citypizza.CityPizza.tatta", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:",
                        Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {}
    }

    /**
     * Fetches the popups for the current location and schedules each one that has a delay, to
     * appear later as a styled dialog.
     */
    public void loadPopups() {
        Log.i("GINGU","POPUP 0 --> " + Utility.mem().location);
        // Without a location id nothing is requested.
        if(!Utility.mem().location.equals("")) {
            // Shows the no-connection message, but the request below is still sent.
            if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
            // Client listening on ports 80 and 443; every query parameter goes in the URL and the
            // POST body is empty.
            AsyncHttpClient client = new AsyncHttpClient(80, 443);
            RequestParams params = new RequestParams();

            client.post(Utility.mem().urlService + "?action=getPopups&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final String res) {
                    Log.i("GINGU", "RESULT POPUP:" + res + Utility.mem().urlService);
                    try {
                        JSONArray jsonArray = new JSONArray(res);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                Popup pop = new Popup();
                                pop.loadData(jsonArray, i);

                                // Only popups with a positive delay and an empty posizione are
                                // scheduled; every other entry is parsed and dropped.
                                if (pop.secondi > 0 && pop.posizione.equals("")) {
                                    // Interval and total are the same, so onTick runs at most once
                                    // and onFinish opens the popup after the delay, e.g. secondi 5
                                    // gives 5000 ms.
                                    new CountDownTimer(pop.secondi * 1000, pop.secondi * 1000) {
                                        public void onTick(long millisUntilFinished) {
                                            Log.i("GINGU", "POPUP CALLED");
                                        }
                                        public void onFinish() {
                                            Log.i("GINGU", "POPUP CALLED FINISH");
                                            // Only popups that carry an image are shown.
                                            if (!pop.img.equals("")) {
                                                Custom cst = new Custom();
                                                ImageView iv = new ImageView(Utility.mem().crt);

                                                if (!pop.img.equals("")) {
                                                    // The image is loaded into an off-screen ImageView
                                                    // and its drawable becomes the dialog header; the
                                                    // dialog is built only after the load succeeds, and
                                                    // a failed load shows nothing.
                                                    Picasso.get().load(Utility.mem().baseURLimage + pop.img).into(iv, new com.squareup.picasso.Callback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            new MaterialStyledDialog.Builder(Utility.mem().crt)
                                                                    .setTitle(cst.getCustomFont(pop.titolo, true))
                                                                    .setDescription(cst.getCustomFont(pop.descrizione, false))
                                                                    .setCancelable(true)
                                                                    .setHeaderScaleType(ImageView.ScaleType.CENTER_CROP)
                                                                    .setHeaderDrawable(iv.getDrawable())
                                                                    .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("CHIUDI"), true))
                                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                        @Override
                                                                        public void onClick(MaterialDialog dialog, DialogAction which) {

                                                                                }
                                                                            }

                                                                    ).show();
                                                        }

                                                        @Override
                                                        public void onError(Exception e) {

                                                        }
                                                    });

                                                } else {
                                                    new MaterialStyledDialog.Builder(Utility.mem().crt)
                                                            .setTitle(cst.getCustomFont(pop.titolo, true))
                                                            .setDescription(cst.getCustomFont(pop.descrizione, false))
                                                            .setCancelable(true)
                                                            .setStyle(Style.HEADER_WITH_TITLE)
                                                            .setHeaderScaleType(ImageView.ScaleType.CENTER_CROP)
                                                            .setHeaderColorInt(Color.parseColor(Utility.mem().ColorBgBtn))
                                                            .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("CHIUDI"), true))
                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                @Override
                                                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                                                    }
                                                                }

                                                            ).show();

                                                }

                                            }
                                        }
                                    }.start();
                                }


                            } catch (Exception ue) {
                                // A bad entry is logged and skipped, so the other popups in the
                                // array are still scheduled.
                                Log.i("CITYPIZZA", "Error parse data" + ue.getMessage() + "  " + ue.getStackTrace());
                            }
                        }
                    } catch (Exception eee) {
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Log.i("GINGU", "ERROR");
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets Utility.mem().crt to this activity each time it comes to the front; the popup
        // dialogs are built on crt.
        Utility.mem().crt = this;

        // Clearing idLocationAgg allows the stories badge again, since checkServizio skips it
        // while an aggregated location is set.
        Utility.mem().idLocationAgg="";
        Log.i("GINGU","SVUOTO IDLOCATION");
        Utility.mem().riavvolgi = false;
        Log.i("GINGU AGG",getResources().getString(R.string.isAggregatore));
        Log.i("GINGU","SONO IN RESUME");
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // In aggregator mode with a known address, the list is reloaded on each resume, which
        // picks up filters changed in FilterAggActivity.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")) {
            if(!Utility.mem().myAddress.equals("")) {
                operazioniAggregatore();
                TextView txtFilter = (TextView) findViewById(R.id.badgeFilter);
                // The filter badge shows the count, e.g. three filters show "3", and it is hidden
                // when there are none.
                if (filtriAgg.size() == 0) {
                    txtFilter.setText("");
                    txtFilter.setVisibility(View.INVISIBLE);
                } else {
                    txtFilter.setText(filtriAgg.size() + "");
                    txtFilter.setVisibility(View.VISIBLE);
                }
            }
        }

        // Auto-login runs only on the account tab and only when both credentials are set; they are
        // cleared right after, so the next resume does not log in again.
        if(navView.getSelectedItemId()==R.id.navigation_account && !Utility.mem().autoLoginUser.equals("") && !Utility.mem().autoLoginPwd.equals("")) {
            Utility.checkLogin(this, Utility.mem().autoLoginUser, Utility.mem().autoLoginPwd, false, "","","","","","","");
            Utility.mem().autoLoginUser = "";
            Utility.mem().autoLoginPwd = "";
        }

        // In aggregator mode the flag stays set so that fillListaAgg consumes it and reopens the
        // stored location; otherwise it is cleared here, the home tab is selected and the service
        // choice reopens if the service is active.
        if(Utility.mem().vaiAllaHomeERiordina ) {
            if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")) {
                cambiaFragment(R.id.navigation_home);
            } else {
                Utility.mem().vaiAllaHomeERiordina = false;
                cambiaFragment(R.id.navigation_home);
                if(Utility.mem().servizioAttivo.equals("1"))checkTipiDiServizio();
            }
        }

        calcolaMessaggi();
    }
    /**
     * Updates the red badge on the third tab with the unread count returned for the logged user's
     * token.
     */
    public void calcolaMessaggi() {
        // Runs only for a logged user with a non-empty token.
        if(Utility.mem().getUserLogged(this) !=null && !Utility.mem().getUserLogged(this).token.equals("")) {
            // Unlike the other requests here, no connectivity means a silent return.
            if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
                return;
            }

            AsyncHttpClient client = new AsyncHttpClient(80, 443);
            RequestParams params = new RequestParams();
            params.add("token", Utility.mem().getUserLogged(this).token);

            client.post(Utility.mem().urlService + "?action=getNotificationCount&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    Log.i("GINGU", "RESULT getNOTIFICATIONCOUNT:" + res + Utility.mem().urlService);
                    try {
                        JSONArray jsonArray = new JSONArray(res);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                // Each element carries res and msg; only res "OK" is used, and msg
                                // then holds the count as text.
                                String esito = jsonArray.getJSONObject(i).getString("res");
                                String msg = jsonArray.getJSONObject(i).getString("msg");
                                if (esito.equals("OK")) {

                                    BottomNavigationView navView = findViewById(R.id.nav_view);
                                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);

                                    // Child 0 of the bar is its menu view, and child 2 of that is
                                    // the third tab.
                                    BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navView.getChildAt(0);
                                    BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(2);
                                    // The badge is inflated and attached to the tab item only
                                    // once, then reused.
                                    if (badgeMessaggi == null) {
                                        badgeMessaggi = LayoutInflater.from(MainActivity.this)
                                                .inflate(R.layout.notification_badge_red, itemView, false);
                                        itemView.addView(badgeMessaggi);
                                    }
                                    TextView notifTV = (TextView) badgeMessaggi.findViewById(R.id.txtNotifBadge);
                                    // A count of "0" hides the badge, and any other text is shown
                                    // as given.
                                    if (msg.equals("0")) {
                                        badgeMessaggi.setVisibility(View.INVISIBLE);
                                    } else {
                                        notifTV.setText(msg);
                                        badgeMessaggi.setVisibility(View.VISIBLE);
                                    }
                                }


                            } catch (Exception ue) {
                                // A malformed element is logged and the loop continues with the
                                // next one.
                                Log.i("GINGU","NOTIFICAITON 5");
                                Log.i("CITYPIZZA", "Error parse data" + ue.getMessage() + "  " + ue.getStackTrace());
                            }
                        }
                    } catch (JSONException eee) {
                        Log.i("GINGU","NOTIFICAITON 6");
                        Log.i("GINGU","ERRORE EX MESSGAGE:"+eee.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Log.i("GINGU","ERROR");
                }
            });
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        // Reads the extras without using them, then hands the intent to the superclass; onCreate
        // also sends the launch intent here.
        intent.getExtras();
        Log.i("MIRKO","ECCOLO NEW INTENT");
        super.onNewIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that the Calligraphy interceptor set in onCreate applies to
        // every inflation in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Builds the bottom navigation and home state once the shared configuration is loaded;
     * checkStories decides whether a missing STORIES module removes the fifth tab and whether the
     * stories badge is updated.
     */
    public void startApp(boolean checkStories) {
        Log.i("GINGU", "STARTO APP:"+Utility.mem().lang);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Colours come from Utility.mem() as hex strings; Color.parseColor throws if one is not a
        // valid colour.
        navView.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));

        // White tint for both the icons and the labels of every tab.
        ColorStateList colors = ContextCompat.getColorStateList(this,R.color.white);
        navView.setItemIconTintList(colors);
        navView.setItemTextColor(colors);
        Custom cHomeTabMenu = new Custom();
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navView.getChildAt(0);
        BottomNavigationItemView itemViewStories = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(4);
        try {
            // Inflates the stories badge into the fifth item; any exception, e.g. from a missing
            // item, is swallowed so startup goes on.
            badgeStories = LayoutInflater.from(this)
                    .inflate(R.layout.notification_badge, itemViewStories, false);
            itemViewStories.addView(badgeStories);
            if(checkStories){
                if(!CityGram.getModulo("STORIES")){
                    // Removing index 4 drops the stories tab, so later getChildAt(4) calls no
                    // longer find it.
                    bottomNavigationMenuView.removeViewAt(4);
                }
            }
        }catch(Exception eee) {}

        // Kiosk mode hides tabs 2 to 4 (indices 1 to 3); an AXON kiosk also hides the first tab.
        if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
            bottomNavigationMenuView.getChildAt(1).setVisibility(View.INVISIBLE);
            bottomNavigationMenuView.getChildAt(2).setVisibility(View.INVISIBLE);
            bottomNavigationMenuView.getChildAt(3).setVisibility(View.INVISIBLE);
            if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                bottomNavigationMenuView.getChildAt(0).setVisibility(View.INVISIBLE);
            }
        }

        // These four destinations count as top level, so the action bar shows no up arrow for
        // them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_ordini, R.id.navigation_account, R.id.navigation_stories)
                .build();
        final NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // Replaces the listener set by setupWithNavController: it navigates directly and, on every
        // selection, reapplies the tab typeface and the per-item icons.
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(MenuItem item){
                navController.navigate(item.getItemId());
                if(item.getItemId()==R.id.navigation_home) {
                    Log.i("GINGU LOC", Utility.mem().locationName);
                }

                cHomeTabMenu.setNavigationTypeface(navView);

                for(int i = 0; i < bottomNavigationMenuView.getChildCount(); i++){
                    View v = bottomNavigationMenuView.getChildAt(i);
                    BottomNavigationItemView itemView = (BottomNavigationItemView) v;
                    cHomeTabMenu.setIconMenu(v.getId(), itemView);
                }

                return true;
            }
        });
        // initAllView fills the home only if the home tab is selected, and checkServizio then sets
        // the button state and badges from the shared data.
        initAllView();
        checkServizio(checkStories);

        // In aggregator mode with no saved address the welcome screen opens first; with an address
        // the saved address and its position become current and the location list is loaded at once.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")) {
            String ll = Utility.mem().getAddressUtente(this);
            if (ll == null || ll.equals("")) {
                Intent intent = new Intent(this, WelcomeAggFullscreenActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                MyAddressActivity.salvaIndirizzo(this, ll);
                operazioniAggregatore();
            }
        }

        // The typeface and icons are applied once here as well, because the listener above only
        // runs on a tab selection.
        cHomeTabMenu.setNavigationTypeface(navView);

        for(int i = 0; i < bottomNavigationMenuView.getChildCount(); i++){
            View v = bottomNavigationMenuView.getChildAt(i);
            BottomNavigationItemView itemView = (BottomNavigationItemView) v;
            cHomeTabMenu.setIconMenu(v.getId(), itemView);
        }
        // AXON kiosks open the stories tab and keep the bar hidden; every other build shows it.
        if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
            cambiaFragment(R.id.navigation_stories);
            bottomNavigationMenuView.getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
            navView.setVisibility(View.VISIBLE);
        }

        ImageView imgLang = (ImageView) findViewById(R.id.imgLanguage);
        // The language image may not be in the layout, so the listener is attached only when the
        // view exists.
        if(imgLang!=null) {
            imgLang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectLingua();
                }
            });
        }
    }
    /**
     * Shows a non-cancelable dialog with one button per language in Utility.mem().lingue; picking
     * one switches the language, reloads labels and updates the flag image.
     */
    private void showSelectLingua() {

        Custom c = new Custom();
        c.getLocationGrouped();
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(24, 0, 24, 0);
        ll.setLayoutParams(p);
        // Orientation 1 is LinearLayout.VERTICAL, so the buttons stack.
        ll.setOrientation(1);
        for(int i = 0; i < Utility.mem().lingue.size();i++){
            Button btt = new Button(this);
            btt.setText(Utility.mem().lingue.get(i).nome);
            btt.setAllCaps(false);
            btt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            // MULTIPLY tints the default button background with the button colour.
            btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            // A final copy of the loop index lets each listener pick its own language.
            final int idx = i;
            btt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches the shared language code, then reloads the labels with
                    // loadLabels(false).
                    Utility.mem().lang = Utility.mem().lingue.get(idx).sigla;
                    CityGram cc = new CityGram();
                    cc.loadLabels(false);
                    ImageView img = (ImageView) findViewById(R.id.imgLanguage);
                    // Only the sigla "ITA" gets the Italian flag; every other language shows the
                    // English image.
                    if (Utility.mem().lingue.get(idx).sigla.equals("ITA")) {
                        img.setImageResource(R.drawable.ita);
                    } else {
                        img.setImageResource(R.drawable.eng);
                    }
                    dialog.dismiss();
                }
            });
            ll.addView(btt);
        }
        int resColor = Color.parseColor(Utility.mem().ColorBgBtn);
        // With setCancelable(false) the dialog closes only through a language button or CHIUDI.
        dialog = new MaterialStyledDialog.Builder(this)
                .setTitle(c.getCustomFont(Utility.mem().getLbl("TITLESELECTLINGUA"), true))
                .setDescription(  c.getCustomFont(Utility.mem().getLbl("BODYSELECTLINGUA"), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(resColor)
                .setCancelable(false)
                .setCustomView(ll,20,10,20,10)
                .setNegativeText( c.getCustomFont(Utility.mem().getLbl("CHIUDI"), true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * Switches tabs by clicking the tab item, so the custom listener in startApp runs just as for
     * a user tap.
     */
    public void cambiaFragment(int idFragment) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // The id must be an item still present in the bar, because the view is used without a null
        // check.
        View counterMenuView = navView.findViewById(idFragment);
        counterMenuView.performClick();
    }
    /**
     * Fills the home views (logo, address, status bar colour, text colours) only while the home
     * tab is selected, and in aggregator mode with an address also loads the list.
     */
    public void initAllView() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        if(navView.getSelectedItemId()==R.id.navigation_home) {
            ImageView logoImageView = (ImageView) findViewById(R.id.imgLogo);
            Log.i("GINGU", "IMG:"+Utility.mem().baseURLimage+Utility.mem().logoUrl);
            // The logo URL is the image base URL followed by the location's logo path.
            Picasso.get().load(Utility.mem().baseURLimage+Utility.mem().logoUrl).into(logoImageView);
            TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
            txtAddress.setText(Utility.mem().locationAddress);
            TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
            // The info line is cleared here; checkServizio fills it later.
            txtInfo.setText("");


            // Status bar colouring needs API 21 (Lollipop) or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
            }
            customizzami();
            if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")) {
                if(!Utility.mem().myAddress.equals("")) {
                    operazioniAggregatore();
                }
            }
        }
    }
    /**
     * Applies the configured text colour to the address and info lines.
     */
    private void customizzami() {
        TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtAddress.setTextColor(Color.parseColor(Utility.mem().ColorText));
        TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtInfo.setTextColor(Color.parseColor(Utility.mem().ColorText));
    }

    /**
     * Sets the order button, the info text and the animation from servizioAttivo, updates the
     * stories badge when the flag argument is true, and reinitialises the home customisation.
     */
    public void checkServizio(Boolean checkStories) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        int normalGray=getResources().getColor(R.color.normalGray);
        int colorCustom= Color.parseColor(Utility.mem().ColorTabBar);

        TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
        ImageView imgPizza = (ImageView) findViewById(R.id.imgPizza);
        final Button bttMenuDigitale = (Button) findViewById(R.id.bttStartPizza);
        // The listener is set again on every call and starts the service-choice flow only while
        // servizioAttivo is "1".
        bttMenuDigitale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utility.mem().servizioAttivo.equals("1")) {
                    checkTipiDiServizio();
                }
            }
        });
        // Active service: image fully opaque, button tinted with the cart colour and the animation
        // started; inactive: image at 0.2 alpha and the button tinted as disabled.
        if(Utility.mem().servizioAttivo.equals("1")){
            imgPizza.setAlpha(1.0f);
            bttMenuDigitale.setBackground(getResources().getDrawable(R.drawable.layout_bg_selected));
            bttMenuDigitale.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
            bttMenuDigitale.setTextColor(Color.parseColor("#FFFFFF"));
            bttMenuDigitale.setText(" "+Utility.mem().getLbl("ORDINAPIZZAORA")+" ");
            txtInfo.setText(Utility.mem().getLbl("TESTOINFOHOME"));
            startPizzaCheRuota();
        } else {
            imgPizza.setAlpha(0.2f);
            bttMenuDigitale.setBackground(getResources().getDrawable(R.drawable.layout_bg_light));
            bttMenuDigitale.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorDisabledBtn), PorterDuff.Mode.MULTIPLY);
            bttMenuDigitale.setTextColor(Color.parseColor("#FFFFFF"));
            bttMenuDigitale.setText(" "+Utility.mem().getLbl("SERVIZIONONATTIVO")+" ");
            txtInfo.setText(Utility.mem().getLbl("TESTOINFOHOMENONATTIVO"));
        }
        Log.i("GINGU","AGGHIA:"+checkStories);
        // The stories badge is updated only when asked for and no aggregated location is set;
        // badgeStories must have been inflated by startApp.
        if(checkStories && Utility.mem().idLocationAgg.equals("")) {
            Log.i("GINGU","AGGHIA MODULO:"+CityGram.getModulo("STORIES"));
            if (CityGram.getModulo("STORIES") && Utility.mem().TotStories > 0) {
                Log.i("GINGU","VISIB");
                badgeStories.setVisibility(View.VISIBLE);

                TextView notifTV = (TextView) badgeStories.findViewById(R.id.txtNotifBadge);
                String n = "" + Utility.mem().TotStories;
                // The count is capped for display: 7 shows "7", 12 shows "9+".
                if (Utility.mem().TotStories > 9)
                    n = "9+";
                notifTV.setText(n);
            } else {
                Log.i("GINGU","INVISIBILE");
                badgeStories.setVisibility(View.INVISIBLE);
            }
        }

        // Home customisation is reapplied only while the home tab is selected.
        if(navView.getSelectedItemId()==R.id.navigation_home) {
            Log.i("GINGU","INIZIO ANIM CHIAMO ANCORA");
            cHome.initCustomViewHome();
        }


        // Same kiosk rule as in startApp: AXON opens stories, every other build shows the bar.
        if(getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
            cambiaFragment(R.id.navigation_stories);
        } else {
            navView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First step of the ordering chain: fetches the payment types, works out whether delivery and
     * take-away can be used, and passes both flags to mostraAltriMenu.
     */
    public void checkTipiDiServizio() {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        // The progress dialog stays open across both requests and is hidden once the menu types
        // are parsed, or when either request fails.
        dialogGeneral = Utility.createProgressDialog(this);

        AsyncHttpClient client = new AsyncHttpClient(80, 443);
        RequestParams params = new RequestParams();
        params.add("version", String.valueOf(BuildConfig.VERSION_CODE));
        // Random value from 0 to 8999999, sent with each request.
        params.add("ts", (new Random().nextInt(9000000))+"");
        client.post(Utility.mem().urlService + "?action=getAllTipiPagamento&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU", res);
                try {
                    JSONArray jsonArray = new JSONArray(res);
                    Boolean abilitaDelivery = false;
                    Boolean abilitaTakeAway = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            TipoPagamento tp = new TipoPagamento();
                            tp.loadData(jsonArray, i);
                            // An enabled type with Delivery "1" enables delivery, with Delivery
                            // "0" enables take-away, and other values are ignored; e.g. entries
                            // (1,1) and (1,0) enable both.
                            if(tp.abilitato.equals("1") && tp.Delivery.equals("1")) {
                                abilitaDelivery = true;
                            } else if(tp.abilitato.equals("1") && tp.Delivery.equals("0")) {
                                abilitaTakeAway = true;
                            }

                        }catch (Exception ue){
                            Log.i("CITYPIZZA", "Error parse data" + ue.getMessage() + "  " + ue.getStackTrace());
                        }
                    }

                    // Called even if every entry failed to parse, in which case both flags are
                    // false.
                    mostraAltriMenu(abilitaDelivery, abilitaTakeAway);

                } catch (Exception ex) {
                    Log.i("ERRORE JsonARRAY", ex.getMessage());
                    dialogGeneral.hide();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                dialogGeneral.hide();
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", MainActivity.this);
            }
        });
    }
    /**
     * Second step: fetches the menu types, records which special menus exist, preselects the
     * shared order and menu type, then shows the choice dialog.
     */
    private void mostraAltriMenu(Boolean abilitaDelivery, Boolean abilitaTakeAway) {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(80, 443);
        RequestParams params = new RequestParams();

        client.post(Utility.mem().urlService + "?action=getTipiMenu&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU TIPI", res);
                try {
                    JSONArray jsonArray = new JSONArray(res);
                    String descrContactless = "";
                    String tipoContactless = "";
                    String descrConvenzione = "";
                    String tipoConvenzione = "";
                    Boolean abilitaContactless = false;
                    Boolean abilitaBusiness = false;
                    Boolean abilitoConvenzione = false;
                    Boolean abilitaWebApp = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            TipoMenu tm = new TipoMenu();
                            tm.loadData(jsonArray, i);
                            // CONTACTLESS and BUSINESS write to the same descr/tipo pair, so when
                            // both appear the later entry in the array decides what the single
                            // menu button shows.
                            if (tm.codice.equals("CONTACTLESS")) {
                                abilitaContactless = true;
                                descrContactless = tm.descrizione;
                                tipoContactless = tm.codice;
                            } else if (tm.codice.equals("CONVENZIONE")) {
                                abilitoConvenzione = true;
                                descrConvenzione = tm.descrizione;
                                tipoConvenzione = tm.codice;
                            } else if (tm.codice.equals("BUSINESS")) {
                                abilitaBusiness = true;
                                descrContactless = tm.descrizione;
                                tipoContactless = tm.codice;
                            } else if (tm.codice.equals("APP")) {
                                abilitaWebApp = true;
                            }
                        } catch (Exception ue) {
                            Log.i("CITYPIZZA", "Error parse data" + ue.getMessage() + "  " + ue.getStackTrace());
                        }
                    }
                    Boolean delivery = abilitaDelivery;
                    Boolean takeAway = abilitaTakeAway;
                    // Without an APP menu type, delivery and take-away are not preselected; the
                    // dialog still gets the original flags.
                    if (!abilitaWebApp) {
                        delivery = false;
                        takeAway = false;
                    }
                    // Each later block overrides the earlier ones, so the preselection ranks
                    // business over convenzione over contactless over take-away over delivery;
                    // e.g. delivery plus contactless gives order type "" and menu CONTACTLESS.
                    if (delivery) {
                        Utility.mem().currentOrderType = "DELIVERY";
                        Utility.mem().currentTipoMenu = "";
                    }
                    if (takeAway) {
                        Utility.mem().currentOrderType = "TAKEAWAY";
                        Utility.mem().currentTipoMenu = "";
                    }
                    if (abilitaContactless) {
                        Utility.mem().currentOrderType = "";
                        Utility.mem().currentTipoMenu = tipoContactless;
                        Utility.mem().ordine = new Ordine();
                    }
                    if (abilitoConvenzione) {
                        Utility.mem().currentOrderType = "";
                        Utility.mem().currentTipoMenu = tipoConvenzione;
                        Utility.mem().ordine = new Ordine();
                    }
                    if (abilitaBusiness) {
                        Utility.mem().currentOrderType = "BUSINESS";
                        Utility.mem().currentTipoMenu = tipoContactless;
                        Utility.mem().ordine = new Ordine();
                    }

                    dialogGeneral.hide();

                    showDialogSceltaServizio(abilitaDelivery, abilitaTakeAway, descrContactless, tipoContactless, descrConvenzione, tipoConvenzione);

                } catch (Exception ex) {
                    Log.i("ERRORE JsonARRAY", ex.getMessage());
                    dialogGeneral.hide();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                dialogGeneral.hide();
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", MainActivity.this);
            }
        });
    }

    /**
     * Builds one button per available service and shows them in a dialog; each button writes the
     * order type and menu type into shared state, then opens the menu or table booking and closes
     * the dialog.
     */
    private void showDialogSceltaServizio(Boolean abilitaDelivery, Boolean abilitaTakeAway, String descrContactless, String tipoContactless, String descrConvenzione, String tipoConvenzione) {
        // Cleared first so that only the CONVENZIONE and drive buttons set it again.
        Utility.mem().currentOtherTypeMenu = "";
        Custom c = new Custom();
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(24, 0, 24, 0);
        ll.setLayoutParams(p);
        ll.setOrientation(1);
        // Every button is created and given a listener, but only the enabled ones are added to the
        // layout, so the others never appear.
        final Button btt = new Button(this);
        final Button bttDrive = new Button(this);
        // Take-away is offered unless only table-side ordering is active; when skinAlert returns
        // false the button is added here, otherwise it is left to skinAlert.
        if(abilitaTakeAway && !CityGram.getModulo("SOLOPRENOTADALTAVOLO")) {
            btt.setText(Utility.mem().getLbl("RITIROALLOCALE"));
            btt.setAllCaps(false);
            btt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            if(!c.skinAlert("TAKEAWAY", btt, ll)) ll.addView(btt);
            // Drive take-away is offered only inside the take-away case, when its module is on.
            if(CityGram.getModulo("DRIVETAKEAWAY")) {
                bttDrive.setText(Utility.mem().getLbl("DRIVETAKEAWAY"));
                bttDrive.setAllCaps(false);
                bttDrive.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                bttDrive.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
                if(!c.skinAlert("DRIVETAKEAWAY", bttDrive, ll)) ll.addView(bttDrive);
            }
        }

        final Button bttDel = new Button(this);
        if(abilitaDelivery) {
            bttDel.setText(Utility.mem().getLbl("DELIVERY"));
            bttDel.setAllCaps(false);
            bttDel.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttDel.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            if(!c.skinAlert("DELIVERY", bttDel, ll)) ll.addView(bttDel);
        }

        final Button bttMenu = new Button(this);
        // The contactless or business button exists only when mostraAltriMenu found one of those
        // types; its label is looked up from the type description.
        if(!tipoContactless.equals("")) {
            bttMenu.setText(Utility.mem().getLbl(descrContactless));
            bttMenu.setAllCaps(false);
            bttMenu.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttMenu.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            ll.addView(bttMenu);
        }

        final Button bttMenu2 = new Button(this);
        if(!tipoConvenzione.equals("")) {
            bttMenu2.setText(Utility.mem().getLbl(descrConvenzione));
            bttMenu2.setAllCaps(false);
            bttMenu2.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttMenu2.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            ll.addView(bttMenu2);
        }

        final Button bttPrenota = new Button(this);
        // Table booking needs both its module and the service flag set to "1".
        if(CityGram.getModulo("PRENOTAZIONETAVOLI") && Utility.mem().servizioTavoliAttivo.equals("1")) {
            bttPrenota.setText(Utility.mem().getLbl("PRENOTATAVOLO"));
            bttPrenota.setAllCaps(false);
            bttPrenota.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttPrenota.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            ll.addView(bttPrenota);
        }

        // In aggregator mode the location logo is downloaded on a background thread and used as
        // the dialog header; the dialog and its listeners are set up once the download finishes.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")) {
            String locationImgURL = Utility.mem().baseURLimage+Utility.mem().logoUrl;
            Log.i("GINGU URLIMAGE", locationImgURL);

            new AsyncTask < String, Integer, Drawable > () {
                protected Drawable doInBackground (
                        String ...params) {

                    // An IOException leaves the bitmap null and the drawable is still built from
                    // it.
                    Bitmap b = null;
                    try {
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(locationImgURL).openConnection();
                        urlConnection.connect();
                        b = BitmapFactory.decodeStream(urlConnection.getInputStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return new BitmapDrawable(b);
                }

                protected void onPostExecute(Drawable bitmap) {
                    Custom c = new Custom();
                    final Dialog dialog = new MaterialStyledDialog.Builder(Utility.mem().ma)
                            .setDescription( c.getCustomFont(Utility.mem().getLbl("SHOWDELIVERYBODY"), false))
                            .setTitle( c.getCustomFont(Utility.mem().getLbl("SHOWDELIVERYTITLE"), true))
                            .setHeaderDrawable(bitmap)
                            .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
                            .setHeaderColor(R.color.white)
                            .setCustomView(ll,20,10,20,10)
                            .show();

                    // The listeners are attached after show(), inside onPostExecute, because they
                    // need the dialog they close.
                    btt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utility.mem().currentOrderType = "TAKEAWAY";
                            Utility.mem().currentTipoMenu = "";
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });
                    bttDrive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Drive take-away here clears currentOtherTypeMenu, while the
                            // non-aggregator branch sets it to DRIVETAKEAWAY.
                            Utility.mem().currentOrderType = "TAKEAWAY";
                            Utility.mem().currentTipoMenu = "DRIVETAKEAWAY";
                            Utility.mem().currentOtherTypeMenu = "";
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });
                    bttDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utility.mem().currentOrderType = "DELIVERY";
                            Utility.mem().currentTipoMenu = "";
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });
                    bttMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A BUSINESS menu also sets the BUSINESS order type; every other
                            // special menu leaves the order type empty.
                            if(tipoContactless.equals("BUSINESS")) {
                                Utility.mem().currentOrderType = "BUSINESS";
                            } else {
                                Utility.mem().currentOrderType = "";
                            }
                            Utility.mem().currentTipoMenu = tipoContactless;
                            Utility.mem().ordine = new Ordine();
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });
                    bttMenu2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(tipoConvenzione.equals("BUSINESS")) {
                                Utility.mem().currentOrderType = "BUSINESS";
                            } else {
                                Utility.mem().currentOrderType = "";
                            }
                            // Convenzione opens the CONTACTLESS menu and records CONVENZIONE as
                            // the other menu type; any other value reuses the contactless menu
                            // type.
                            if(tipoConvenzione.equals("CONVENZIONE")) {
                                Utility.mem().currentOtherTypeMenu = tipoConvenzione;
                                Utility.mem().currentTipoMenu = "CONTACTLESS";
                            } else {
                                Utility.mem().currentTipoMenu = tipoContactless;
                            }
                            Utility.mem().ordine = new Ordine();
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });

                    bttPrenota.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            apriPrenotaTavolo();
                            dialog.dismiss();
                        }
                    });
                }
            }.execute();
        } else {
            // Outside aggregator mode the dialog comes from Custom.skinDialog using the same
            // button layout.
            final Dialog dialog = c.skinDialog(ll);
            btt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.mem().currentOrderType = "TAKEAWAY";
                    Utility.mem().currentTipoMenu = "";
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });
            bttDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.mem().currentOrderType = "TAKEAWAY";
                    Utility.mem().currentTipoMenu = "DRIVETAKEAWAY";
                    // In this branch drive take-away also sets currentOtherTypeMenu.
                    Utility.mem().currentOtherTypeMenu = "DRIVETAKEAWAY";
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });
            bttDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.mem().currentOrderType = "DELIVERY";
                    Utility.mem().currentTipoMenu = "";
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });
            bttMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(tipoContactless.equals("BUSINESS")) {
                        Utility.mem().currentOrderType = "BUSINESS";
                    } else {
                        Utility.mem().currentOrderType = "";
                    }
                    Utility.mem().currentTipoMenu = tipoContactless;
                    Utility.mem().ordine = new Ordine();
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });
            bttMenu2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(tipoConvenzione.equals("BUSINESS")) {
                        Utility.mem().currentOrderType = "BUSINESS";
                    } else {
                        Utility.mem().currentOrderType = "";
                    }
                    if(tipoConvenzione.equals("CONVENZIONE")) {
                        Utility.mem().currentOtherTypeMenu = tipoConvenzione;
                        Utility.mem().currentTipoMenu = "CONTACTLESS";
                    } else {
                        Utility.mem().currentTipoMenu = tipoContactless;
                    }
                    Utility.mem().ordine = new Ordine();
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });

            bttPrenota.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    apriPrenotaTavolo();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Starts table booking with a fresh Ordine so nothing from an earlier order carries over.
     */
    private void apriPrenotaTavolo() {
        Utility.mem().ordine = new Ordine();

        Intent intent = new Intent(getApplicationContext(), PrenotaTavolo.class);
        startActivity(intent);
    }

    /**
     * Opens the ordering screen; the order and menu types must already be set in Utility.mem().
     */
    private void vaiAlloShop() {
        Intent intent = new Intent(getApplicationContext(), OrderActivity.class);
        startActivity(intent);
    }
    /**
     * Resets the order, then opens the shop unless a business menu needs a business login, with a
     * possible convenzione check first.
     */
    public void apriMenuDigitale() {
        // A new Ordine is made each time, so the null check below always holds and orario is
        // cleared.
        Utility.mem().ordine = new Ordine();
        if(Utility.mem().ordine!=null) {
            Utility.mem().ordine.orario = null;
        }
        // A BUSINESS menu requires a logged user whose role is "business"; otherwise a dialog
        // explains the business area and its button switches to the account tab.
        if(Utility.mem().currentTipoMenu.equals("BUSINESS") && (Utility.mem().getUserLogged(this)==null || !Utility.mem().getUserLogged(this).role.equals("business"))) {
            final Custom c = new Custom();
            new MaterialStyledDialog.Builder(this)
                    .setDescription(c.getCustomFont(Utility.mem().getLbl("DESCRIZIONEAREABUSINESS" ), false))
                    .setTitle(c.getCustomFont(Utility.mem().getLbl("ACCEDIOENTRA" ), true))
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setHeaderColor(R.color.warning)
                    .withDarkerOverlay(true)
                    .setPositiveText( c.getCustomFont(Utility.mem().getLbl("HOCAPITO" ), true))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Utility.mem().ma.cambiaFragment(R.id.navigation_account);
                        }
                    })
                    .show();
        } else {
            // With the CONVENZIONI module and a logged user the server is asked about a
            // convenzione first; otherwise the shop opens directly.
            if(CityGram.getModulo("CONVENZIONI") && Utility.mem().getUserLogged(this)!=null && !Utility.mem().getUserLogged(this).token.equals("")) {
                checkConvenzioneEVai();
            } else {
                vaiAlloShop();
            }
        }

    }
    /**
     * Asks the server for the logged user's convenzione; with none the shop opens at once,
     * otherwise the user chooses whether to apply it to the order before the shop opens.
     */
    private void checkConvenzioneEVai() {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }


        AsyncHttpClient client = new AsyncHttpClient(80, 443);
        RequestParams params = new RequestParams();
        // Needs a logged user, since the token is read without a null check; apriMenuDigitale only
        // calls this when one exists.
        params.add("token", Utility.mem().getUserLogged(this).token);

        client.post(Utility.mem().urlService + "?action=getMyConvenzione&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU", "RESULT:" + res + Utility.mem().urlService);
                try {
                    JSONArray jsonArray = new JSONArray(res);
                    // An empty array means no convenzione, so the shop opens directly.
                    if(jsonArray.length()==0) {
                        vaiAlloShop();
                    }
                    else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                String esito = jsonArray.getJSONObject(i).getString("res");
                                String msg = jsonArray.getJSONObject(i).getString("msg");
                            } catch (Exception ex) {
                                Log.i("GINGU", "ERROR:" + ex.getMessage());
                            }
                        }
                        // Only the first element's name, code and address are used.
                        final String nome = jsonArray.getJSONObject(0).getString("Nome");
                        final String codiceConv = jsonArray.getJSONObject(0).getString("Codice");
                        final String indirizzoConv = jsonArray.getJSONObject(0).getString("Indirizzo");

                        Custom c = new Custom();
                        int resColor = Color.parseColor(Utility.mem().ColorBgBtn);
                        // "Si" copies the code and address into the order and "No" clears them;
                        // both then open the shop.
                        new MaterialStyledDialog.Builder(MainActivity.this)
                                .setDescription(c.getCustomFont(Utility.mem().getLbl("CHIEDICONVBODY").replace("[NOMECONVENZIONE]", nome), false))
                                .setTitle(c.getCustomFont(Utility.mem().getLbl("CHIEDICONVTITLE"), true))
                                .setStyle(Style.HEADER_WITH_TITLE)
                                .setIcon(R.drawable.warningb)
                                .setHeaderColorInt(resColor)
                                .withDarkerOverlay(true)
                                .setPositiveText( c.getCustomFont(Utility.mem().getLbl("Si" ), true))
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        Utility.mem().ordine.codiceConvenzione = "";
                                        Utility.mem().ordine.indirizzoConvenzione = "";
                                        vaiAlloShop();
                                    }
                                })
                                .setNegativeText( c.getCustomFont(Utility.mem().getLbl("No" ), true))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        Log.i("GINGU", "RIS:" + codiceConv);
                                        Utility.mem().ordine.codiceConvenzione=codiceConv;
                                        Utility.mem().ordine.indirizzoConvenzione = indirizzoConv;
                                        vaiAlloShop();
                                    }
                                })
                                .show();
                    }
                } catch (Exception ue) {
                    // an answer without a convenzione's fields: the shop opens without one
                    vaiAlloShop();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
            }
        });
    }

    /**
     * Starts the home animation chosen by the animationType resource: "default" rotates the static
     * image, "pngIdx" and "jpgIdx" load numbered frames from the server; any other value shows no
     * animation.
     */
    public void startPizzaCheRuota() {
        try {
            Log.i("GINGU","TYPE ANIMATION:"+getResources().getString(R.string.animationType));
            if(getResources().getString(R.string.animationType).equals("default")) {
                imgPizza = (ImageView) findViewById(R.id.imgPizza);
                imgPizza.setVisibility(View.VISIBLE);
                imgPizza.setImageResource(R.drawable.pizza_active);
                // One full turn every 7000 ms at constant speed; the end action starts the next
                // turn, so it loops while the service stays active.
                if (Utility.mem().servizioAttivo.equals("1"))
                    imgPizza.animate().rotationBy(360).withEndAction(runnable).setDuration(7000).setInterpolator(new LinearInterpolator()).start();
            } else if(getResources().getString(R.string.animationType).equals("pngIdx")) {
                goLoad(idx,"png");
            } else if(getResources().getString(R.string.animationType).equals("jpgIdx")) {
                goLoad(idx,"jpg");
            }
            Log.i("GINGU PNG","VADO EH");
        } catch(Exception e) {
            Log.i("GINGU","ERROR PIZZA CHE RUOTA:"+e.getMessage());
        }
    }
    /**
     * Picasso target that builds the frame animation: each loaded bitmap becomes a 120 ms frame
     * and the next index is requested, until the first failed load starts the animation. Kept in a
     * field because Picasso holds targets weakly. Example: files 1 to 12 exist and 13 fails,
     * giving 12 frames and a 1.44 s loop.
     */
    Target frameTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                final ImageView iv = new ImageView(getBaseContext());
                iv.setImageBitmap(bitmap);

                Drawable myDrawable = iv.getDrawable();
                animation.addFrame(myDrawable, 120);
                // The animation is attached to the image only on the first frame; later frames are
                // added to the same drawable.
                if (idx == 1) {
                    try {
                        imgPizza = (ImageView) findViewById(R.id.imgPizza);
                        imgPizza.setImageDrawable(animation);
                    } catch (Exception ee) {
                        Log.i("GINGU", "Img nulla");
                    }
                }
                // Moves to the next file number with the extension goLoad stored.
                idx++;
                Log.i("GINGU PNG", "LANCIO "+idx);
                goLoad(idx, typeExt);
            }catch (Exception e) {
                Log.i("GINGU","FAIL load Immagine home");
            }
        }
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failed load ends the chain; whatever frames were collected are started on the UI
            // thread.
            Log.i("GINGU PNG", "ERRORE:"+ Utility.mem().baseURL+getResources().getString(R.string.folder)+"/"+idx+".png");
            MainActivity.this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    try {
                        imgPizza = (ImageView) findViewById(R.id.imgPizza);
                        imgPizza.setImageDrawable(animation);
                        animation.start();
                    } catch(Exception ee) {
                        Log.i("GINGU","Img nulla");
                    }
                }
            });

        }
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * End action of the rotation: it starts another 360 degree turn and stops once servizioAttivo
     * is no longer "1".
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (Utility.mem().servizioAttivo.equals("1")) {
                imgPizza.animate().rotationBy(360).withEndAction(this).setDuration(7000).setInterpolator(new LinearInterpolator()).start();
            }
        }
    };
    /**
     * Requests frame number idx as baseURL, then the folder resource, then "/idx.type", e.g. idx 3
     * and "png" end in "/3.png"; the result arrives in frameTarget.
     */
    private void goLoad(int idx, String type){
        typeExt = type;
        Log.i("GINGU PNG", Utility.mem().baseURL+getResources().getString(R.string.folder)+"/"+idx+"."+type);
        Picasso.get().load(Utility.mem().baseURL+getResources().getString(R.string.folder)+"/"+idx+"."+type).into(frameTarget);
    }

    /**
     * Switches the screen to the aggregator look: hides the single-location home views and shows
     * the action bar titled with the user's address, which opens MyAddressActivity when tapped.
     */
    public void nascondiElementiApp() {
        findViewById(R.id.bttStartPizza).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgPizza).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgLogo).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgCredits).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAddress).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInfo).setVisibility(View.INVISIBLE);
        // The title view is created once and tagged "TITLE"; later calls only update its text.
        if(getSupportActionBar().getCustomView()==null) {
            TextView tv = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutParams);
            tv.setTag("TITLE");
            Custom c = new Custom();
            tv.setText(c.getCustomFont(Utility.mem().myAddress, false));
            tv.setTextSize(16);
            tv.setTextColor(Color.parseColor("#FFFFFF"));
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.ttf");
            tv.setTypeface(myTypeface);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), MyAddressActivity.class);
                    intent.putExtra("ADDRESS", Utility.mem().myAddress);
                    startActivity(intent);
                }
            });
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(tv);
        } else {
            TextView t = getSupportActionBar().getCustomView().findViewWithTag("TITLE");
            t.setText(Utility.mem().myAddress);
        }
        getSupportActionBar().show();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The aggregator screen also sets the fullscreen flag along with the status bar
            // colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
    }



    /**
     * Requests the marketplace's locations for the current filters, position and ordering, then
     * fills the list.
     */
    public void loadListaAggregatore() {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(80, 443);
        RequestParams params = new RequestParams();

        String strFiltri ="";
        // Filter ids are joined with a leading comma, which is then removed; e.g. ids 4 and 7 give
        // ",4,7" and then "4,7", while no filters send an empty string.
        for(int i = 0; i < filtriAgg.size(); i++) {
            strFiltri += ","+filtriAgg.get(i).id;
        }
        if(!strFiltri.equals(""))strFiltri = strFiltri.substring(1);
        params.add("IDSTag", strFiltri);
        params.add("searchString", "");

        // Coordinates come from myLocation, which must be set before this runs.
        params.add("Lat", Utility.mem().myLocation.latitude+"");
        params.add("Lon", Utility.mem().myLocation.longitude+"");
        Custom cFiltro = new Custom();
        if(typeOrder=="") typeOrder = cFiltro.orderByDefault;
        params.add("orderBy", typeOrder);
        Log.i("GINGU","FILTRI:"+strFiltri);
        // The marketplace id comes from aggregatore, set in onCreate from the idLocation resource.
        client.post(Utility.mem().urlService + "?action=getLocationByMarketplace&IDMarketplace=" + Utility.mem().aggregatore + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU", "RESULT AGG:" + res + Utility.mem().urlService);
                // The filter icon listener is set again on every successful load.
                ImageView imgFilter = (ImageView) findViewById(R.id.imgFilter);
                imgFilter.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getApplicationContext(), FilterAggActivity.class);
                        startActivity(intent);
                    }
                });
                fillListaAgg(res);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
            }
        });
    }


    /**
     * Parses the locations, sorts them, binds them to the list and makes each row open its
     * location; it also consumes the reopen flag left by onResume.
     */
    private void fillListaAgg(String res){
        List<Location> locations = new ArrayList<Location>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(res);
            for(int i = 0; i < jsonArray.length(); i++) {
                try {
                    Location location = new Location();
                    location.loadData(jsonArray, i);
                    locations.add(location);
                }catch (Exception ue){
                    Log.i("CITYPIZZA", "Error parse data" + ue.getMessage() + "  " + ue.getStackTrace());
                }
            }
            Log.i("GINUG", "QUI ARRIVOOO");
            final ListView lstLocations = (ListView)findViewById(R.id.listAggregatore);
            // The comparator puts the location whose servizioAttivo parses to a larger integer
            // first (-2 if it is also nearer, -1 otherwise, 1 the other way round) and keeps the
            // order of equal ones; a non-numeric value throws and ends in the outer catch.
            Collections.sort(locations, (location1, location2) -> {

                int attivo1 = Integer.parseInt(location1.servizioAttivo);
                int attivo2 = Integer.parseInt(location2.servizioAttivo);
                if(attivo1 > attivo2) {
                    if(location1.distance < location2.distance)return -2;
                    else return -1;
                }
                return attivo1 < attivo2 ? 1 : 0;
            });

            HomeAggAdapter adapter = new HomeAggAdapter(MainActivity.this,locations,100,R.layout.locali_list_layout);

            lstLocations.setAdapter(adapter);
            lstLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("GINGU", "CLICCATOOO");
                    // The row position picks the Location in the sorted list; its own JSON object,
                    // found by IDLocation, gives the Moduli, PuntiConsegna and Lingue for avviaLocale.
                    Location location = locations.get(position);
                    try {
                        JSONObject jObj = jsonArray.getJSONObject(0);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            if (jsonArray.getJSONObject(j).getString("IDLocation").equals(location.id)) jObj = jsonArray.getJSONObject(j);
                        }
                        avviaLocale(location, jObj.getJSONArray("Moduli"), jObj.getJSONArray("PuntiConsegna"), jObj.getJSONArray("Lingue"));
                    }catch(Exception e) {
                        Log.i("GINGU","ERRORE:"+e.getMessage());
                    }
                }
            });
            // A pending reopen request is consumed here: the flag is cleared and the stored
            // marketplace location is opened again with its stored JSON arrays.
            if(Utility.mem().vaiAllaHomeERiordina ){
                Utility.mem().vaiAllaHomeERiordina = false;

                try {
                    Log.i("GINGU","AVVIO LOCALE:"+Utility.mem().crtLocationMkt.id);
                    avviaLocale(Utility.mem().crtLocationMkt, Utility.mem().jObjLocationMkt.getJSONArray("Moduli"), Utility.mem().jObjLocationMkt.getJSONArray("PuntiConsegna"), Utility.mem().jObjLocationMkt.getJSONArray("Lingue"));

                }catch(Exception aaa) {
                    Log.i("GINGU QUI Home",aaa.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.i("ERRORE JsonARRAY", ex.getMessage());


        }

    }
    /**
     * Makes a marketplace location the current one and starts the ordering chain; a location whose
     * servizioAttivo is not "1" is ignored.
     */
    public void avviaLocale(Location objLocation, JSONArray moduli, JSONArray puntiDiConsegna, JSONArray lingue) {
        if(objLocation.servizioAttivo.equals("1")) {
            Utility.mem().location = objLocation.id;
            Utility.mem().logoUrl = objLocation.logoUrl;
            Log.i("GINGU","LOGOURL:"+objLocation.logoUrl);
            // A non-empty idLocationAgg keeps checkServizio from updating the stories badge until
            // onResume clears it.
            Utility.mem().idLocationAgg = objLocation.id;
            Utility.mem().objLocation = objLocation;
            Utility.mem().ImportoMinimo = objLocation.importoMinimo;

            try {
                CityGram cl = new CityGram();
                // Labels, modules, languages and delivery points are loaded for the new location
                // before the service types are fetched.
                cl.loadLabels(true);
                cl.caricaModuli(moduli);
                cl.caricaLingue(lingue);
                cl.caricaPuntiDiConsegna(puntiDiConsegna,puntiDiConsegna);

                checkTipiDiServizio();

            } catch (Exception eee) {
                Log.i("GINGU", "ERROR LOCATION:" + eee.getMessage().toString());
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")) {
            getMenuInflater().inflate(R.menu.homemenu, menu);
            Log.i("GINGU", "SONO IN CREATE");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_filter:
                Intent intent = new Intent(getApplicationContext(), FilterAggActivity.class);
                startActivity(intent);
                return true;
            // Opens the address screen with the current address passed in the ADDRESS extra.
            case R.id.item_position:
                intent = new Intent(getApplicationContext(), MyAddressActivity.class);
                intent.putExtra("ADDRESS", Utility.mem().myAddress);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the aggregator list on the home tab: reveals the container hidden in onCreate, applies
     * the fullscreen status bar, hides the single-location views and loads the locations; on any
     * other tab it does nothing.
     */
    public void operazioniAggregatore() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        if(navView.getSelectedItemId()==R.id.navigation_home) {
            Log.i("GINGU", "CARICO LISTA");
            ListView lstLocations = (ListView) Utility.mem().ma.findViewById(R.id.listAggregatore);
            lstLocations.setVisibility(View.VISIBLE);

            ConstraintLayout ctHome = (ConstraintLayout) MainActivity.this.findViewById(R.id.container);
            ctHome.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
            }
            nascondiElementiApp();
            loadListaAggregatore();
        }
    }
}
