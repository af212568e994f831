/*
 * Loads the current location's data from the service into Utility.mem(). loadLabels(true) posts
 * getSettings. caricaSettings copies its fields and rebuilds the modules, languages and delivery
 * points, then the callback chains loadLabels(false). That call posts getLabels and rebuilds the
 * label map. On the first load it starts the app; on later loads it refreshes the home. Every
 * request goes through post, which adds the action, location and language, logs unparseable
 * replies and shows a message when the network fails.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Lingua;
import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;
import com.lanbevo.citypizza.CityPizza.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * Loads the current location from the service into Utility.mem(): its settings (colours, texts,
 * service state, minimums, modules, languages, delivery points) and its labels in the current
 * language; the first load starts the app.
 */
public class CityGram {

    /** Whether the current location turns the module on. */
    public static boolean getModulo(String code) {
        // A linear scan by code. With no modules loaded the answer is false.
        for (Modulo modulo : Utility.mem().moduli) {
            if (modulo.code.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the labels; withSettings (a new location) reloads its settings first. The first load
     * starts the app and its popups, a later one refreshes the home.
     */
    public void loadLabels(final boolean withSettings) {
        final Utility m = Utility.mem();
        // An empty location falls back to the build's idLocation resource, read through mem().ma.
        // That means ma must already be set.
        if (m.location.equals("")) {
            m.location = m.ma.getString(R.string.idLocation);
        }
        if (withSettings) {
            // Labels are requested only from inside the settings callback, so they are always
            // loaded after the settings even though both calls are asynchronous.
            post("getSettings", new RequestParams(), new Done() {
                @Override
                public void done(JSONArray rows) throws JSONException {
                    // An empty settings reply skips caricaSettings but still goes on to load the
                    // labels.
                    if (rows.length() > 0) {
                        caricaSettings(rows.getJSONObject(0));
                    }
                    loadLabels(false);
                }
            });
            return;
        }
        post("getLabels", new RequestParams(), new Done() {
            @Override
            public void done(JSONArray rows) throws JSONException {
                // The map is cleared first, so keys missing from the new reply disappear. When a
                // Chiave appears twice, the later Valore wins.
                m.labels.clear();
                for (int i = 0; i < rows.length(); i++) {
                    m.labels.put(rows.getJSONObject(i).getString("Chiave"), rows.getJSONObject(i).getString("Valore"));
                }
                // appAvviata makes the startup branch run once. Every load after it takes the
                // refresh branch.
                if (!m.appAvviata) {
                    m.appAvviata = true;
                    Custom.topicSpecifici("location", true, "");
                    m.ma.startApp(true);
                    m.ma.loadPopups();
                } else {
                    m.ma.initAllView();
                    m.ma.checkServizio(false);
                }
            }
        });
    }

    /**
     * Each get throws JSONException on a missing key. That exception passes up through done to
     * post, which logs it. In that case fields copied before the missing key keep their new
     * values, and loadLabels(false) is never called.
     */
    private void caricaSettings(JSONObject settings) throws JSONException {
        Utility m = Utility.mem();
        m.locationName = settings.getString("Name");
        m.locationAddress = settings.getString("Indirizzo");
        m.logoUrl = settings.getString("ImageUrl");
        m.servizioAttivo = settings.getString("ServizioAttivo");
        m.servizioTavoliAttivo = settings.getString("ServizioTavoliAttivo");
        m.testoAttesa = settings.getString("TestoAttesa");
        m.ColorTabBar = settings.getString("ColorTabBar");
        m.ColorBg = settings.getString("ColorBg");
        m.ColorBgBtn = settings.getString("ColorBgBtn");
        m.ColorText = settings.getString("ColorText");
        m.ColorTextBtn = settings.getString("ColorTextBtn");
        m.ColorCart = settings.getString("ColorCart");
        m.ColorTxtCart = settings.getString("ColorTxtCart");
        m.ColorDisabledBtn = settings.getString("ColorDisabledBtn");
        m.ColorPrice = settings.getString("ColorPrice");
        m.TotStories = settings.getInt("TotStories");
        m.ImportoMinimo = settings.getDouble("ImportoMinimo");
        m.NumMinPietanze = settings.getInt("NumMinPietanze");
        m.carrelloMinCashback = settings.getDouble("CarrelloMinCashback");
        m.cashbackCredito = settings.getDouble("CashbackCredito");
        m.importoMinimoCashback = settings.getDouble("ImportoMinimoCashback");
        m.mincashbackCredito = settings.getDouble("MinCashbackCredito");
        m.maxcashbackCredito = settings.getDouble("MaxCashbackCredito");
        m.latRoute = settings.getString("Lat");
        m.lonRoute = settings.getString("Lon");
        caricaModuli(settings.getJSONArray("Moduli"));
        caricaLingue(settings.getJSONArray("Lingue"));
        // The same array is passed as both arguments, so each point's fee and minimum come from
        // its own row.
        caricaPuntiDiConsegna(settings.getJSONArray("PuntiConsegna"), settings.getJSONArray("PuntiConsegna"));
    }

    /**
     * Cleared first, so the list always holds only the latest reply's modules.
     */
    public void caricaModuli(JSONArray moduli) throws JSONException {
        Utility.mem().moduli.clear();
        for (int i = 0; i < moduli.length(); i++) {
            Modulo modulo = new Modulo();
            modulo.id = moduli.getJSONObject(i).getString("IDModulo");
            modulo.code = moduli.getJSONObject(i).getString("Name");
            Utility.mem().moduli.add(modulo);
        }
    }

    public void caricaLingue(JSONArray lingue) throws JSONException {
        Utility.mem().lingue.clear();
        for (int i = 0; i < lingue.length(); i++) {
            Lingua lingua = new Lingua();
            lingua.sigla = lingue.getJSONObject(i).getString("Sigla");
            lingua.nome = lingue.getJSONObject(i).getString("Nome");
            Utility.mem().lingue.add(lingua);
        }
    }

    /** The delivery points, with the fee and the minimum of each from prezzi (the same rows, or their prices). */
    public void caricaPuntiDiConsegna(JSONArray punti, JSONArray prezzi) throws JSONException {
        // prezzi is read at the same index as punti. If it has fewer rows, a JSONException is
        // thrown, after the earlier points have been added.
        Utility.mem().punticonsegna.clear();
        for (int i = 0; i < punti.length(); i++) {
            PuntoConsegna punto = new PuntoConsegna();
            punto.id = punti.getJSONObject(i).getString("IDPuntoConsegna");
            punto.nome = punti.getJSONObject(i).getString("Nome");
            punto.prezzo = prezzi.getJSONObject(i).getDouble("Prezzo");
            punto.importoMinimo = prezzi.getJSONObject(i).getDouble("ImportoMinimo");
            Utility.mem().punticonsegna.add(punto);
        }
    }

    /** Registers this device (its token) for the user's messages. */
    public void registraUtente(User user, String deviceToken, Context context) {
        // Platform "A" is sent alongside the user's token and the device token. The reply is
        // ignored.
        RequestParams params = new RequestParams();
        params.add("token", user.token);
        params.add("deviceToken", deviceToken);
        params.add("Platform", "A");
        post("registraDevice", params, new Done() {
            @Override
            public void done(JSONArray rows) {
            }
        });
    }

    /** The device's token for registraUtente. */
    public static String deviceToken(Context context) {
        // Uses ANDROID_ID from the system settings as the device's identifier.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Where the host's geocoder puts the address; null when it finds nothing. */
    public static LatLng getLocationFromAddress(Context context, String address) {
        try {
            // Asks for at most one match. Geocoder can throw when its service is unavailable; the
            // catch below turns that into null.
            List<Address> found = new Geocoder(context).getFromLocationName(address, 1);
            if (found == null || found.isEmpty()) {
                return null;
            }
            return new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
        } catch (Exception e) {
            Log.i("GINGU", "GEOCODER: " + e.getMessage());
            return null;
        }
    }

    /**
     * Callback for post. It may throw JSONException, which post catches and logs.
     */
    private interface Done {
        void done(JSONArray rows) throws JSONException;
    }

    private void post(String action, RequestParams params, final Done done) {
        Utility m = Utility.mem();
        // The action, location and language are concatenated into the query string.
        new AsyncHttpClient(80, 443).post(m.urlService + "?action=" + action + "&IDLocation=" + m.location + "&IDLang=" + m.lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    // The whole body must be a JSON array. Otherwise the JSONException is logged
                    // and done is not called, so nothing further happens.
                    done.done(new JSONArray(res));
                } catch (JSONException e) {
                    Log.i("GINGU", "ERROR " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // A network failure stops the chain too: neither settings nor labels are loaded.
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
    }
}
