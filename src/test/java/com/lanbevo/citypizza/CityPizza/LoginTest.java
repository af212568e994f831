/*
 * Checks the login screen reached from checkout when nobody is logged in. openLogin first clears
 * Facebook's current token and its tracker list, then orders one beer for pickup and goes on from
 * the cart, where AccediActivity must be the next screen. The tests cover email login (a wrong
 * password, then the right one), sign-up, the password reminder and Facebook login, which also
 * asks for a phone number.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Utente.AccediActivity;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** Not logged in at checkout: the login screen. */
public class LoginTest extends OrderingTest {

    /** The login screen, where going on from the cart leads a user who is not logged in. */
    private AccediActivity openLogin() {
        // Sets AccessToken's static "current" field to null through reflection, so no Facebook
        // session is left over from an earlier test.
        ReflectionHelpers.setStaticField(AccessToken.class, "current", null);
        // Empties the static TRACKING list, so no tracker from an earlier test is registered when
        // the login screen starts.
        ReflectionHelpers.<java.util.List<?>>getStaticField(com.facebook.AccessTokenTracker.class, "TRACKING").clear();
        openMenu("RITIROALLOCALE");
        addDish("Birra", 1);
        openCart();
        // goOnTo picks a slot first and asserts that the screen started next is AccediActivity.
        return goOnTo(AccediActivity.class);
    }

    @Test
    public void loginWithEmailAndPasswordAndAWrongPasswordRefused() {
        AccediActivity login = openLogin();
        login.findViewById(R.id.bttAccedi).performClick();
        // typeInDialog fills the dialog's fields in order: email first, then password.
        typeInDialog("mario@example.com", "sbagliata");
        tapInDialog("ENTRA");
        waitFor(() -> dialog() != null && find(dialog(), "LOGINERRATO") != null);
        // A refused login must leave no logged user behind.
        assertNull(Utility.mem().getUserLogged(login));
        // The same login screen takes the second try, with the right password.
        login.findViewById(R.id.bttAccedi).performClick();
        typeInDialog("mario@example.com", "pizza123");
        tapInDialog("ENTRA");
        // On success the login screen finishes itself, and the logged user then carries the token
        // below.
        waitFor(login::isFinishing);
        assertEquals("tok-mario", Utility.mem().getUserLogged(login).token);
    }

    @Test
    public void signUpLogsTheNewUserIn() {
        AccediActivity login = openLogin();
        login.findViewById(R.id.bttRegistrati).performClick();
        RegistratiActivity signUp = next(login, RegistratiActivity.class).get();
        // fields[i] gets values[i], so both arrays must keep the same length and order.
        int[] fields = {R.id.edtNome, R.id.edtCognome, R.id.edtEmail, R.id.edtPassword, R.id.edtPhone, R.id.edtDataNascita};
        String[] values = {"Luca", "Verdi", "luca@example.com", "segreta1", "3330001111", "2000-02-02"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) signUp.findViewById(fields[i])).setText(values[i]);
        }
        signUp.findViewById(R.id.bttRegistrati).performClick();
        waitFor(signUp::isFinishing);
        assertEquals("Luca", Utility.mem().getUserLogged(signUp).nome);
    }

    @Test
    public void passwordReminderIsSent() {
        AccediActivity login = openLogin();
        login.findViewById(R.id.bttPasswordDimenticata).performClick();
        typeInDialog("mario@example.com");
        tapInDialog("INVIA");
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // failing.
        waitFor(() -> "RECPWDINVIATA".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void facebookLoginGoesThroughTheAppsOwnLogin() {
        AccediActivity login = openLogin();
        View facebook = login.findViewById(R.id.login_button);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        // After Facebook, the app's own dialog asks for the phone, which ends up on the logged
        // user.
        typeInDialog("3339998888");
        tapInDialog("ENTRA");
        waitFor(login::isFinishing);
        assertEquals("Mario", Utility.mem().getUserLogged(login).nome);
        assertEquals("3339998888", Utility.mem().getUserLogged(login).phone);
        assertNotNull(AccessToken.getCurrentAccessToken());
        // Only the "tok-" prefix is checked, since the token comes from the service.
        assertTrue(Utility.mem().getUserLogged(login).token.startsWith("tok-"));
    }
}
