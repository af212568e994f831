/*
 * Builds the account tab. When a user is stored with a non-empty token, it shows a profile screen
 * with a list of detail rows; otherwise it shows a login and registration screen, and on either
 * screen it sets up the Facebook login button when the LOGINFACEBOOK module is on. The row list
 * dettagli is filled in stages: fillAllData adds the local rows, caricaPrimaIDettagli (with
 * COINPREMI on) appends coin and credit rows from the server, and controllaSeAdmin appends
 * managed-location rows for admins of an aggregator build before calling fillData, which attaches
 * the adapter and the click handling. Row clicks either open other activities or show dialogs that
 * edit the shared user Utility.mem().u and post it with salvaUtente, which rebuilds the list the
 * same way. Labels, colours, the logged user, the host activity ma and the service URL all come
 * from the Utility.mem() singleton.
 */
package com.lanbevo.citypizza.CityPizza.ui.Account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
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
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Convenzioni.ConvenzioniActivity;
import com.lanbevo.citypizza.CityPizza.Convenzioni.MyQrCodeActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.DatePickerFragment;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Coupon.CouponActivity;
import com.lanbevo.citypizza.CityPizza.Credito.DettaglioCreditoActivity;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Gaming.GamingListArea;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.UserDetail;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.SpinWheel.SpinWheelActivity;
import com.lanbevo.citypizza.CityPizza.Utente.ElencoCarteActivity;
import com.lanbevo.citypizza.CityPizza.Utente.InvitaAmicoActivity;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;
import com.lanbevo.citypizza.CityPizza.Utente.UserDetailListAdapter;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen is chosen from the login state when the view is created, so logging in or out takes
 * effect when this tab's view is built again; the logout paths below call ma.cambiaFragment for
 * this reason.
 */
public class AccountFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Root view of whichever screen onCreateView built last, set on both paths; sistemaButtonFb
     * looks up the exit and Facebook buttons in it.
     */
    View crtView;

    private String mParam1;
    private String mParam2;
    /**
     * Root of the logged-in screen only, set at the start of initUserLogged; fillData finds the
     * list inside it, so the list-loading chain must start after this field is set.
     */
    View generalView;
    /**
     * Created in initFacebook and registered with the login button there; onActivityResult hands
     * each activity result back through it so the Facebook callback can fire.
     */
    private CallbackManager callbackManager;

    public AccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AccountFragment.
     */
    public static AccountFragment newInstance(String param1, String param2) {
        // The strings travel in the arguments Bundle rather than in fields, so Android restores
        // them when it recreates the fragment, and onCreate reads them back from there.
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null when the fragment was built with the empty constructor instead
        // of newInstance; in that case both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View cntView = null;
        // A stored user whose token is the empty string counts as logged out, so both the user and
        // a non-empty token are required to show the profile screen.
        if(Utility.mem().getUserLogged(getContext())!=null && !Utility.mem().getUserLogged(getContext()).token.equals("")) {
            cntView = initUserLogged(inflater,container);
            crtView = cntView;
            // initFacebook runs on both screens, but sistemaButtonFb runs only on the logged-in
            // one and only afterwards, because initFacebook makes the login button visible and
            // sistemaButtonFb then decides between it and the exit button.
            initFacebook(cntView);
            sistemaButtonFb();
        } else {
            cntView = initUserNotLogged(inflater,container);
            crtView = cntView;
            initFacebook(cntView);
        }

        // A value of "1" for R.string.isAggregatore marks an aggregator build. In that build, when
        // Utility.mem().myAddress is not empty, the address becomes the action bar title, the
        // action bar is then hidden, and from Lollipop on the fullscreen flag is cleared from the
        // host window.
        if(this.getResources().getString(R.string.isAggregatore)!=null && this.getResources().getString(R.string.isAggregatore).equals("1")) {
            if(!Utility.mem().myAddress.equals("")) {
                Utility.mem().ma.getSupportActionBar().setTitle(Utility.mem().myAddress);

                Utility.mem().ma.getSupportActionBar().hide();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Utility.mem().ma.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }

        container.invalidate();

        return cntView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("GINGU", "ONACTIVITYRESULT");
        Log.i("GINGU", ""+Utility.mem().ma);
        // The CallbackManager routes the login result to the callback registered in initFacebook,
        // which gets onSuccess, onCancel or onError; the Fragment super call then runs its usual
        // handling.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.v("GINGU", "onActivityResult called requestCode "+requestCode+" resultCode "+resultCode);
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * When LOGINFACEBOOK is on, exactly one of the two buttons is shown. With no current Facebook
     * token, the app's exit button is visible and the Facebook button hidden. With a token, the
     * Facebook button is shown and the exit button hidden. INVISIBLE rather than GONE keeps the
     * hidden button's space in the layout.
     */
    private void sistemaButtonFb() {
        if(CityGram.getModulo("LOGINFACEBOOK")) {
            if (AccessToken.getCurrentAccessToken() == null) {
                crtView.findViewById(R.id.bttEsci).setVisibility(View.VISIBLE);
                crtView.findViewById(R.id.login_button).setVisibility(View.INVISIBLE);
            } else {
                crtView.findViewById(R.id.login_button).setVisibility(View.VISIBLE);
                crtView.findViewById(R.id.bttEsci).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sends a Graph API request for the current user's fields. In its callback, when the app has
     * no logged user but Facebook has a token, it asks for a phone number and, on confirmation,
     * hands the Facebook id, token, names, email and phone to Utility.checkLogin with the login
     * type FACEBOOK.
     */
    private void fetchProfile(){
        Log.i("GINGU","ACCESS FB:"+AccessToken.getCurrentAccessToken());
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A new tracker is made on every completion. When the Facebook token changes to
                // none, which means Facebook logout, it logs the app user out and switches the
                // host to the home tab.
                AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                        if(newAccessToken == null) {
                            //User logged out
                            Log.i("GINGU", "LOGOUT FACEBOOOOK");

                            Utility.mem().logoutUser();
                            Utility.mem().ma.cambiaFragment(R.id.navigation_home);

                        }
                    }
                };

                try {

                    // The phone dialog appears only when the app has no user with a token and
                    // Facebook still has a current token. A user already logged in to the app sees
                    // nothing, and the response is otherwise ignored.
                    if((Utility.mem().getUserLogged(getContext())==null || Utility.mem().getUserLogged(getContext()).token.equals("")) && AccessToken.getCurrentAccessToken()!=null) {
                        Custom cst = new Custom();
                        LinearLayout lnrEdt = new LinearLayout(Utility.mem().ma);
                        lnrEdt.setOrientation(LinearLayout.VERTICAL);

                        final EditText edt = new EditText(Utility.mem().ma);
                        edt.setHint(Utility.mem().getLbl("PHONE") + "...");
                        lnrEdt.addView(edt);

                        // ColorBgBtn must be a colour string that Color.parseColor accepts, such
                        // as "#RRGGBB"; any other value throws, and the outer catch only logs it,
                        // so no dialog is shown.
                        int clr = Color.parseColor(Utility.mem().ColorBgBtn);

                        new MaterialStyledDialog.Builder(Utility.mem().ma)
                                .setTitle(cst.getCustomFont(Utility.mem().getLbl("PRENDITELTITLE"), true))
                                .setDescription(cst.getCustomFont(Utility.mem().getLbl("PRENDITELBODY"), false))
                                .setStyle(Style.HEADER_WITH_TITLE)
                                .setHeaderColorInt(clr)

                                .setCustomView(lnrEdt, 20, 10, 20, 10)
                                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("ENTRA"), true))
                                .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        try {
                                            // object is the Graph response. getString throws when
                                            // a field is absent, for example email when it was not
                                            // shared, and the catch only logs, so checkLogin is
                                            // not reached. The phone is read from the field only
                                            // at the moment of confirmation.
                                            Utility.checkLogin(Utility.mem().ma, "", "", false, "FACEBOOK", object.getString("id"), com.facebook.AccessToken.getCurrentAccessToken().getToken(), object.getString("first_name"), object.getString("last_name"), object.getString("email"), edt.getText().toString());
                                        } catch (Exception err) {
                                            Log.i("GINGU", "FACEBOOK: " + err.getMessage());
                                        }

                                    }
                                })

                                .show();

                    }
                } catch (Exception err) {
                    Log.i("GINGU", "FACEBOOK: "+err.getMessage());
                }
            }
        });
        Bundle parameters = new Bundle();
        // These fields decide which keys object holds in onCompleted; the click handler above
        // reads id, first_name, last_name and email from it.
        parameters.putString("fields", "id,name,link,email,first_name,last_name");
        request.setParameters(parameters);
        // executeAsync returns at once; onCompleted runs later with the response, after this
        // method has returned.
        request.executeAsync();
    }

    private void initFacebook(View cntView) {
        Log.i("GINGU","PROVO MOSTRO BOTTONE FRAGMENT");
        // With LOGINFACEBOOK off, nothing is set up, callbackManager is not created, and the login
        // button keeps its layout visibility.
        if(CityGram.getModulo("LOGINFACEBOOK")) {

            Log.i("GINGU","MOSTRO BOTTONE");
            LoginButton loginButton = (LoginButton) cntView.findViewById(R.id.login_button);

            loginButton.setVisibility(View.VISIBLE);
            // A fresh CallbackManager is made each time a view is built, replacing the previous
            // one, and the button below registers with it.
            callbackManager = CallbackManager.Factory.create();
            // If using in a fragment
            loginButton.setReadPermissions("user_friends");
            loginButton.setReadPermissions("public_profile");
            loginButton.setReadPermissions("email");
            // Attaching the button to this fragment sends the login activity's result to this
            // fragment's onActivityResult instead of only to the host activity's.
            loginButton.setFragment(this);

            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.i("GINGU", "FACBOOOOOOOOOOOO LOGIN");
                    Log.i("GINGU", loginResult.getAccessToken().getUserId());

                    // Refreshes the SDK's cached Profile for the new token. fetchProfile then
                    // sends its own Graph request, which may ask the user for a phone number.
                    Profile.fetchProfileForCurrentAccessToken();

                    fetchProfile();
                }

                @Override
                public void onCancel() {
                    Log.i("GINGU","FACEBOOK CANCEL");
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.i("GINGU", "FACBOOOOOOOOOOOO ERROR");
                }

            });

            // Also runs during setup, so a Facebook session that already exists when the screen
            // opens goes through the same check as a fresh login; fetchProfile itself decides
            // whether to prompt.
            fetchProfile();
        }

    }

    /**
     * Rows of the logged-in list, used both by the adapter and by the click handler, which reads
     * them by position. caricaPrimaIDettagli and controllaSeAdmin append to it from their network
     * callbacks, and only fillAllData clears it.
     */
    final List<UserDetail> dettagli = new ArrayList<UserDetail>();

    /**
     * Clears the list and adds the rows that need no request, in on-screen order. Optional rows
     * depend on module switches or on the user having a delivery point, so the position of any row
     * after email, phone and address varies.
     */
    private void fillAllData(User us) {
        dettagli.clear();

        UserDetail user4 = new UserDetail();
        user4.type="EMAIL";
        user4.icon = R.drawable.email;
        user4.value=us.email;
        dettagli.add(user4);

        UserDetail user = new UserDetail();
        user.type="PHONE";
        user.icon = R.drawable.phone;
        user.value=us.phone;
        dettagli.add(user);

        UserDetail user2 = new UserDetail();
        user2.type="ADDRESS";
        user2.icon = R.drawable.address;
        user2.value=us.address;
        dettagli.add(user2);

        if(CityGram.getModulo("DATADINASCITA")) {
            UserDetail user6 = new UserDetail();
            user6.type = "DATADINASCITA";
            user6.icon = R.drawable.address;
            try {
                // The stored date is expected as year-month-day and is shown day first; for
                // example "2001-04-23" splits into "2001", "04", "23" and becomes "23-04-2001". An
                // empty value is shown as stored.
                if (!us.datanascita.trim().equals("") ) {
                    // If there are fewer than three parts, nextToken throws; a null date throws on
                    // trim. In both cases the catch only logs, the value stays unset, and the row
                    // is still added.
                    StringTokenizer token = new StringTokenizer(us.datanascita.trim(), "-");
                    String year = token.nextToken();
                    String month = token.nextToken();
                    String day = token.nextToken();
                    user6.value = day + "-" + month + "-" + year;
                } else {
                    user6.value = us.datanascita;
                }

            } catch (Exception err) {
                Log.i("GINGU", "error parse data di nascita");
            }
            dettagli.add(user6);

        }

        UserDetail user5 = new UserDetail();
        user5.type="CHANGEPWD";
        user5.icon = R.drawable.salvadanaio;
        // The label text doubles as the lookup key here, and getLbl maps it to the text that is
        // shown.
        user5.value= Utility.mem().getLbl("Cambia password");
        dettagli.add(user5);

        UserDetail user3 = new UserDetail();
        user3.type="MIEICOUPON";
        user3.icon = R.drawable.salvadanaio;
        user3.value=Utility.mem().getLbl("I miei coupon");
        dettagli.add(user3);
        
        if(CityGram.getModulo("SAVECARDSTRIPE")) {
            UserDetail user4c = new UserDetail();
            user4c.type = "SAVECARDSTRIPE";
            user4c.icon = R.drawable.salvadanaio;
            user4c.value = Utility.mem().getLbl("DESCRCARTESALVATE");
            dettagli.add(user4c);
        }

        // The delivery-point row appears only when the user has a delivery point and its name is
        // not empty; the value shown is that name.
        if(us.puntoConsegna!=null && !us.puntoConsegna.nome.equals("")) {
            UserDetail user5b = new UserDetail();
            user5b.type = "PUNTOCONSEGNA";
            user5b.icon = R.drawable.address;
            user5b.value = us.puntoConsegna.nome;
            dettagli.add(user5b);
        }

        UserDetail user7 = new UserDetail();
        user7.type="QRCODE";
        user7.icon = R.drawable.salvadanaio;
        user7.value= Utility.mem().getLbl("Qr Code");
        dettagli.add(user7);

        if(CityGram.getModulo("CONVENZIONI")) {
            UserDetail user8 = new UserDetail();
            user8.type = "CONVENZIONI";
            user8.icon = R.drawable.salvadanaio;
            user8.value = Utility.mem().getLbl("CONVENZIONI");
            dettagli.add(user8);
        }

    }

    /**
     * Inflates the logged-in layout into generalView, fills the local rows and starts the
     * asynchronous chain that ends in fillData. The chain returns before the list is attached, so
     * the list appears empty until a callback calls fillData. It also wires the exit and
     * password-recovery buttons.
     */
    private View initUserLogged(LayoutInflater inflater, ViewGroup container) {
        generalView = inflater.inflate(R.layout.activity_user_logged, container, false);

        TextView txtTitle = (TextView) generalView.findViewById(R.id.txtTitle);
        txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorText));

        User us = Utility.mem().getUserLogged(getContext());
        txtTitle.setText(us.nome);


        fillAllData(us);

        // With COINPREMI on, the chain starts with the getUser request, which calls
        // controllaSeAdmin when it finishes; otherwise it starts at controllaSeAdmin directly.
        // fillData is called only from controllaSeAdmin.
        if(CityGram.getModulo("COINPREMI")) {

            caricaPrimaIDettagli();
        } else {

            controllaSeAdmin();
        }

        Button btt = (Button) generalView.findViewById(R.id.bttEsci);
        btt.setText(Utility.mem().getLbl("ESCI"));
        btt.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
        // MULTIPLY tints the existing background drawable with ColorBg instead of replacing it.
        btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Custom cst2 = new Custom();
                new MaterialStyledDialog.Builder(getContext())
                        .setDescription( cst2.getCustomFont(Utility.mem().getLbl("CONFERMALOGOUT"),false) )
                        .setTitle( cst2.getCustomFont(Utility.mem().getLbl("USCIRE"),true) )
                        .setStyle(Style.HEADER_WITH_TITLE)
                        .setIcon(R.drawable.warningb)
                        .setHeaderColor(R.color.warning)

                        .withDarkerOverlay(true)
                        .setPositiveText(cst2.getCustomFont(Utility.mem().getLbl("ESCI"),true))
                        .setNegativeText( cst2.getCustomFont(Utility.mem().getLbl("ANNULLA"),true) )
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Clears the stored user, then switches to the home tab, so this
                                // fragment is left before its logged-in view is used again.
                                Utility.mem().logoutUser();
                                Utility.mem().ma.cambiaFragment(R.id.navigation_home);
                            }
                        })

                        .show();
            }
        });

        Button btt2 = (Button) generalView.findViewById(R.id.bttCambiaPwd);
        btt2.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
        btt2.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);
        btt2.setText(Utility.mem().getLbl("RECPWD"));
        btt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the shared password-recovery dialog, the same one the logged-out screen
                // uses.
                Utility.showLoginRecuperaPassword(getContext());
            }
        });

        Custom cst = new Custom();
        cst.setFontText(txtTitle,true, 24);
        cst.setFontButton(btt2, true,24,true);
        cst.setFontButton(btt,false,24,true);
        return generalView;
    }

    /**
     * Posts the token, plus location options, to the getUser action. From the first element of the
     * returned array it reads TotCoins and TotCredito, stores them on the shared user, appends
     * coin, credit and invite rows, and then always continues to controllaSeAdmin.
     */
    private void caricaPrimaIDettagli() {
        Log.i("GINGU", "CARICO I DETTAGLI");
        // Without connectivity, a message is shown but the request is still sent; its failure
        // callback then continues the chain.
        if(!Utility.hasConnectivity(Utility.mem().ma,true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        // The three arguments are, in the library's constructor, the no-HTTP-response workaround
        // flag (off) and the ports for http and https.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams requestParams = new RequestParams();
        requestParams.add("token", Utility.mem().getUserLogged(getContext()).token);
        // With CASHBACK on, the request asks for credit expiry to be applied and names the current
        // location; otherwise IDLocation is sent empty.
        if(CityGram.getModulo("CASHBACK")) {
            requestParams.add("usaScadenzaCredito", "1");
            requestParams.add("IDLocation", Utility.mem().location);
        } else {
            requestParams.add("IDLocation", "");
        }

        client.post(Utility.mem().urlService+"?action=getUser",
                requestParams, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.i("GINGUUSER","RESULT:"+responseString+ Utility.mem().urlService);

                        Log.i("GINGU","CARICO I DETTAGLI:"+responseString);
                        try {
                            JSONArray jsnArray = new JSONArray(responseString);
                            // An empty array adds no rows and still goes on to controllaSeAdmin. A
                            // parse error, or a missing or non-numeric TotCoins or TotCredito,
                            // jumps to the catch, which goes on to it without those rows.
                            if(jsnArray.length()>0) {
                                UserDetail user7 = new UserDetail();
                                user7.type = "COIN";
                                user7.icon = R.drawable.salvadanaio;
                                // parseInt throws for a missing or non-numeric count; the catch
                                // below then skips every remaining row and calls controllaSeAdmin.
                                int valCoins = Integer.parseInt(jsnArray.getJSONObject(0).getString("TotCoins"));
                                Utility.mem().u.coins = valCoins;
                                // The row text is the label, a fixed character and the raw
                                // TotCoins string.
                                user7.value = Utility.mem().getLbl("COINSCOLLEZIONATI")+" \uD83D\uDC49 "+jsnArray.getJSONObject(0).getString("TotCoins");

                                if(CityGram.getModulo("GAMINGAREA")) {
                                    // With GAMINGAREA on, the text is wrapped in bold markup and
                                    // an invitation line is added after a line break.
                                    user7.value="<b>"+user7.value+"</b><br/>"+Utility.mem().getLbl("ENTRAGAMINGAREA");
                                }


                                dettagli.add(user7);

                                UserDetail user8 = new UserDetail();
                                user8.type = "CREDITO";
                                user8.icon = R.drawable.salvadanaio;
                                // The credit row depends on the minimum and maximum amounts in the
                                // shared state. For example, with a minimum of 10 and a maximum of
                                // 50: a credit of 60 shows green with 60 and a note that at most
                                // 50 can be used; 30 shows green with no note; 4 shows orange with
                                // the 6 still missing; 0 or less adds no row.
                                Double credito = Double.parseDouble(jsnArray.getJSONObject(0).getString("TotCredito"));
                                Utility.mem().u.credito = credito;
                                if(credito>0) {
                                    if(credito>=Utility.mem().mincashbackCredito) {
                                        user8.value = Utility.mem().getLbl("CREDITORESIDUO") + " \uD83D\uDC49 <b>" + Utility.getPriceFormat(credito)+"</b>";
                                        if(credito>Utility.mem().maxcashbackCredito) {
                                            user8.value = user8.value+"<br/>"+"<small>"+Utility.mem().getLbl("MAXCREDITOUSABILE").replace("[MAX]",Utility.getPriceFormat(Utility.mem().maxcashbackCredito))+"</small>";
                                        }
                                        user8.color="#007506";
                                    } else {
                                        user8.value = Utility.mem().getLbl("TIMANCANOANCORA").replace("[IMPORTO]",Utility.getPriceFormat(Utility.mem().mincashbackCredito-credito));
                                        user8.color="#d68100";
                                    }
                                    dettagli.add(user8);
                                }

                                // The invite row is added only inside this branch, so it needs
                                // both COINPREMI and a non-empty response.
                                if(CityGram.getModulo("INVITAAMICOSMS")) {
                                    UserDetail user9 = new UserDetail();
                                    user9.type = "INVITAAMICOSMS";
                                    user9.icon = R.drawable.salvadanaio;
                                    user9.value = Utility.mem().getLbl("INVITAAMICOSMS");
                                    dettagli.add(user9);
                                }


                            }



                            // Continues the chain after a successful parse, whether or not any
                            // rows were added.
                            controllaSeAdmin();

                        } catch(Exception err) {

                            Log.i("ERRORE JsonARRAY",err.getMessage());
                            controllaSeAdmin();
                        }



                    }

                    // On a failed request no row is added and the list goes on without them.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.i("GINGU","ERROR");
                        controllaSeAdmin();


                    }





                });
    }

    /**
     * In an aggregator build, when the stored user's role is "admin", fetches the locations that
     * user manages, appends one row per location and then calls fillData. In any other case it
     * calls fillData straight away.
     */
    private void controllaSeAdmin() {
        if(this.getResources().getString(R.string.isAggregatore)!=null
                && this.getResources().getString(R.string.isAggregatore).equals("1")
                && Utility.mem().getUserLogged(Utility.mem().ma)!=null
                && Utility.mem().getUserLogged(Utility.mem().ma).role.equals("admin")) {

            if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }

            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

            RequestParams requestParams = new RequestParams();
            // Only the token is sent; the server works out the admin's locations from it.
            requestParams.add("token", Utility.mem().getUserLogged(getContext()).token);

            client.post(Utility.mem().urlService + "?action=getLocaliByAdminUser",
                    requestParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            Log.i("GINGUUSER", "RESULT:" + responseString + Utility.mem().urlService);


                            try {
                                JSONArray jsnArray = new JSONArray(responseString);

                                // Each element becomes a LOCALEADMIN row: ServizioAttivo is the
                                // shown value, IDLocation goes in extraData and Name in nome. If
                                // an element fails to parse, the rows added before it are kept and
                                // the loop ends.
                                for(int i=0; i<jsnArray.length(); i++) {

                                    UserDetail user4c = new UserDetail();
                                    user4c.type = "LOCALEADMIN";
                                    user4c.icon = R.drawable.ic_home_black_24dp;
                                    user4c.value = jsnArray.getJSONObject(i).getString("ServizioAttivo");
                                    user4c.extraData = jsnArray.getJSONObject(i).getString("IDLocation");
                                    user4c.nome = jsnArray.getJSONObject(i).getString("Name");
                                    dettagli.add(user4c);
                                }


                            } catch(Exception err) {

                                Log.i("GINGU","ERROR"+err.getMessage());
                            }


                            // Placed after the try/catch so that a malformed response still
                            // attaches the list with the rows already present.
                            fillData();


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Log.i("GINGU", "ERROR");


                        }


                    });
        } else {

            fillData();
        }
    }

    /**
     * Builds a dialog with three masked fields: current, new and confirmation password. On the
     * positive button it passes their texts to changePwd.
     */
    private void showCambiaPwd() {

        Custom cst = new Custom();
        final Context context = Utility.mem().ma;
        LinearLayout lnrEdt = new LinearLayout(context);
        lnrEdt.setOrientation(LinearLayout.VERTICAL);

        final EditText edtOld = new EditText(context);
        final EditText edt = new EditText(context);
        final EditText edt2= new EditText(context);
        // The transformation methods below are what mask the typed characters as dots.
        edtOld.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtOld.setHint(Utility.mem().getLbl("Attuale password...")+"...");
        edt.setHint(Utility.mem().getLbl("Nuova Password...")+"...");
        edt2.setHint(Utility.mem().getLbl("Conferma nuova Password...")+"...");
        edtOld.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edt2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        lnrEdt.addView(edtOld);
        lnrEdt.addView(edt);
        lnrEdt.addView(edt2);




        int clr = Color.parseColor(Utility.mem().ColorBgBtn);

        new MaterialStyledDialog.Builder(context)
                .setTitle(cst.getCustomFont(Utility.mem().getLbl("Cambia password"),true))
                .setDescription("")
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(clr)

                .setCustomView(lnrEdt, 20, 10, 20, 10)
                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("ENTRA"),true))
                .setNegativeText(cst.getCustomFont( Utility.mem().getLbl("ANNULLA"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The texts are read when the button is pressed, not when the dialog is
                        // built.
                        changePwd(context,edtOld.getText().toString(),edt.getText().toString(),edt2.getText().toString());

                    }
                })

                .show();
    }

    /**
     * Checks the new password locally and then posts the id, token, old and new password to the
     * cambiaPassword action. The old password is not checked here; only the server can reject it.
     */
    private void changePwd(final Context context, String oldPwd, String newPwd, String confirmPwd) {

        // Rejects an empty new password or one that differs from the confirmation, for example
        // "abc" against "abd", before any request is made.
        if(!newPwd.equals(confirmPwd) || newPwd.equals("")) {
            Utility.mem().showError(Utility.mem().getLbl("La nuova password non è valida oppure non coincide con la conferma"), context);
            return;
        }

        if(!Utility.hasConnectivity(Utility.mem().ma,true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams requestParams = new RequestParams();
        // Both the token and id come from the stored user, so a logged user is required here.
        requestParams.add("token", Utility.mem().getUserLogged(getContext()).token);
        requestParams.add("id", Utility.mem().getUserLogged(getContext()).id);
        requestParams.add("old",oldPwd);
        requestParams.add("new",newPwd);

        client.post(Utility.mem().urlService+"?action=cambiaPassword",
                requestParams, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.i("GINGUUSER","RESULT:"+responseString+ Utility.mem().urlService);



                        // The response body is only logged; any successful HTTP reply gives the
                        // same message, which leaves the outcome to the server.
                        Utility.showMsg(context,Utility.mem().getLbl("Procedura completata, se i dati sono corretti la password verrà modificata."));

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.i("GINGU","ERROR");


                    }


                });
    }

    private void showMieiCoupon() {

    }

    /**
     * Attaches an adapter over dettagli to the list in generalView and handles row clicks by the
     * row's type. Some types open another activity; phone, address and birth date open edit
     * dialogs that end in salvaUtente; admin location rows open a confirmation that toggles the
     * location's service.
     */
    private void fillData() {
        ListView lstOrdini = (ListView) generalView.findViewById(R.id.listUserDetail);
        UserDetailListAdapter adapterOrdine = new UserDetailListAdapter(getContext(),this.dettagli,100, R.layout.userdetail_list_layout);

        lstOrdini.setAdapter(adapterOrdine);

        lstOrdini.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("GINGU", "CLICCATOOO");
                // The position indexes dettagli directly, which holds because the adapter was
                // built on the same list.
                final UserDetail detail = dettagli.get(position);
                // With GAMINGAREA on, the gaming area opens even if COINSPINWHEEL is also on; with
                // neither on, tapping the coin row does nothing. Both branches start with a fresh
                // Ordine in the shared state.
                if(detail.type.equals("COIN")) {
                    if(CityGram.getModulo("GAMINGAREA")) {
                        Utility.mem().ordine = new Ordine();
                        // The intent is built with the SDK's application context, but it is
                        // started through the fragment's startActivity.
                        Intent intent = new Intent(FacebookSdk.getApplicationContext(), GamingListArea.class);
                        startActivity(intent);
                    } else if(CityGram.getModulo("COINSPINWHEEL")) {
                        Log.i("GINGU", "SPINNNNN");

                        Utility.mem().ordine = new Ordine();
                        Intent intent = new Intent(FacebookSdk.getApplicationContext(), SpinWheelActivity.class);
                        startActivity(intent);
                    }

                } else if(detail.type.equals("INVITAAMICOSMS")) {
                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), InvitaAmicoActivity.class);
                    startActivity(intent);
                } else if(detail.type.equals("CONVENZIONI")) {
                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), ConvenzioniActivity.class);
                    startActivity(intent);
                } else if(detail.type.equals("QRCODE")) {
                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), MyQrCodeActivity.class);
                    startActivity(intent);
                } else if(detail.type.equals("CHANGEPWD")) {
                    showCambiaPwd();
                } else if(detail.type.equals("MIEICOUPON")) {
                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), CouponActivity.class);
                    startActivity(intent);
                } else if(detail.type.equals("SAVECARDSTRIPE")) {
                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), ElencoCarteActivity.class);
                    startActivity(intent);
                } else if(detail.type.equals("CREDITO")) {

                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), DettaglioCreditoActivity.class);
                    startActivity(intent);
                } else if(detail.type.equals("DATADINASCITA")) {
                    Log.i("GINGU", "MODIFICHIAMOOOO");
                    Custom cst = new Custom();
                    final Context context = Utility.mem().ma;
                    LinearLayout lnrEdt = new LinearLayout(context);
                    lnrEdt.setOrientation(LinearLayout.VERTICAL);

                    final EditText edtData = new EditText(context);
                    // The field is not focusable, so tapping it opens the date picker instead of
                    // the keyboard; the picker starts from the row's shown value.
                    edtData.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
                    edtData.setText(detail.value);
                    edtData.setFocusable(false);
                    edtData.setHint(Utility.mem().getLbl("Data nel formato dd/mm/aaaa ...")+"...");
                    edtData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDatePickerDialog(v,edtData,detail.value);
                        }
                    });
                    lnrEdt.addView(edtData);

                    int clr = Color.parseColor(Utility.mem().ColorBgBtn);

                    new MaterialStyledDialog.Builder(Utility.mem().ma)
                            .setTitle(cst.getCustomFont(Utility.mem().getLbl(detail.type), true))
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setHeaderColorInt(clr)

                            .setCustomView(lnrEdt, 20, 10, 20, 10)
                            .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("SALVA"), true))
                            .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    try {
                                        // The shown date is parsed strictly as day-month-year,
                                        // with slashes accepted as dashes, and is stored year
                                        // first. For example "23/04/2001" becomes "23-04-2001" and
                                        // is stored as "2001-04-23". An impossible date such as
                                        // "31-02-2001" fails the strict parse and shows the error.
                                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                        // An empty field saves nothing and shows no error.
                                        if(!edtData.getText().toString().replace("/","-").equals("")) {
                                            formatter.setLenient(false);
                                            Date oldDate2 = formatter.parse(edtData.getText().toString().replace("/","-"));
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                            String newDate = dateFormat.format(oldDate2);
                                            // The shared user is changed before the request, and
                                            // salvaUtente persists it locally only after the
                                            // server replies.
                                            Utility.mem().u.datanascita = newDate;
                                            salvaUtente();
                                        }
                                    } catch(Exception err) {
                                        Utility.mem().showError("ERRFIELDDATANASCITA",Utility.mem().ma);
                                    }

                                }
                            })
                            .show();
                } else if(detail.type.equals("PHONE") || detail.type.equals("ADDRESS")) {

                    Log.i("GINGU", "MODIFICHIAMOOOO");
                    Custom cst = new Custom();
                    final Context context = Utility.mem().ma;
                    LinearLayout lnrEdt = new LinearLayout(context);
                    lnrEdt.setOrientation(LinearLayout.VERTICAL);

                    final EditText edt = new EditText(context);
                    // The dialog is pre-filled from the shared user object, not from the row
                    // value.
                    if(detail.type.equals("PHONE")) {
                        edt.setText(Utility.mem().u.phone);
                    } else if(detail.type.equals("ADDRESS")) {
                        edt.setText(Utility.mem().u.address);
                    }
                    lnrEdt.addView(edt);

                    int clr = Color.parseColor(Utility.mem().ColorBgBtn);

                    new MaterialStyledDialog.Builder(Utility.mem().ma)
                            .setTitle(cst.getCustomFont(Utility.mem().getLbl(detail.type), true))
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setHeaderColorInt(clr)

                            .setCustomView(lnrEdt, 20, 10, 20, 10)
                            .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("SALVA"), true))
                            .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Only the shared user object Utility.mem().u is changed here;
                                    // salvaUtente then posts it.
                                    if(detail.type.equals("PHONE")) {
                                        Utility.mem().u.phone = edt.getText().toString();
                                    } else if(detail.type.equals("ADDRESS")) {
                                        Utility.mem().u.address = edt.getText().toString();
                                    }

                                    salvaUtente();
                                }
                            })
                            .show();
                } else if(detail.type.equals("LOCALEADMIN")) {
                    // Admin location rows carry the current service state in value and the
                    // location id in extraData; both are handed on to the confirmation.
                    changeServizioAttivo(detail);
                }
            }
        });





    }

    /**
     * Opens a DatePickerFragment that writes into edt. It tries to start the picker at currentVal,
     * read as day-month-year; for example "23-04-2001" gives setStart(23, 4, 2001). An empty or
     * malformed value throws, the catch ignores it, and the picker opens without a preset start.
     */
    public void showDatePickerDialog(View v, EditText edt, String currentVal) {

        DatePickerFragment newFragment = new DatePickerFragment();
        try {
            StringTokenizer token = new StringTokenizer(currentVal, "-");
            String day = token.nextToken();
            String month = token.nextToken();
            String year = token.nextToken();
            newFragment.setStart(Integer.parseInt(day),Integer.parseInt(month),Integer.parseInt(year));

        } catch (Exception err) {

        }
        newFragment.setEditData(edt);

        // Using the child fragment manager ties the picker to this fragment's lifecycle.
        newFragment.show(getChildFragmentManager(), "datePicker");
    }

    /**
     * A value of "1" counts as an active service and offers to deactivate it; any other value
     * offers to activate it. Confirming passes the current value and the location id on to be
     * toggled.
     */
    private void changeServizioAttivo(final UserDetail ud) {
        String title="";
        String body="";
        if(ud.value.equals("1")) {
            title = Utility.mem().getLbl("DISATTIVASERVIZIO");
            body = Utility.mem().getLbl("VUOIDISATTIVARESERVIZIO");
        } else {
            title = Utility.mem().getLbl("ATTIVASERVIZIO");
            body = Utility.mem().getLbl("VUOIATTIVARESERVIZIO");
        }
        Custom cst = new Custom();
        new MaterialStyledDialog.Builder(getContext())
                .setDescription(cst.getCustomFont(body, false))
                .setTitle(cst.getCustomFont(title, true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setHeaderColor(R.color.warning)

                .withDarkerOverlay(true)
                .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("ANNULLA"), false))
                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("CONFERMA"), false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        attivaDisattivaServizio(ud.value,ud.extraData);
                    }
                })

                .show();

    }

    /**
     * Sends the opposite of the current state to the updateServizioAttivo action: "1" becomes "0",
     * and anything else, such as "0" or an empty string, becomes "1".
     */
    private void attivaDisattivaServizio(String currentValue, String idLocation) {

        String newval = "1";
        if(currentValue.equals("1")) {
            newval = "0";
        }

        if(!Utility.hasConnectivity(Utility.mem().ma,true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams requestParams = new RequestParams();
        requestParams.add("token", Utility.mem().getUserLogged(getContext()).token);
        requestParams.add("IDLocation", idLocation);
        requestParams.add("newVal", newval);

        client.post(Utility.mem().urlService+"?action=updateServizioAttivo",
                requestParams, new TextHttpResponseHandler() {
                    // On any HTTP success the response is only logged, and the account item is
                    // selected in the host's bottom navigation view.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.i("GINGUUSER","RESULT:"+responseString+ Utility.mem().urlService);

                        ((BottomNavigationView) Utility.mem().ma.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_account);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.i("GINGU","ERROR");


                    }


                });


    }

    /**
     * Does nothing unless the shared user exists with a non-empty token. Otherwise it posts phone,
     * birth date and address to the updateUser action and, on success, saves the user locally and
     * rebuilds the list.
     */
    private void salvaUtente() {
        if(Utility.mem().u!=null && !Utility.mem().u.token.equals("")) {
            if(!Utility.hasConnectivity(Utility.mem().ma,true)) {
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }

            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

            RequestParams requestParams = new RequestParams();
            requestParams.add("token", Utility.mem().u.token);
            requestParams.add("Phone", Utility.mem().u.phone);
            requestParams.add("DataNascita", Utility.mem().u.datanascita);
            requestParams.add("Indirizzo", Utility.mem().u.address);
            // Location and language go in the query string, while the user fields go in the form
            // body.
            client.post(Utility.mem().urlService+"?action=updateUser&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang,
                    requestParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            Log.i("GINGU","RESULT:"+responseString+ Utility.mem().urlService);

                            // The user is stored locally only after the server replies; then the
                            // list is rebuilt and, with COINPREMI on, the remote rows are fetched
                            // again, as on the first load. fillAllData clears dettagli first.
                            Utility.mem().saveDataUtente(Utility.mem().u,Utility.mem().ma);
                            // The rebuild reads the user back from storage, so it shows what
                            // saveDataUtente just wrote.
                            fillAllData(Utility.mem().getUserLogged(getContext()));
                            if(CityGram.getModulo("COINPREMI")) {
                                caricaPrimaIDettagli();
                            } else {
                                controllaSeAdmin();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Log.i("GINGU","ERROR");


                        }


                    });
        }

    }

    /**
     * Inflates the logged-out layout, sets its labels and colours, and wires three buttons:
     * registration, login and password recovery. No list or request is involved on this screen.
     */
    private View initUserNotLogged(LayoutInflater inflater, ViewGroup container) {
        View cntView = inflater.inflate(R.layout.activity_accedi, container, false);

        TextView txtIntro = (TextView) cntView.findViewById(R.id.txtIntro);
        txtIntro.setText(Utility.mem().getLbl("CISIAMO"));
        txtIntro.setTextColor(Color.parseColor(Utility.mem().ColorText));

        TextView txtOppure = (TextView) cntView.findViewById(R.id.txtOppure);
        txtOppure.setText(Utility.mem().getLbl("OPPURE"));
        txtOppure.setTextColor(Color.parseColor(Utility.mem().ColorText));

        Button btt = (Button) cntView.findViewById(R.id.bttRegistrati);
        btt.setText(Utility.mem().getLbl("REGISTRATIBTT"));
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration activity.
                apriRegistrati();
            }
        });
        btt.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        Button btt2 = (Button) cntView.findViewById(R.id.bttAccedi);
        btt2.setText(Utility.mem().getLbl("ACCEDI"));
        btt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shared login dialog through Utility; the false argument is passed on
                // as is.
                showLoginDialog();
            }
        });
        btt2.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        btt2.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        Button btt3 = (Button) cntView.findViewById(R.id.bttPasswordDimenticata);
        btt3.setText(Utility.mem().getLbl("RECPWD"));
        btt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.showLoginRecuperaPassword(getContext());
            }
        });
        btt3.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
        // The recovery button uses the reversed colour pair, with ColorBgBtn as the text and
        // ColorBg as the tint, which sets it apart from the two main buttons.
        btt3.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);

        Custom cst = new Custom();
        cst.setFontButton(btt, true,24,true);
        cst.setFontButton(btt2, true,24,true);
        cst.setFontButton(btt3,false,20,true);
        cst.setFontText(txtIntro,true,22);
        cst.setFontText(txtOppure, true,18);
        cntView.invalidate();
        return  cntView;
    }

    private void showLoginDialog() {

        // Login itself happens inside Utility.showLoginDialog; this fragment shows the logged-in
        // screen the next time its view is created.
        Utility.showLoginDialog(getContext(),false);
    }

    private void apriRegistrati() {
        // Built with the fragment's context, unlike the row intents in fillData, which use the
        // SDK's application context.
        Intent intent = new Intent(getContext(), RegistratiActivity.class);
        startActivity(intent);
    }
}
