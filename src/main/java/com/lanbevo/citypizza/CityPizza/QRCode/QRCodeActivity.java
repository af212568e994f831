/*
 * Lets the user unlock the checkout's final step, either by scanning with the camera or, when the
 * QRCODECONDCODICE module is on, by typing a control code. State is shared through the
 * Utility.mem() store rather than through intents. onCreate styles the screen through initView and
 * customizzami and hides the proceed button. Each onResume shows that button once extraData1 and
 * extraData2 are both non-empty. The button then saves the extra field as extraData3 and opens
 * LastStepCartActivity. Camera access goes through launchActivity, and onRequestPermissionsResult
 * finishes that call if permission has to be requested first.
 */
package com.lanbevo.citypizza.CityPizza.QRCode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class QRCodeActivity extends AppCompatActivity {
    /**
     * Screen to open once camera permission is granted; it stays null until launchActivity has had
     * to ask for permission.
     */
    private Class<?> mClss;
    /**
     * Request code that ties the permission result back to launchActivity;
     * onRequestPermissionsResult ignores results carrying any other code.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code);

        // getSupportActionBar() is dereferenced without a check, so the theme must supply an
        // action bar or this throws.
        getSupportActionBar().setTitle(Utility.mem().locationName);

        // Must follow setContentView, because customizzami looks up views by id in that layout.
        initView();

        // Configures ViewPump globally with a default font and the fontPath attribute for per-view
        // overrides; this runs after this screen's layout is already inflated.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not return from this method, so the views below are still updated before
        // the screen closes.
        if(Utility.mem().riavvolgi){
            finish();
        }

        final Button bttVaiAvantiQRCode = (Button) findViewById(R.id.bttVaiAvantiQRCode);
        final TextView txtIstruzioniQrCode = (TextView) findViewById(R.id.txtIstruzioniQrCode);

        // equals is called on the fields themselves, so both must be non-null. For example, after
        // a correct code extraData1 holds the location name and extraData2 the DELIVERY label, so
        // this branch shows the proceed button.
        if(!Utility.mem().extraData1.equals("") && !Utility.mem().extraData2.equals("")){
            bttVaiAvantiQRCode.setVisibility(View.VISIBLE);
            txtIstruzioniQrCode.setText(Utility.mem().getLbl("QRCODEOK"));
            // parseColor throws IllegalArgumentException if the stored colour string is malformed.
            txtIstruzioniQrCode.setTextColor(Color.parseColor(Utility.mem().ColorPrice));
        } else {
            txtIstruzioniQrCode.setText(Utility.mem().getLbl("ISTRUZIONIQRCODE"));
            // This branch leaves the proceed button's visibility unchanged; customizzami hides it
            // at creation.
            txtIstruzioniQrCode.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void initView(){
        customizzami();
    }

    // Asks for a control code; a wrong code reopens the dialog, a correct one fills the extra data
    private void verificaConCodice(){
        Custom custom = new Custom();
        // Container for the input field, handed to the dialog as its custom view with 20/10
        // padding.
        LinearLayout alertDistorsio = new LinearLayout(this);
        alertDistorsio.setOrientation(LinearLayout.VERTICAL);

        // Declared final so the positive-button callback can read the typed text.
        final EditText edt = new EditText(this);
        edt.setHint(Utility.mem().getLbl("PLACEHOLDERCODICE")+"...");
        alertDistorsio.addView(edt);
        new MaterialStyledDialog.Builder(this)
                .setDescription(custom.getCustomFont(Utility.mem().getLbl("INSERTCODICEBODY"), false))
                .setTitle(custom.getCustomFont(Utility.mem().getLbl("INSERTCODICETITLE"), true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setIcon(R.drawable.warning)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setCustomView(alertDistorsio, 20, 10, 20, 10)
                .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("VAIAVANTI"), true))
                .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Log.i("GINGU CODICE", edt.getText().toString());
                        // The typed text must match the CODICECONTROLLO label exactly, including
                        // case and spaces. A mismatch builds a new dialog with a fresh field, and
                        // there is no limit on retries.
                        if(!edt.getText().toString().equals(Utility.mem().getLbl("CODICECONTROLLO"))){
                            verificaConCodice();
                        }else{
                            Utility.mem().extraData1 = Utility.mem().locationName;
                            Utility.mem().extraData2 = Utility.mem().getLbl("DELIVERY");
                            // Called directly to refresh the instruction text and show the proceed
                            // button now, because the stored values changed while the activity
                            // stayed on screen.
                            onResume();
                        }
                    }
                })
                .show();
    }

    private void customizzami(){

        // setStatusBarColor exists only from API 21, and it needs the system-bar-background flag
        // to take effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));


        TextView txtIstruzioniQrCode = (TextView) findViewById(R.id.txtIstruzioniQrCode);
        txtIstruzioniQrCode.setText(Utility.mem().getLbl("ISTRUZIONIQRCODE"));

        Button btnRilevaBarcode = (Button) findViewById(R.id.bttRilevaQRcode);
        btnRilevaBarcode.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        // MULTIPLY tints the existing background drawable, so its shape and states are kept.
        btnRilevaBarcode.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        btnRilevaBarcode.setText(Utility.mem().getLbl("RILEVAQRCODE"));
        btnRilevaBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The module flag decides between code entry and the camera scanner.
                if(CityGram.getModulo("QRCODECONDCODICE")){
                    verificaConCodice();
                }else{
                    // Goes through launchActivity so the camera permission is checked before the
                    // scanner opens.
                    launchActivity(SimpleScannerActivity.class);
                }
            }
        });


        Button bttVaiAvantiQRCode = (Button) findViewById(R.id.bttVaiAvantiQRCode);
        bttVaiAvantiQRCode.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        bttVaiAvantiQRCode.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        bttVaiAvantiQRCode.setText(Utility.mem().getLbl("VAIALLOSTEPFINALE"));
        bttVaiAvantiQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText edtExtra = (EditText) findViewById(R.id.edtExtraData);
                // Empty text blocks progress unless the field is INVISIBLE; an INVISIBLE field
                // with empty text passes and stores an empty extraData3.
                if(edtExtra.getText().toString().equals("") && edtExtra.getVisibility()!= View.INVISIBLE){
                    Utility.mem().showMSG("BODYERRQRCODE","TITLEERRQRCODE",QRCodeActivity.this);
                }else{
                    // Stored in the shared state for the final cart step to read.
                    Utility.mem().extraData3 = edtExtra.getText().toString();
                    Intent i = new Intent(getApplicationContext(), LastStepCartActivity.class);
                    startActivity(i);
                }
            }
        });
        // Stays hidden until onResume sees both extra values filled.
        bttVaiAvantiQRCode.setVisibility(View.INVISIBLE);

        EditText edtExtra = (EditText) findViewById(R.id.edtExtraData);
        new Custom().numeroQrCodeObbligatorio(edtExtra);
        edtExtra.setHint(Utility.mem().getLbl("INSERISCINUMOMBRELLONE"));

    }



    /**
     * With camera permission already granted, clss starts at once; otherwise the permission is
     * requested and the start is deferred to onRequestPermissionsResult.
     */
    public void launchActivity(Class<?> clss) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The target class is kept only while camera permission is pending, so the screen can
            // be opened once the request returns granted.
            mClss = clss;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, clss);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The deferred screen opens only if the code matches, the result array is non-empty with
        // its first entry granted, and a class was stored. On denial nothing happens, and mClss
        // keeps its value.
        if (requestCode == ZXING_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mClss != null) {
            startActivity(new Intent(this, mClss));
        }
    }
}
