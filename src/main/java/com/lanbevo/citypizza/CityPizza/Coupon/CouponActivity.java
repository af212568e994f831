/*
 * Lists the user's coupons for a location and copies a tapped coupon's code to the clipboard.
 * onCreate reads the default location and an optional SCEGLILOCALE extra. It fetches directly when
 * there are no grouped locations or the extra is false; otherwise it shows a picker whose buttons
 * set the location and call loadData. loadData posts the token to the getAllMyCoupon action. On
 * success, couponList is cleared and fillCoupon parses each element into a CouponItem and binds a
 * CouponAdapter over that list. onResume registers this activity as Utility.mem().crt.
 */
package com.lanbevo.citypizza.CityPizza.Coupon;

import android.app.Dialog;
import android.content.ClipboardManager;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.lanbevo.citypizza.CityPizza.Model.CouponItem;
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

public class CouponActivity extends AppCompatActivity {

    /**
     * The adapter is given this same list instance, and the list is cleared before each refill, so
     * a second load replaces the rows instead of appending to them.
     */
    public List<CouponItem> couponList=new ArrayList<>();
    private String idLocationGame;
    /**
     * Defaults to true; an intent extra of false skips the location picker and loads the default
     * location directly.
     */
    public boolean scegliLocale = true;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        idLocationGame= Utility.mem().location;


        // Without the extra, scegliLocale keeps its true default; with it, getBooleanExtra also
        // falls back to true if the value is not a boolean.
        if(getIntent().hasExtra("SCEGLILOCALE")){
            scegliLocale = getIntent().getBooleanExtra("SCEGLILOCALE",true);
        }

        getSupportActionBar().setTitle(Utility.mem().getLbl("I miei coupon"));
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        initView();

        Custom cUtil =new Custom();
        final List<Location> locs= cUtil.getLocationGrouped();
        if (locs.isEmpty() || !scegliLocale) {
            loadData();
        }else{
            mostraSceltaLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so shared code that uses Utility.mem().crt refers to this screen
        // while it is in the foreground.
        Utility.mem().crt = this;
    }

    /**
     * Builds one button per grouped location in a non-cancelable dialog. Close finishes the
     * activity, and picking a location starts the load.
     */
    private void mostraSceltaLocation() {
        Custom cUtil =new Custom();
        final List<Location> locs= cUtil.getLocationGrouped();

        LinearLayout ll = new LinearLayout(this);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) lp).setMargins(24,0,24,0);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.VERTICAL);

        for(int i =0; i<locs.size(); i++){
            Button btn= new Button(this);
            btn.setText(locs.get(i).name);
            btn.setAllCaps(false);
            btn.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            btn.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

            // Each listener captures its own final copy of the loop index, because an anonymous
            // class cannot use the changing loop variable.
            final int idx = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is set before loadData because loadData reads idLocationGame to build
                    // the URL.
                    idLocationGame=locs.get(idx).id;
                    loadData();
                    dialog.dismiss();
                }
            });
            ll.addView(btn);
        }

        int myColor = Color.parseColor(Utility.mem().ColorBgBtn);

        dialog=new MaterialStyledDialog.Builder(this)
                .setTitle(cUtil.getCustomFont(Utility.mem().getLbl("TITLESELECTLOCATION"),true))
                .setDescription(cUtil.getCustomFont(Utility.mem().getLbl("BODYSELECTLOCATION"),false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(myColor)
                .setCancelable(false)
                .setCustomView(ll, 20, 10, 20, 10)
                .setNegativeText(cUtil.getCustomFont(Utility.mem().getLbl("CHIUDI"),true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();


    }


    /**
     * Wrapping the base context lets the ViewPump font interceptor apply to views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Only the token goes in the POST body. For example, with location "3" and lang "it", the URL
     * ends "?action=getAllMyCoupon&IDLocation=3&IDLang=it".
     */
    private void loadData(){
        if (!Utility.mem().hasConnectivity(Utility.mem().ma,true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        RequestParams params = new RequestParams();
        params.add("token",Utility.mem().u.token);
        Log.i("GINGU",Utility.mem().urlService+"?action=getAllMyCoupon&IDLocation="+idLocationGame+"&IDLang="+Utility.mem().lang);
        client.post(Utility.mem().urlService+"?action=getAllMyCoupon&IDLocation="+idLocationGame+"&IDLang="+Utility.mem().lang,params,new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR");
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", CouponActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);

                // Clearing happens before parsing, so rows from a previous location do not remain
                // in the list.
                couponList.clear();

                fillCoupon(responseString);
            }

        });

    }

    /**
     * The outer try covers the array parse and the view setup; the inner try wraps each element,
     * so a malformed coupon is logged and skipped while the rest are still listed. A new adapter
     * is created on every call. When the list is empty, the "empty" TextView with the "Nessun
     * coupon da mostrare" label is shown in its place.
     */
    private void fillCoupon(String response) {
        try{
            JSONArray jArray = new JSONArray(response);
            for (int i=0; i < jArray.length(); i++){
                try {
                    CouponItem coupon = new CouponItem();
                    coupon.loadData(jArray,i);
                    couponList.add(coupon);

                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                }
            }

            Log.i("GINUG","QUI ARRIVOOO");
            final ListView list = (ListView) findViewById(R.id.listFilter);
            TextView emptyList = (TextView) findViewById(R.id.empty);
            emptyList.setText(Utility.mem().getLbl("Nessun coupon da mostrare"));
            list.setEmptyView(emptyList);
            // The adapter receives wCol 100, the coupon_list_layout row layout and an empty
            // typeCaller.
            CouponAdapter adapterCoupon = new CouponAdapter(this,couponList,100, R.layout.coupon_list_layout,"");
            list.setAdapter(adapterCoupon);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                    Log.i("GINGU","CLICCATOOO");
                    // The position maps directly to couponList because the list has no header rows
                    // and the adapter shares this list.
                    final CouponItem coupon = couponList.get(i);
                    try {
                        // Uses the ClipboardManager.setText(CharSequence) method and the main
                        // activity stored in Utility.mem().ma. Any exception here is only logged,
                        // so no toast is shown in that case.
                        ClipboardManager clipboard = (ClipboardManager) Utility.mem().ma.getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(coupon.code);
                        Toast.makeText(CouponActivity.this,Utility.mem().getLbl("Codice copiato, incollalo nel carrello durante la procedura di acquisto..."), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.i("GINGU", "copiatura fallita.");
                    }
                }
            });

        }catch (Exception e){
            Log.i("ERRORE JsonARRAY",e.getMessage()+" STO QUI");
        }
    }

    private void initView() {

        customizzami();

    }

    /**
     * Applies the same bar coloring as the QR screen, but titles the page with the INTROCOUPONLIST
     * label.
     */
    private void customizzami() {


        //if Android Lollipop or higher
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            //then change statusbar color
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        // FONTS -------------------------------------------
        // assign typeface

        TextView txtTitle =((TextView)findViewById(R.id.txtTitle));
        Custom cUtil =new Custom();
        txtTitle.setText(Utility.mem().getLbl("INTROCOUPONLIST"));

        cUtil.setCustomActionBar(getSupportActionBar());
        cUtil.setFontText(txtTitle,false, 20);

    }


}
