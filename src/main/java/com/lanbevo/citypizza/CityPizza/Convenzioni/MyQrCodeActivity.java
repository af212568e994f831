/*
 * Shows the signed-in user's QR code image for one location. onCreate takes the default location
 * id from the shared Utility.mem() state and styles the screen. It then either fetches at once or
 * opens a location picker whose buttons store the chosen id before calling loadData. loadData
 * posts the user's token to the service's getQRCode action. On success, fillQrCode reads a file
 * name from the first JSON element and has Picasso load that image from the qrcode folder under
 * baseURL into imgQrCode.
 */
package com.lanbevo.citypizza.CityPizza.Convenzioni;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyQrCodeActivity extends AppCompatActivity {


    /**
     * Location id sent as the IDLocation query value; it starts as the global default and is
     * replaced by the user's pick in the dialog.
     */
    private String idLocationGame;
    /**
     * Kept as a field so each location button's click listener can dismiss the picker after
     * starting the request.
     */
    private Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr_code);

        idLocationGame= Utility.mem().location;



        getSupportActionBar().setTitle(Utility.mem().getLbl("Il tuo qr-code"));
        // ViewPump.init installs a process-wide configuration whose Calligraphy interceptor makes
        // SourceSansPro-Regular the default font for views inflated through a ViewPump-wrapped
        // context.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Colors the bars and sets the title before any network request starts, so the screen is
        // styled even while the picker is open.
        initView();

        Custom cUtil =new Custom();
        final List<Location> locs= cUtil.getLocationGrouped();
        // With no grouped locations, the QR code is requested at once for the default location;
        // otherwise the user must pick one first.
        if (locs.isEmpty()) {
            loadData();
        }else{
            mostraSceltaLocation();
        }
    }

    /**
     * Builds one button per grouped location, in list order, inside a vertical LinearLayout that
     * becomes the dialog's custom view. The dialog is not cancelable, so back or an outside tap
     * cannot close it; the only ways out are picking a location or the Close button, which
     * finishes the activity.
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
            // Color.parseColor throws IllegalArgumentException for a malformed color string, so
            // ColorBg and ColorBgBtn must hold valid color values such as "#RRGGBB".
            btn.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            btn.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

            // The anonymous listener needs an effectively final index, so each button captures its
            // own copy of the loop position.
            final int idx = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is assigned before loadData because loadData reads idLocationGame
                    // when it builds the request URL.
                    idLocationGame=locs.get(idx).id;
                    loadData();
                    dialog.dismiss();
                }
            });
            ll.addView(btn);
        }

        // The header uses the same ColorBgBtn tint as the location buttons.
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
     * Sends token and usaScadenzaCredito=0 in the POST body, while action, location and language
     * go in the query string. For example, with idLocationGame "3" and lang "it", the URL is
     * urlService + "?action=getQRCode&IDLocation=3&IDLang=it".
     */
    private void loadData(){
        // When there is no connectivity, a message built from the TITLENOCONN and DESCRNOCONN
        // labels is shown.
        if (!Utility.mem().hasConnectivity(Utility.mem().ma,true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        // false keeps the default SSL certificate checks; 80 and 443 are the HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        RequestParams params = new RequestParams();
        params.add("token",Utility.mem().u.token);
        params.add("usaScadenzaCredito","0");
        Log.i("GINGU",Utility.mem().urlService+"?action=getQRCode&IDLocation="+idLocationGame+"&IDLang="+Utility.mem().lang);
        client.post(Utility.mem().urlService+"?action=getQRCode&IDLocation="+idLocationGame+"&IDLang="+Utility.mem().lang,params,new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR");
                // On failure only a message is shown on this activity, and the image view keeps
                // whatever it held before.
                Utility.mem().showMSG("DESCRNOCONN", "TITLENOCONN", MyQrCodeActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);

                fillQrCode(responseString);
            }

        });

    }

    /**
     * Expects a JSON array and uses only element 0. Its "msg" string is appended to baseURL +
     * "admin/qrcode/"; for example, base "B/" and msg "abc.png" give "B/admin/qrcode/abc.png". An
     * empty array leaves the image unchanged. Invalid JSON, a missing "msg" or any other exception
     * is caught and only logged.
     */
    private void fillQrCode(String response) {

        try{
            Log.i("GINGU","qrcode1");
            ImageView img = (ImageView)findViewById(R.id.imgQrCode);
            Log.i("GINGU","qrcode2");
            JSONArray jArray = new JSONArray(response);
            Log.i("GINGU","qrcode3");
            if (jArray.length()>0) {
                Log.i("GINGU","qrcode4");
                JSONObject json = jArray.getJSONObject(0);
                String url = json.getString("msg");

                Log.i("GINGU",Utility.mem().baseURL+"admin/qrcode/"+url);
                Picasso.get().load(Utility.mem().baseURL+"admin/qrcode/"+url).into(img);
            }

        }catch (Exception e){

            Log.i("GINGU","errore qrcode");
        }
    }

    private void initView() {

        customizzami();

    }

    /**
     * The status bar is recolored only on API 21 and above, where Window.setStatusBarColor exists.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the window to paint that color. The action
     * bar and title then get ColorTabBar and the app's fonts.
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
        txtTitle.setText(Utility.mem().getLbl("Il tuo qr-code"));

        cUtil.setCustomActionBar(getSupportActionBar());
        cUtil.setFontText(txtTitle,false, 20);

    }


}
