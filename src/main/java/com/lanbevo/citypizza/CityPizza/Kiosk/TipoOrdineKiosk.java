/*
 * Full-screen kiosk screen that asks the customer to choose between two order types, a bag or a
 * tray. Each tap stores the chosen option's translated label in the shared
 * Utility.mem().typeOrdineKiosk. It then opens the digital menu directly when the KIOSKSENZAAPP
 * module is enabled, or otherwise starts KioskUtente for QR identification. The underlined back
 * link closes this screen.
 */
package com.lanbevo.citypizza.CityPizza.Kiosk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TipoOrdineKiosk extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView adds content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tipo_ordine_kiosk);

        // Installs the ViewPump font interceptor, which acts on views inflated through the context
        // wrapped in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        initView();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors act on views inflated by this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    private void initView() {
        customizzami();

        TextView txtTorna = findViewById(R.id.txtTorna);
        txtTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TipoOrdineKiosk.this.finish();
            }
        });

        // OR-ing the underline flag keeps the paint flags already set on the link.
        txtTorna.setPaintFlags(txtTorna.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);

    }



    private void customizzami() {

        // Window.setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }

        ConstraintLayout consR = (ConstraintLayout) findViewById(R.id.mainConstr);
        consR.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));

        TextView txtOpt1 = (TextView) findViewById(R.id.txtOpt1);
        // The option captions come from getLbl, so they follow the current language labels.
        txtOpt1.setText(Utility.mem().getLbl("SACCHETTO"));
        TextView txtOpt2 = (TextView) findViewById(R.id.txtOpt2);
        txtOpt2.setText(Utility.mem().getLbl("VASSOIO"));

        ((TextView) findViewById(R.id.txtOpt1)).setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
        ((TextView) findViewById(R.id.txtOpt2)).setTextColor(Color.parseColor(Utility.mem().ColorTabBar));


        // The image URL is baseURL plus the folder string resource plus the file name, for example
        // B + F + "/sacchetto.jpg".
        ImageView imgOpt1 = (ImageView) findViewById(R.id.imgOpt1);
        Log.i("GINGU", Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/sacchetto.jpg");
        Picasso.get()
                .load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/sacchetto.jpg")
                .into(imgOpt1);


        ImageView imgOpt2 = (ImageView) findViewById(R.id.imgOpt2);
        Log.i("GINGU", Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/vassoio.jpg");
        Picasso.get()
                .load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/vassoio.jpg")
                .into(imgOpt2);

        // A single drawable instance serves as the background of both option panels.
        GradientDrawable draw = new GradientDrawable();
        draw.setCornerRadius(40);
        draw.setColor(Color.WHITE);

        View v = findViewById(R.id.viewOpt1);
        v.setBackground(draw);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored value is the translated label, not a fixed code, so what later code
                // reads depends on the language in use.
                Utility.mem().typeOrdineKiosk=Utility.mem().getLbl("SACCHETTO");

                // When the module is enabled, identification is skipped and the menu opens at
                // once.
                if(CityGram.getModulo("KIOSKSENZAAPP"))
                        Utility.mem().ma.apriMenuDigitale();
                else {
                    // KioskUtente is started on top of this screen, so its back link returns here.
                    Intent intent = new Intent(getApplicationContext(), KioskUtente.class);
                    TipoOrdineKiosk.this.startActivity(intent);
                }
            }
        });

        v = findViewById(R.id.viewOpt2);
        v.setBackground(draw);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the first option, storing the tray label instead.
                Utility.mem().typeOrdineKiosk=Utility.mem().getLbl("VASSOIO");
                if(CityGram.getModulo("KIOSKSENZAAPP"))
                    Utility.mem().ma.apriMenuDigitale();
                else {
                    Intent intent = new Intent(getApplicationContext(), KioskUtente.class);
                    TipoOrdineKiosk.this.startActivity(intent);

                }
            }
        });


        //CUSTOM GENERALI
        Custom c = new Custom();
        // The shared Custom helper styles the action bar and sets the font and size of the two
        // captions and the back link.
        c.setCustomActionBar(getSupportActionBar());
        c.setFontText((TextView) findViewById(R.id.txtOpt1), false, 40);
        c.setFontText((TextView) findViewById(R.id.txtOpt2), false, 40);
        c.setFontText((TextView) findViewById(R.id.txtTorna), false, 30);


    }
}
