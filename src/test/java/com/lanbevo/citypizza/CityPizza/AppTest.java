package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.fail;

import com.facebook.internal.FacebookInitProvider;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.squareup.picasso.PicassoProvider;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StandInService;

/**
 * The app as a user meets it: the stand-in service started fresh on this machine, the providers
 * that the host creates, the shared state new, and MainActivity launched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInService service;
    protected MainActivity main;
    protected ActivityController<MainActivity> mainScreen;

    /** Set by a test class to launch with a user already logged in (the saved session). */
    protected String savedToken() {
        return null;
    }

    /** How the location 45 is set up for the test, where its data differs (its modules, its menus). */
    protected void setUpLocation(org.json.JSONObject location) throws Exception {
    }

    /** The service's data as the test loads it. */
    private org.json.JSONObject json;

    /** The service's data, with the location set up for the test. */
    private Path data() throws Exception {
        Path data = Path.of("stubs/server/data.json");
        json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(data), StandardCharsets.UTF_8));
        setUpLocation(json.getJSONObject("locations").getJSONObject("45"));
        Path copy = java.nio.file.Files.createTempFile("data", ".json");
        java.nio.file.Files.write(copy, json.toString().getBytes(StandardCharsets.UTF_8));
        copy.toFile().deleteOnExit();
        return copy;
    }

    /** Turns the location's module on. */
    protected static void module(org.json.JSONObject location, String code) throws Exception {
        org.json.JSONArray modules = location.getJSONArray("Moduli");
        modules.put(new org.json.JSONObject().put("IDModulo", "9" + modules.length()).put("Name", code));
    }

    /** The saved user's delivery address. */
    protected String savedAddress() {
        return "";
    }

    /** What happens at the service before the app starts (another user's or an admin's doing). */
    protected void beforeLaunch() throws Exception {
    }

    /** A request to the service, as another device sends it; its answer. */
    protected static String post(String action, String form) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8787/service?action=" + action).openConnection();
            http.setDoOutput(true);
            http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Before
    public void startApp() throws Exception {
        service = StandInService.start(8787, data(), Path.of("stubs/server/public"));
        // frames come as the clock moves, so the home's endless pizza turn runs a turn at a time
        ShadowChoreographer.setPaused(true);
        beforeLaunch();
        ReflectionHelpers.setStaticField(Utility.class, "mem", null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        if (savedToken() != null) {
            // the session that the app saved at the user's last login
            org.json.JSONObject user = json.getJSONArray("users").getJSONObject(savedToken().equals("tok-mario") ? 0 : 1);
            RuntimeEnvironment.getApplication().getSharedPreferences("UserLogged", 0).edit()
                    .putString("id", user.getString("IDPerson")).putString("token", savedToken()).putString("nome", user.getString("Nome"))
                    .putString("email", user.getString("Email")).putString("role", user.getString("Role")).putString("phone", user.getString("Phone"))
                    .putString("datanascita", user.getString("DataNascita")).putString("codiceConvenzione", user.getString("CodiceConvenzione"))
                    .putString("address", savedAddress()).apply();
        }
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        waitFor(() -> Utility.mem().appAvviata);
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the steps with the app's service address on a port where no service answers. */
    protected static void withoutTheService(Runnable steps) {
        String service = Utility.mem().urlService;
        Utility.mem().urlService = "http://127.0.0.1:8788/service";
        steps.run();
        Utility.mem().urlService = service;
    }

    /** The dialog on screen now. */
    protected static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** The view under root that shows the text, or null. */
    protected static View find(View root, String text) {
        return find(root, text, false);
    }

    private static View find(View root, String text, boolean whole) {
        String shown = root instanceof TextView ? ((TextView) root).getText().toString().trim() : null;
        if (shown != null && (whole ? shown.equals(text) : shown.contains(text))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text, whole);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view of the dialog on screen that shows just the text, once the dialog shows it. */
    protected static void tapInDialog(String text) {
        waitFor(() -> dialog() != null && find(dialog(), text, true) != null);
        find(dialog(), text, true).performClick();
        waitFor(() -> true);
    }

    /** Types into the dialog's fields on screen, in their order. */
    protected static void typeInDialog(String... texts) {
        waitFor(() -> dialog() != null && fields(dialog(), new java.util.ArrayList<>()).size() >= texts.length);
        java.util.List<android.widget.EditText> fields = fields(dialog(), new java.util.ArrayList<>());
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
    }

    private static java.util.List<android.widget.EditText> fields(View root, java.util.List<android.widget.EditText> found) {
        if (root instanceof android.widget.EditText) {
            found.add((android.widget.EditText) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                fields(((ViewGroup) root).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Runs the main thread's work until the condition holds, as the service's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }
}
