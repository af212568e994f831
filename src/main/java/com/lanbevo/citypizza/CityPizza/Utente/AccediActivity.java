/*
 * Shows the entry screen where a user registers, logs in, recovers a password or, when enabled,
 * signs in with Facebook. Button labels come from Utility.mem().getLbl and colours from the shared
 * Utility.mem() settings. The Facebook path runs from the LoginButton, through onActivityResult
 * into callbackManager, then to onSuccess and fetchProfile. fetchProfile asks for a phone number
 * and hands the profile to Utility.checkLogin. On each resume the activity registers itself as
 * Utility.mem().crt and closes once a user is logged in. It also uses up any pending auto-login
 * credentials, at most once.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONObject;

/**
 * Login screen. Its callbackManager exists only while the Facebook module is on.
 */
public class AccediActivity extends AppCompatActivity {
    /**
     * Created in initFacebook only when the LOGINFACEBOOK module is on; it is the bridge that
     * hands activity results to the LoginButton callback.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accedi);
        // The action bar title, like every visible string here, is looked up by label key in the
        // shared Utility.mem() store.
        getSupportActionBar().setTitle(Utility.mem().getLbl("ACCEDIOENTRA"));

        // Facebook setup comes first so the login button's visibility is decided before initView
        // styles and labels the other controls.
        initFacebook();
        initView();
        // Sets the process-wide ViewPump configuration. The wrapper installed in attachBaseContext
        // uses it to apply the default SourceSansPro font and the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    /**
     * Reveals and wires the Facebook LoginButton only when CityGram reports the LOGINFACEBOOK
     * module as active; otherwise the button keeps its layout visibility and callbackManager stays
     * unset.
     */
    private void initFacebook() {
        Log.i("GINGU", "PROVO MOSTRO BOTTONE");
        if (CityGram.getModulo("LOGINFACEBOOK")) {
            // The SDK is initialised with this activity before the LoginButton is used or
            // registered.
            FacebookSdk.sdkInitialize(this);
            Log.i("GINGU", "MOSTRO BOTTONE");
            LoginButton btt = (LoginButton) findViewById(R.id.login_button);
            btt.setVisibility(View.VISIBLE);

            callbackManager = CallbackManager.Factory.create();
            LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
            loginButton.setReadPermissions("user_friends");
            loginButton.setReadPermissions("public_profile");
            loginButton.setReadPermissions("email");
            // The result reaches this callback only through callbackManager.onActivityResult. A
            // success starts the profile lookup, while cancel and error are only logged and leave
            // the screen as it is.
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.i("GINGU", "FACBOOOOOOOOOOOO LOGIN");
                    // Refreshes the cached Profile in the background. The data used for login
                    // comes from the separate Graph request in fetchProfile.
                    Profile.fetchProfileForCurrentAccessToken();
                    fetchProfile();
                }

                @Override
                public void onCancel() {
                    Log.i("GINGU", "FACEBOOK CANCEL");
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.i("GINGU", "FACBOOOOOOOOOOOO ERROR");
                }
            });
        }
    }

    /**
     * Sends an asynchronous Graph "me" request for the current access token. When it completes, it
     * shows a dialog asking for a phone number, but only if no user with a token is logged in yet.
     */
    private void fetchProfile() {
        Log.i("GINGU", "ACCESS FB:" + AccessToken.getCurrentAccessToken());
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The dialog appears only when there is no logged user, or when the logged
                        // user's token is the empty string. A user who already has a token gets no
                        // prompt.
                        if ((Utility.mem().getUserLogged(getApplicationContext()) == null) || (Utility.mem().getUserLogged(getApplicationContext()).token.equals(""))) {
                            final Custom custom = new Custom();
                            // Ask for the phone number before completing the Facebook login
                            LinearLayout ln = new LinearLayout(AccediActivity.this);
                            ln.setOrientation(LinearLayout.VERTICAL);
                            final EditText edt = new EditText(AccediActivity.this);
                            edt.setHint(Utility.mem().getLbl("PHONE") + "...");
                            ln.addView(edt);
                            // Color.parseColor throws IllegalArgumentException if ColorBgBtn is
                            // not a valid colour string, so the shared colour settings must hold
                            // parseable values.
                            int color = Color.parseColor(Utility.mem().ColorBgBtn);
                            new MaterialStyledDialog.Builder(AccediActivity.this)
                                    .setTitle(custom.getCustomFont(Utility.mem().getLbl("PRENDITELTITLE"), true))
                                    .setDescription(custom.getCustomFont(Utility.mem().getLbl("PRENDITELBODY"), false))
                                    .setStyle(Style.HEADER_WITH_TITLE)
                                    .setHeaderColorInt(color)
                                    .setCustomView(ln, 20, 10, 20, 10)
                                    .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("ENTRA"), true))
                                    .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            try {
                                                // Passes an empty user and password, "FACEBOOK" as
                                                // the login type, and the Graph id, access token,
                                                // first name, last name and email, plus the typed
                                                // phone. If any of these fields is missing, or
                                                // object is null, the exception is caught and the
                                                // LOGINERRATO error is shown.
                                                Utility.checkLogin(AccediActivity.this, "", "", true, "FACEBOOK", object.getString("id"),
                                                        AccessToken.getCurrentAccessToken().getToken(),
                                                        object.getString("first_name"),
                                                        object.getString("last_name"),
                                                        object.getString("email"),
                                                        edt.getText().toString());
                                            } catch (Exception e) {
                                                Log.i("GINGU", "FACEBOOK: " + e.getMessage());
                                                Utility.mem().showError("LOGINERRATO", AccediActivity.this);
                                            }
                                        }
                                    })
                                    .show();

                        }
                    }
                });
        // The fields parameter limits the Graph response to these keys and must be set before
        // executeAsync. The callback above reads id, first_name, last_name and email from it.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("GINGU", "ONACTIVITYRESULT");
        Log.i("GINGU", "" + Utility.mem().ma);

        // Forwarding here is what lets the LoginButton callback fire. It is called before super so
        // the Facebook result is handled first.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.v("GINGU", "onActivityResult called requestCode " + requestCode + " resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept inflation, so the Calligraphy font
        // settings reach this activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the current one in the shared Utility.mem() state, for code
        // that needs the foreground screen.
        Utility.mem().crt = this;
        Log.i("GINGU", "ONRESUME");
        // Once any user is logged in, for example after checkLogin succeeds and the user comes
        // back here, the screen closes itself. finish() does not return early, so the check below
        // still runs in the same call.
        if (Utility.mem().getUserLogged(getApplicationContext()) != null) {
            Log.i("GINGU", "CHIUDO TUTTO");
            finish();
        }
        // Pending auto-login credentials are used only when both are non-empty and are cleared
        // right after. For example, user "a" with password "b" triggers one checkLogin, and the
        // next resume sees "" and skips it.
        if (!Utility.mem().autoLoginUser.equals("") && !Utility.mem().autoLoginPwd.equals("")) {
            Utility.checkLogin(this, Utility.mem().autoLoginUser, Utility.mem().autoLoginPwd, true, "", "", "", "", "", "", "");
            Utility.mem().autoLoginUser = "";
            Utility.mem().autoLoginPwd = "";

        }
    }

    /**
     * Applies the shared colours to the status bar, action bar and three buttons, then sets their
     * fonts and sizes through Custom.
     */
    private void customizzami() {
        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));

        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        ((Button) findViewById(R.id.bttRegistrati)).setTextColor(Color.parseColor(Utility.mem().ColorBg));
        ((Button) findViewById(R.id.bttRegistrati)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((Button) findViewById(R.id.bttAccedi)).setTextColor(Color.parseColor(Utility.mem().ColorBg));
        ((Button) findViewById(R.id.bttAccedi)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((Button) findViewById(R.id.bttPasswordDimenticata)).setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
        ((Button) findViewById(R.id.bttPasswordDimenticata)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);
        Custom custom = new Custom();
        custom.setFontButton((Button) findViewById(R.id.bttRegistrati), true, 24, true);
        custom.setFontButton((Button) findViewById(R.id.bttAccedi), true, 24, true);
        custom.setFontButton((Button) findViewById(R.id.bttPasswordDimenticata), false, 20, true);
        custom.setFontText((TextView) findViewById(R.id.txtIntro), true, 22);
        custom.setFontText((TextView) findViewById(R.id.txtOppure), true, 18);

    }

    /**
     * Styles the screen first, then sets label texts and attaches the click handlers for register,
     * login and password recovery.
     */
    private void initView() {
        customizzami();
        ((TextView) findViewById(R.id.txtIntro)).setText(Utility.mem().getLbl("CISIAMO"));
        ((TextView) findViewById(R.id.txtOppure)).setText(Utility.mem().getLbl("OPPURE"));
        Button bttT = (Button) findViewById(R.id.bttRegistrati);
        bttT.setText(Utility.mem().getLbl("REGISTRATIBTT"));
        bttT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apriRegistrati();
            }
        });
        Button bttA = (Button) findViewById(R.id.bttAccedi);
        bttA.setText(Utility.mem().getLbl("ACCEDI"));
        bttA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginDialog();
            }
        });
        Button bttP = (Button) findViewById(R.id.bttPasswordDimenticata);
        bttP.setText(Utility.mem().getLbl("RECPWD"));
        bttP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.showLoginRecuperaPassword(AccediActivity.this);
            }
        });
    }

    /**
     * Opens registration and finishes this screen, so going back from registration does not return
     * to the login choice.
     */
    private void apriRegistrati() {
        startActivity(new Intent(getApplicationContext(), RegistratiActivity.class));
        finish();
    }

    /**
     * The login dialog itself, and what happens after it, is handled by Utility.showLoginDialog
     * with this activity and the flag true.
     */
    private void showLoginDialog() {
        Utility.showLoginDialog(this, true);
    }
}
