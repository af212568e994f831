/*
 * Full-screen kiosk screen offering two choices: identify with a scanned QR code, or go straight
 * to the digital menu. Choosing the QR option reveals an input field fed by a scanner. A key with
 * code 66 takes the field's text, disables the field and hands the text to checkQrCode.
 * checkQrCode splits the text on underscores, checks the location part against the stored
 * location, and posts the text to the service. checkVaiAvanti reads the reply; on "OK" it stores
 * the user's name and token in the shared Utility.mem() state and shows a welcome dialog that
 * leads to the menu. Any failure goes to showError, whose retry button reopens input.
 */
package com.lanbevo.citypizza.CityPizza.Kiosk;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.StringTokenizer;

import org.json.JSONArray;

public class KioskUtente extends AppCompatActivity {

    /**
     * Set when a scanned value is submitted so that further key events are ignored; within this
     * class only the retry button in showError sets it back to false.
     */
    public boolean justCalled = false;

    /**
     * Assigned in vaiAlCheckToken and dismissed by checkVaiAvanti or the request's failure
     * handler, so neither of those may run before vaiAlCheckToken.
     */
    public ProgressDialog dialogGeneral;
    public int logoInt = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_kiosk_utente);

        // Installs a ViewPump interceptor that applies the default font to views inflated through
        // the context wrapped in attachBaseContext.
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
        // Wrapping the base context is what lets the ViewPump interceptors act on views inflated
        // by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initView() {
        customizzami();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the current one in the shared state each time it returns to
        // the foreground, not only on creation.
        Utility.mem().crt = this;
    }

    private void customizzami() {

        // Window.setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Color.parseColor throws IllegalArgumentException if ColorTabBar is not a colour
            // string it can parse.
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }

        ConstraintLayout consR = (ConstraintLayout) findViewById(R.id.mainConstr);
        consR.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));

        TextView txtOpt1 = (TextView) findViewById(R.id.txtOpt1);
        txtOpt1.setText(Utility.mem().getLbl("HOAPP"));
        TextView txtOpt2 = (TextView) findViewById(R.id.txtOpt2);
        txtOpt2.setText(Utility.mem().getLbl("NONHOAPP"));

        ((TextView) findViewById(R.id.txtOpt1)).setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
        ((TextView) findViewById(R.id.txtOpt2)).setTextColor(Color.parseColor(Utility.mem().ColorTabBar));

        ((TextView) findViewById(R.id.txtQrCode)).setText(Utility.mem().getLbl("INFOQRCODEAPP"));

        ((EditText) findViewById(R.id.edtQrCode)).setHint(Utility.mem().getLbl("INFOQRCODEAPPPLACEHOLDER"));


        // The image URL is baseURL followed by the folder string resource and the file name; with
        // baseURL B and folder F it becomes B + F + "/account.jpg".
        ImageView imgOpt1 = (ImageView) findViewById(R.id.imgOpt1);
        Log.i("GINGU", Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/account.jpg");
        Picasso.get()
                .load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/account.jpg")
                .into(imgOpt1);


        ImageView imgOpt2 = (ImageView) findViewById(R.id.imgOpt2);
        Log.i("GINGU", Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/noaccount.jpg");
        Picasso.get()
                .load(Utility.mem().baseURL + Utility.mem().ma.getResources().getString(R.string.folder) + "/noaccount.jpg")
                .into(imgOpt2);

        // One drawable instance backs both option panels, so a later change to it shows on both.
        GradientDrawable draw = new GradientDrawable();
        draw.setCornerRadius(40);
        draw.setColor(Color.WHITE);

        View v = findViewById(R.id.viewOpt1);
        v.setBackground(draw);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the screen to the scan field instead of opening another activity.
                rilevaQRCODE();
            }
        });

        v = findViewById(R.id.viewOpt2);
        v.setBackground(draw);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This option skips identification and opens the menu through the main activity
                // held in the shared state.
                Utility.mem().ma.apriMenuDigitale();
            }
        });


        //CUSTOM GENERALI
        Custom c = new Custom();
        c.setCustomActionBar(getSupportActionBar());
        c.setFontText((TextView) findViewById(R.id.txtOpt1), false, 40);
        c.setFontText((TextView) findViewById(R.id.txtOpt2), false, 40);
        c.setFontText((TextView) findViewById(R.id.txtTorna), false, 30);


        // Focus is taken at setup, and again when the field is shown, so scanner keystrokes land
        // in this field.
        EditText edit = ((EditText) findViewById(R.id.edtQrCode));

        // The QR code arrives from a scanner acting as a keyboard, so the soft keyboard stays hidden
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            edit.setShowSoftInputOnFocus(false);
        else
            edit.setTextIsSelectable(true);
        edit.requestFocus();

        // The listener receives the scanner's keystrokes, because the field holds focus and the
        // soft keyboard is suppressed.
        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("GINGU", keyCode + "");

                // onKey is called for both the press and the release of a key. justCalled makes
                // only the first event submit, and returning true consumes both.
                if (keyCode == 66) {
                    if (!justCalled) {
                        justCalled = true;
                        // The text is read before the field is cleared, which would otherwise lose
                        // it.
                        String txtInput = ((EditText) v).getText().toString();
                        Log.i("GINGU", "ACQUISICOOOO");
                        ((EditText) v).setText("");
                        ((EditText) v).clearFocus();
                        ((EditText) v).setEnabled(false);


                        // The field stays disabled from here until showError re-enables it.
                        checkQrCode(txtInput);
                    }
                    return true;
                }

                // Other key codes are not consumed, so the scanned characters are typed into the
                // field normally.
                return false;
            }
        });

        TextView txtTorna = findViewById(R.id.txtTorna);
        txtTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to the activity below it in the back stack.
                finish();
            }
        });

        // OR-ing the underline flag keeps the paint flags already set on the view.
        txtTorna.setPaintFlags(txtTorna.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);

    }


    /**
     * Reopens the scan field and focuses it, then shows a modal error. justCalled is cleared only
     * by the dialog's retry button, so a scan that finishes before that button is pressed is read
     * but not submitted.
     */
    private void showError() {
        EditText edit = ((EditText) findViewById(R.id.edtQrCode));
        edit.setEnabled(true);
        edit.requestFocus();

        Custom c = new Custom();
        // The dialog is not cancelable, so the retry button is the only way out of it and the only
        // path that resets justCalled.
        new MaterialStyledDialog.Builder(KioskUtente.this)
                .setDescription("")
                .setTitle(c.getCustomFont(Utility.mem().getLbl("ERRKIOSKQRCODE"), true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderDrawable(c.logoInt)
                .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
                .setHeaderColor(R.color.red)
                .withDarkerOverlay(true)
                .setCancelable(false)
                .setPositiveText(c.getCustomFont(Utility.mem().getLbl("RIPROVA"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        justCalled = false;
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void vaiAlCheckToken(final String token, final String location, final String txtInput) {
        // The progress dialog is created here and dismissed in checkVaiAvanti, or on a failed
        // request.
        dialogGeneral = Utility.createProgressDialog(this);

        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        // The first argument false keeps the client's SSL certificate checks. 80 and 443 are the
        // HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // The server receives the whole scanned text as tokenString, not just the part before the
        // underscore, along with the location as IDLocation.
        RequestParams params = new RequestParams();
        params.add("tokenString", txtInput);
        params.add("IDLocation", location);

        // The language is appended to the query string; with lang "it" the URL ends in
        // "?action=checkQrCode&IDLang=it".
        client.post(Utility.mem().urlService + "?action=checkQrCode&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU", "RESULT:" + res + Utility.mem().urlService);
                // The token passed on is the part before the underscore; checkVaiAvanti stores it
                // as the kiosk user's token on success.
                checkVaiAvanti(res, token);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                // The progress dialog is closed before the error dialog opens, so the two do not
                // overlap.
                dialogGeneral.dismiss();
                showError();
            }
        });

    }

    /**
     * Traced with stored location "12": "ABC_12" gives token "ABC" and location "12" and sends a
     * request. "ABC" has one token and fails. An empty string has none and fails. "ABC_12_X"
     * ignores the third token and behaves like "ABC_12". StringTokenizer skips empty tokens, so
     * "_12" yields only "12" and fails.
     */
    public void checkQrCode(final String txtInput) {
        Log.i("GINGU", "CHIAMO QRCODE");

        // Expected format: <token>_<location>
        StringTokenizer st = new StringTokenizer(txtInput, "_");

        if (st.hasMoreTokens()) {
            final String token = st.nextToken();
            if (st.hasMoreTokens()) {
                final String location = st.nextToken();
                // A location that differs from the stored one, compared case-sensitively, is
                // rejected locally without any network call.
                if (!location.equals(Utility.mem().location)) {
                    showError();
                } else {
                    vaiAlCheckToken(token, location, txtInput);
                }
            } else {
                showError();
            }
        } else {
            showError();
        }
    }


    /**
     * Parses the server reply as a JSON array. Only the first element is examined, because of the
     * return after it. An empty array or a parse failure of the whole string shows the error.
     */
    public void checkVaiAvanti(String res, String tokenNew) {
        // Dismissing first closes the progress dialog on every path through this method, including
        // a parse failure.
        dialogGeneral.dismiss();
        try {
            JSONArray m_jArry = new JSONArray(res);
            for (int i = 0; i < m_jArry.length(); i++) {
                try {
                    // The comparison with "OK" is exact and case-sensitive. A reply such as
                    // [{"res":"OK","nome":"..."}] reaches the welcome branch, and any other value
                    // of "res" shows the error.
                    if (m_jArry.getJSONObject(i).getString("res").equals("OK")) {
                        // Both values are written to the shared state before the dialog, so the
                        // menu opened afterwards can read them.
                        Utility.mem().nomeUtenteKiosk = m_jArry.getJSONObject(i).getString("nome");
                        Utility.mem().tokenUtenteKiosk = tokenNew;


                        Custom c = new Custom();
                        new MaterialStyledDialog.Builder(KioskUtente.this)
                                .setDescription(c.getCustomFont(Utility.mem().getLbl("TITLEBENVENUTOKIOSK"), false))
                                .setTitle(c.getCustomFont(Utility.mem().getLbl("Benvenuto ") + m_jArry.getJSONObject(i).getString("nome"), true))
                                .setStyle(Style.HEADER_WITH_ICON)
                                .setIcon(c.logoInt)
                                .setHeaderColor(R.color.white)
                                .withDarkerOverlay(true)
                                .setCancelable(false)
                                .setPositiveText(c.getCustomFont(Utility.mem().getLbl("VAI AVANTI"), true))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        // The menu is opened first, then this screen is finished
                                        // so that going back does not return to the scan step.
                                        Utility.mem().ma.apriMenuDigitale();
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        showError();
                    }
                    // Reached only when the element was read without an exception. If reading
                    // element i throws, the catch below logs it and the loop moves on to element
                    // i+1.
                    return;
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }

            }
            // Reached when the array is empty or when reading every element threw.
            showError();
        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());
            showError();
        }
    }

    /**
     * Swaps the option panels for the scan field. INVISIBLE, unlike GONE, keeps the hidden views'
     * layout space, so the remaining views do not shift.
     */
    private void rilevaQRCODE() {
        findViewById(R.id.imgArrow).setVisibility(View.VISIBLE);
        findViewById(R.id.edtQrCode).setVisibility(View.VISIBLE);
        // Focusing the field as it appears makes the scanner's keystrokes land in it.
        findViewById(R.id.edtQrCode).requestFocus();
        findViewById(R.id.txtQrCode).setVisibility(View.VISIBLE);

        findViewById(R.id.txtOpt1).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtOpt2).setVisibility(View.INVISIBLE);

        findViewById(R.id.viewOpt1).setVisibility(View.INVISIBLE);
        findViewById(R.id.viewOpt2).setVisibility(View.INVISIBLE);

        findViewById(R.id.imgOpt1).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgOpt2).setVisibility(View.INVISIBLE);

    }


}
