/*
 * Collects invoice details (company name, address, VAT number, unique code, tax code and PEC),
 * pre-filled from the "UserLogged" shared preferences, and sets the shared richiediFattura flag.
 * initView sets hints and listeners, then customizzami styles the buttons and reads the flag, then
 * loadData fills the fields. Confirming validates the two required fields, saves all six values,
 * sets the flag to "1" and closes. The other button sets the flag to "0" and closes, and it is
 * shown only when the flag is already "1".
 */
package com.lanbevo.citypizza.CityPizza.Fattura;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class FatturaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fattura);

        getSupportActionBar().setTitle(Utility.mem().getLbl("DATIFATTURAZIONE"));
        // Installs the process-wide Calligraphy font interceptor used by views inflated through
        // the wrapped context.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder().setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath).build()))
                .build());

        initView();
    }

    /**
     * The asterisk marks the two fields that checkAndGoFattura requires. loadData runs last, so
     * the saved values overwrite any field text and leave the hints visible only for empty fields.
     */
    private void initView() {
        ((TextView)findViewById(R.id.txtIntro)).setText(Utility.mem().getLbl("RICHIEDIFATTURADESCR"));
        ((EditText)findViewById(R.id.edtRagioneSociale)).setHint(Utility.mem().getLbl("RAGIONESOCIALE")+"*");
        ((EditText)findViewById(R.id.edtIndirizzoFattura)).setHint("" + Utility.mem().getLbl("INDIRIZZO"));
        ((EditText)findViewById(R.id.edtPartitaIva)).setHint(Utility.mem().getLbl("PARTITAIVA")+"*");
        ((EditText)findViewById(R.id.edtCodUnivoco)).setHint(Utility.mem().getLbl("CODICEUNIVOCO"));
        ((EditText)findViewById(R.id.edtCodFisc)).setHint(Utility.mem().getLbl("CODICEFISCALE"));
        ((EditText)findViewById(R.id.edtPec)).setHint(Utility.mem().getLbl("PEC"));

        ((Button)findViewById(R.id.bttConfermaFattura)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndGoFattura();
            }
        });

        ((Button)findViewById(R.id.bttNonVoglioFattura)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Disattivo la richiesta di fattura e chiudo
                Utility.mem().richiediFattura = "0";
                // The saved invoice data stays in preferences; only the shared flag is turned off.
                FatturaActivity.this.finish();
            }
        });

        customizzami();
        loadData();
    }

    /**
     * Reads through the shared ma context's "UserLogged" preferences. Keys never saved yield "",
     * so on first use every field is empty and shows its hint.
     */
    private void loadData() {
        SharedPreferences mySPR = Utility.mem().ma.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
        String sragioneSociale = mySPR.getString("ragioneSociale", "");
        String sindirizzoFattura = mySPR.getString("indirizzoFattura", "");
        String spiva = mySPR.getString("piva", "");
        String scoduni = mySPR.getString("coduni", "");
        String scodfisc = mySPR.getString("codfisc", "");
        String spec = mySPR.getString("pec", "");

        ((EditText)findViewById(R.id.edtRagioneSociale)).setText(sragioneSociale);
        ((EditText)findViewById(R.id.edtIndirizzoFattura)).setText(sindirizzoFattura);
        ((EditText)findViewById(R.id.edtPartitaIva)).setText(spiva);
        ((EditText)findViewById(R.id.edtCodUnivoco)).setText(scoduni);
        ((EditText)findViewById(R.id.edtCodFisc)).setText(scodfisc);
        ((EditText)findViewById(R.id.edtPec)).setText(spec);
    }

    /**
     * Values are trimmed before checking and saving, so a company name of only spaces counts as
     * empty. Only company name and VAT number are required; the other four may be saved as "". On
     * an error nothing is saved and the flag is not changed.
     */
    private void checkAndGoFattura() {
        String ragioneSociale = ((EditText)findViewById(R.id.edtRagioneSociale)).getText().toString().trim();
        String indirizzo = ((EditText)findViewById(R.id.edtIndirizzoFattura)).getText().toString().trim();
        String piva = ((EditText)findViewById(R.id.edtPartitaIva)).getText().toString().trim();
        String coduni = ((EditText)findViewById(R.id.edtCodUnivoco)).getText().toString().trim();
        String codfisc = ((EditText)findViewById(R.id.edtCodFisc)).getText().toString().trim();
        String pec = ((EditText)findViewById(R.id.edtPec)).getText().toString().trim();

        if (ragioneSociale.equals("") || piva.equals("")){
            Utility.mem().showError("ERRFIELDVUOTIFATTURA",this);
        }else{
            Utility.mem().richiediFattura = "1";
            //salvo i dati nelle preferenze
            SharedPreferences mySPR = Utility.mem().ma.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySPR.edit();
            editor.putString("ragioneSociale",ragioneSociale);
            editor.putString("indirizzoFattura",indirizzo);
            editor.putString("piva",piva);
            editor.putString("coduni",coduni);
            editor.putString("codfisc",codfisc);
            editor.putString("pec",pec);
            // commit writes synchronously, so the values are stored before the activity finishes
            // and loadData reads them back the next time the screen opens.
            editor.commit();

            FatturaActivity.this.finish();
        }
    }

    private void customizzami() {
        //Set color for title bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        ((Button)findViewById(R.id.bttConfermaFattura)).setTextColor(Color.parseColor(Utility.mem().ColorBg));
        ((Button)findViewById(R.id.bttConfermaFattura)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((Button)findViewById(R.id.bttConfermaFattura)).setText(Utility.mem().getLbl("CONFERMADATIFATTURA"));

        ((Button)findViewById(R.id.bttNonVoglioFattura)).setTextColor(Color.parseColor("#111111"));
        ((Button)findViewById(R.id.bttNonVoglioFattura)).getBackground().setColorFilter(Color.parseColor("#eeeeee"), PorterDuff.Mode.MULTIPLY);
        ((Button)findViewById(R.id.bttNonVoglioFattura)).setText(Utility.mem().getLbl("NONVOGLIOFATTURA"));

        // Depends on the flag value when the screen is created. INVISIBLE hides the opt-out button
        // but keeps its space in the layout.
        if (Utility.mem().richiediFattura.equals("1")){
            ((Button)findViewById(R.id.bttNonVoglioFattura)).setVisibility(View.VISIBLE);
        }else{
            ((Button)findViewById(R.id.bttNonVoglioFattura)).setVisibility(View.INVISIBLE);
        }


        Custom c = new Custom();
        c.setCustomActionBar(getSupportActionBar());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity in the shared crt field whenever it returns to the foreground.
        Utility.mem().crt = this;
    }

}
