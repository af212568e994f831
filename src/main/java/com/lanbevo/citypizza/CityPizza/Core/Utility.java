/*
 * Holds the app's state in one lazily created instance reached through mem(), plus the helpers
 * that screens use for labels, dialogs, login and connectivity. The logged user lives in u and is
 * mirrored in the "UserLogged" preferences: saveDataUtente writes both, getUserLogged rebuilds u
 * from the preferences when it is null, and logoutUser clears both. checkLogin posts the
 * credentials to urlService with the current location and language. It then stores the user,
 * registers the device, and either closes the caller or moves MainActivity to the account tab.
 * Dialog helpers resolve their texts through getLbl, so unknown keys display as written.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.model.LatLng;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Model.Lingua;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * The app's shared state (mem()): the service's addresses, the current location and its settings,
 * labels and modules, the order being built, the logged user, and the helpers that every screen
 * uses. Strings default to "" and colours to "#RRGGBB" values until the location's settings load.
 */
public class Utility {
    /**
     * Set only inside mem(), on its first call, and never replaced, so every screen reads and
     * writes the same fields.
     */
    private static Utility mem;

    public static Utility mem() {
        if (mem == null) {
            mem = new Utility();
        }
        return mem;
    }

    // the service
    public String urlService = "";
    public String baseURL = "";
    public String baseURLimage = "";

    // the current screens
    public MainActivity ma;
    /**
     * The screen that the two-argument showMSG draws on; it must hold a live context before that
     * overload is called.
     */
    public Context crt;
    public PietanzaDetailActivity pda;

    // the location and its settings
    public String location = "";
    /**
     * Sent as IDLang with the login and password-reminder requests, so the service answers in this
     * language.
     */
    public String lang = "ITA";
    public String locationName = "";
    public String locationAddress = "";
    public String logoUrl = "";
    public String servizioAttivo = "0";
    public String servizioTavoliAttivo = "0";
    public String testoAttesa = "";
    public String dataoraservizio = "";
    public String ColorTabBar = "#C62828";
    public String ColorBg = "#FFFFFF";
    /**
     * Parsed with Color.parseColor for the header of the login, password and message dialogs, so
     * it must stay in a form that method accepts, like "#C62828".
     */
    public String ColorBgBtn = "#C62828";
    public String ColorText = "#333333";
    public String ColorTextBtn = "#FFFFFF";
    public String ColorCart = "#2E7D32";
    public String ColorTxtCart = "#FFFFFF";
    public String ColorDisabledBtn = "#9E9E9E";
    public String ColorPrice = "#C62828";
    public int TotStories = 0;
    public Double ImportoMinimo = 0.0;
    public int NumMinPietanze = 0;
    public double carrelloMinCashback = 0;
    public double cashbackCredito = 0;
    public double importoMinimoCashback = 0;
    public double mincashbackCredito = 0;
    public double maxcashbackCredito = 0;
    public String latRoute = "";
    public String lonRoute = "";
    public List<Modulo> moduli = new ArrayList<>();
    public List<Lingua> lingue = new ArrayList<>();
    public List<PuntoConsegna> punticonsegna = new ArrayList<>();
    public Map<String, String> labels = new HashMap<>();
    /** The labels and the settings have loaded once, and the app has started. */
    public boolean appAvviata = false;

    // the order
    public Ordine ordine = new Ordine();
    public Ordine oToRedorder;
    public Pietanza crtSemplice;
    public PuntoConsegna crtPuntoConsegna;
    public String currentOrderType = "";
    public String currentTipoMenu = "";
    public String currentOtherTypeMenu = "";
    public String noteCarrello = "";
    public String richiediFattura = "0";
    public boolean popupCarrelloLoaded = false;
    public boolean riavvolgi = false;
    public boolean vaiAllaHomeERiordina = false;
    public String extraData1 = "";
    public String extraData2 = "";
    public String extraData3 = "";

    // the marketplace
    public String aggregatore = "";
    public String idLocationAgg = "";
    public String myAddress = "";
    public LatLng myLocation;
    public Location objLocation;
    public Location crtLocationMkt;
    public JSONObject jObjLocationMkt;

    // the kiosk
    public String typeOrdineKiosk = "";
    public String nomeUtenteKiosk = "";
    public String tokenUtenteKiosk = "";

    // the user
    public User u;
    public String autoLoginUser = "";
    public String autoLoginPwd = "";

    /** A label of the location in the current language; a missing one is its key. */
    public String getLbl(String key) {
        // A key absent from labels, or mapped to null, comes back unchanged: with no labels
        // loaded, getLbl("OK") gives "OK".
        String label = labels.get(key);
        return label == null ? key : label;
    }

    /** The logged user, the same object for every caller, restored after a restart; null when logged out (a kiosk's order sets one without a token). */
    public User getUserLogged(Context context) {
        // Works on mem() rather than this, so the cached user is the shared one, whichever
        // instance the call is made on.
        Utility m = mem();
        if (m.u == null) {
            SharedPreferences prefs = context.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
            // A missing or empty token means logged out; u stays null, so the next call reads the
            // preferences again.
            if (prefs.getString("token", "").equals("")) {
                return null;
            }
            // Rebuilt once and cached in u; later calls skip the preferences until logoutUser sets
            // u back to null.
            m.u = new User();
            m.u.initData(prefs.getString("id", ""), prefs.getString("nome", ""), prefs.getString("email", ""), prefs.getString("token", ""),
                    prefs.getString("role", ""), prefs.getString("phone", ""), prefs.getString("cognome", ""), prefs.getString("address", ""),
                    prefs.getString("idPuntoConsegna", ""), prefs.getString("puntoConsegna", ""), prefs.getString("datanascita", ""));
            // codiceConvenzione is not among initData's arguments, so it is set separately, as
            // checkLogin does too.
            m.u.codiceConvenzione = prefs.getString("codiceConvenzione", "");
        }
        return m.u;
    }

    public void saveDataUtente(User user, Context context) {
        mem().u = user;
        // u is updated at once while apply() writes the preferences in the background, so
        // getUserLogged returns the new user immediately. A null delivery point is saved as an
        // empty id and name.
        context.getSharedPreferences("UserLogged", Context.MODE_PRIVATE).edit()
                .putString("id", user.id).putString("nome", user.nome).putString("email", user.email).putString("token", user.token)
                .putString("role", user.role).putString("phone", user.phone).putString("cognome", user.cognome).putString("address", user.address)
                .putString("idPuntoConsegna", user.puntoConsegna == null ? "" : user.puntoConsegna.id)
                .putString("puntoConsegna", user.puntoConsegna == null ? "" : user.puntoConsegna.nome)
                .putString("datanascita", user.datanascita).putString("codiceConvenzione", user.codiceConvenzione).apply();
    }

    public void logoutUser() {
        Utility m = mem();
        if (m.u != null) {
            // Calls Custom.topicSpecifici with false for the user's id, the counterpart of the
            // call with true after login. It needs the id, so it runs before u is cleared.
            Custom.topicSpecifici("user", false, m.u.id);
        }
        m.u = null;
        // Clears every key of "UserLogged" through MainActivity's context, so ma must be set;
        // afterwards getUserLogged finds no token and returns null.
        m.ma.getSharedPreferences("UserLogged", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** The delivery address that the user gave (the marketplace's), "" when none. */
    public String getAddressUtente(Context context) {
        // Reads the "Address" preferences, a store separate from "UserLogged", so logoutUser
        // leaves it in place.
        return context.getSharedPreferences("Address", Context.MODE_PRIVATE).getString("address", "");
    }

    /**
     * Logs in against the service, with email and password or (loginType "FACEBOOK") with the
     * Facebook account; the user is then stored, and the calling screen closed (closeCaller) or
     * refreshed.
     */
    public static void checkLogin(final Context context, String user, String pwd, final boolean closeCaller, String loginType, String extId,
                                  String extToken, String firstName, String lastName, String email, String phone) {
        // hasConnectivity only logs when offline, so the no-connection dialog is shown here and no
        // request is sent.
        if (!hasConnectivity(context, true)) {
            mem().showMSG(mem().getLbl("TITLENOCONN"), mem().getLbl("DESCRNOCONN"));
            return;
        }
        // Dismissed in both callbacks, so the dialog closes whether the request succeeds or fails.
        final ProgressDialog progress = createProgressDialog(context);
        RequestParams params = new RequestParams();
        // Every field is sent for every login type; for a plain login the external fields are the
        // empty strings that showLoginDialog passes.
        params.add("email", user);
        params.add("password", pwd);
        params.add("loginType", loginType);
        params.add("extId", extId);
        params.add("extToken", extToken);
        params.add("nome", firstName);
        params.add("cognome", lastName);
        params.add("extEmail", email);
        params.add("phone", phone);
        // Location and language go in the query string and the credentials in the POST body; 80
        // and 443 are the HTTP and HTTPS ports the client uses.
        new AsyncHttpClient(80, 443).post(mem().urlService + "?action=login&IDLocation=" + mem().location + "&IDLang=" + mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                progress.dismiss();
                try {
                    // Expects a JSON array whose first object holds res and the user's fields; any
                    // other shape throws and is shown by the catch below.
                    JSONObject row = new JSONArray(res).getJSONObject(0);
                    // Any res other than "OK" shows the LOGINERRATO label and leaves the stored
                    // user unchanged.
                    if (!row.getString("res").equals("OK")) {
                        mem().showError("LOGINERRATO", context);
                        return;
                    }
                    User logged = new User();
                    logged.initData(row.getString("IDPerson"), row.getString("Nome"), row.getString("Email"), row.getString("Token"), row.getString("Role"),
                            row.getString("Phone"), row.getString("Cognome"), row.getString("Indirizzo"), row.getString("IDPuntoConsegna"),
                            row.getString("PuntoConsegna"), row.getString("DataNascita"));
                    logged.codiceConvenzione = row.getString("CodiceConvenzione");
                    // Saved first, so u and the preferences hold the user even if registering or
                    // subscribing then throws into the catch.
                    mem().saveDataUtente(logged, context);
                    logged.registrati(CityGram.deviceToken(context), context);
                    Custom.topicSpecifici("user", true, logged.id);
                    // The caller is finished only when closeCaller is set and it is an Activity;
                    // otherwise MainActivity, if present, switches to the account tab.
                    if (closeCaller && context instanceof Activity) {
                        ((Activity) context).finish();
                    } else if (mem().ma != null) {
                        mem().ma.cambiaFragment(R.id.navigation_account);
                    }
                } catch (Exception e) {
                    // The message goes through getLbl, so it shows verbatim unless it equals a
                    // label key.
                    mem().showError(e.getMessage(), context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                progress.dismiss();
                // Every failure, including an error status from the service, is reported as no
                // connection.
                mem().showMSG(mem().getLbl("TITLENOCONN"), mem().getLbl("DESCRNOCONN"));
            }
        });
    }

    /** Asks email and password, then logs in (see checkLogin). */
    public static void showLoginDialog(final Context context, final boolean closeCaller) {
        // The email and password fields, stacked vertically, make the dialog's custom view.
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(context);
        email.setHint(mem().getLbl("EMAIL"));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = new EditText(context);
        password.setHint(mem().getLbl("PASSWORD"));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fields.addView(email);
        fields.addView(password);
        Custom custom = new Custom();
        new MaterialStyledDialog.Builder(context)
                .setTitle(custom.getCustomFont(mem().getLbl("ACCEDI"), true))
                .setDescription(custom.getCustomFont(mem().getLbl("INSERISCICREDENZIALI"), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(Color.parseColor(mem().ColorBgBtn))
                .setCustomView(fields, 20, 10, 20, 10)
                .setPositiveText(custom.getCustomFont(mem().getLbl("ENTRA"), true))
                .setNegativeText(custom.getCustomFont(mem().getLbl("ANNULLA"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only the email is trimmed; the password is sent exactly as typed, and
                        // empty strings fill loginType and the external account's fields.
                        checkLogin(context, email.getText().toString().trim(), password.getText().toString(), closeCaller, "", "", "", "", "", "", "");
                    }
                })
                .show();
    }

    /** Asks the email, and has the service send its password reminder there. */
    public static void showLoginRecuperaPassword(final Context context) {
        final EditText email = new EditText(context);
        email.setHint(mem().getLbl("EMAIL"));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Custom custom = new Custom();
        new MaterialStyledDialog.Builder(context)
                .setTitle(custom.getCustomFont(mem().getLbl("RECPWD"), true))
                .setDescription(custom.getCustomFont(mem().getLbl("DESCRRECPWD"), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(Color.parseColor(mem().ColorBgBtn))
                .setCustomView(email, 20, 10, 20, 10)
                .setPositiveText(custom.getCustomFont(mem().getLbl("INVIA"), true))
                .setNegativeText(custom.getCustomFont(mem().getLbl("ANNULLA"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        RequestParams params = new RequestParams();
                        params.add("email", email.getText().toString().trim());
                        // Sends only the trimmed email. Any successful response shows the
                        // RECPWDINVIATA toast without reading the body, and a failure shows the
                        // no-connection dialog.
                        new AsyncHttpClient(80, 443).post(mem().urlService + "?action=recuperaPassword&IDLocation=" + mem().location + "&IDLang=" + mem().lang, params, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String res) {
                                showMsg(context, mem().getLbl("RECPWDINVIATA"));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                mem().showMSG(mem().getLbl("TITLENOCONN"), mem().getLbl("DESCRNOCONN"));
                            }
                        });
                    }
                })
                .show();
    }

    /** A message on the current screen. */
    public void showMSG(String title, String description) {
        // Swaps the arguments, since the three-argument overload takes the description first.
        showMSG(description, title, crt);
    }

    /** A message on the given screen; both texts may be label keys. */
    public void showMSG(String description, String title, Context context) {
        Custom custom = new Custom();
        new MaterialStyledDialog.Builder(context)
                .setTitle(custom.getCustomFont(getLbl(title), true))
                .setDescription(custom.getCustomFont(getLbl(description), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(Color.parseColor(ColorBgBtn))
                .setPositiveText(custom.getCustomFont(getLbl("OK"), true))
                .show();
    }

    public static void showMsg(Context context, String message) {
        // A long toast; unlike the dialogs, the text does not go through getLbl.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** An error on the given screen; the text may be a label key. */
    public void showError(String message, Context context) {
        Custom custom = new Custom();
        // The header uses the fixed warning colour resource instead of the location's ColorBgBtn.
        new MaterialStyledDialog.Builder(context)
                .setTitle(custom.getCustomFont(getLbl("ATTENZIONE"), true))
                .setDescription(custom.getCustomFont(getLbl(message), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.warning)
                .setPositiveText(custom.getCustomFont(getLbl("OK"), true))
                .show();
    }

    public static ProgressDialog createProgressDialog(Context context) {
        // Indeterminate, with an empty title and the ATTENDERE label; this overload makes it
        // non-cancelable, so the caller must dismiss it.
        return ProgressDialog.show(context, "", mem().getLbl("ATTENDERE"), true);
    }

    /** The amount in euro, e.g. "12,50 €". */
    public static String getPriceFormat(double price) {
        // Locale.ITALY puts a comma before the two decimals, e.g. 3.5 gives "3,50 €" and -2 gives
        // "-2,00 €".
        return String.format(Locale.ITALY, "%.2f €", price);
    }

    /** Whether the device is online; showMessage is for the caller, which says so itself. */
    public static boolean hasConnectivity(Context context, boolean showMessage) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service counts as offline instead of throwing.
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as offline.
        boolean online = network != null && network.isConnected();
        if (!online) {
            Log.i("GINGU", "NO CONNECTIVITY");
        }
        return online;
    }
}
