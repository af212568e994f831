/*
 * Drives the account tab of a logged user through MainActivity against the local service started
 * by AppTest, checking what each row shows, what it opens and what a save stores at the service.
 * The static helpers account, rows and tapRow are also used by the nested WheelTest and
 * LoggedOutTest. Each edit is confirmed twice: by the row's new text after the tab reloads, and by
 * calling post against the service directly. The nested classes change the setup: one location
 * without the game area, and one launch without a saved session.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanbevo.citypizza.CityPizza.Convenzioni.ConvenzioniActivity;
import com.lanbevo.citypizza.CityPizza.Convenzioni.MyQrCodeActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Coupon.CouponActivity;
import com.lanbevo.citypizza.CityPizza.Credito.DettaglioCreditoActivity;
import com.lanbevo.citypizza.CityPizza.Gaming.GamingListArea;
import com.lanbevo.citypizza.CityPizza.SpinWheel.SpinWheelActivity;
import com.lanbevo.citypizza.CityPizza.Utente.ElencoCarteActivity;
import com.lanbevo.citypizza.CityPizza.Utente.InvitaAmicoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The account tab of a logged user. */
public class AccountTest extends AppTest {
    /**
     * Makes AppTest save the first service user's session before launch, so the tab opens already
     * logged in.
     */
    @Override
    protected String savedToken() {
        return "tok-mario";
    }

    /**
     * Saved as the session's address, which the first test expects to see as a row.
     */
    @Override
    protected String savedAddress() {
        return "Via Verdi 3, Milano";
    }

    /**
     * Adds the INVITAAMICOSMS module to location 45, so the invite row is present in the tab.
     */
    @Override
    protected void setUpLocation(org.json.JSONObject location) throws Exception {
        module(location, "INVITAAMICOSMS");
    }

    private ListView account() {
        return account(main);
    }

    /** The account tab, once its rows are in. */
    public static ListView account(MainActivity main) {
        // Switches to the account tab, then waits because its rows arrive from the service
        // asynchronously. The list is returned only once it has an adapter.
        main.cambiaFragment(R.id.navigation_account);
        waitFor(() -> main.findViewById(R.id.listUserDetail) != null && ((ListView) main.findViewById(R.id.listUserDetail)).getAdapter() != null);
        return main.findViewById(R.id.listUserDetail);
    }

    /** The rows' texts, as the tab shows them. */
    public static List<String> rows(ListView list) {
        // Each row is built fresh with getView(i, null, list), so the texts do not depend on which
        // rows are currently on screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtValue)).getText().toString());
        }
        return texts;
    }

    /** Taps the first row that shows the text. */
    public static void tapRow(ListView list, String text) {
        // The match is by substring and the first row wins, so "Via Verdi" finds the full address
        // row.
        List<String> texts = rows(list);
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).contains(text)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Lists every row text in the failure so a missing row is easy to spot.
        throw new AssertionError("no row " + text + " in " + texts);
    }

    @Test
    public void rowsShowTheProfileCoinsAndCredit() {
        ListView list = account();
        // The title shows the saved user's name.
        assertEquals("Mario", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        List<String> texts = rows(list);
        // The birth date shows as dd-MM-yyyy (20-05-1990), while the service stores it as
        // yyyy-MM-dd (1990-05-20, checked in the invalid-date test). The coins row puts its count
        // and the game area label on two lines.
        for (String shown : new String[] {"mario@example.com", "3331234567", "Via Verdi 3, Milano", "20-05-1990", "I miei coupon", "Qr Code",
                "DESCRCARTESALVATE", "CONVENZIONI", "COINSCOLLEZIONATI \uD83D\uDC49 50\nENTRAGAMINGAREA", "INVITAAMICOSMS"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // 12,50 € of unexpired credit at this location, over the 10,00 € that an order can use
        assertTrue(texts.contains("CREDITORESIDUO \uD83D\uDC49 12,50 €\nNe puoi usare al massimo 10,00 € per ordine"));
        // The credit row is rebuilt by its own index so its colour can be read.
        View credit = list.getAdapter().getView(texts.indexOf("CREDITORESIDUO \uD83D\uDC49 12,50 €\nNe puoi usare al massimo 10,00 € per ordine"), null, list);
        // The credit row's colour comes from the detail itself rather than from the shared default
        // text colour.
        assertEquals(Color.parseColor("#007506"), ((TextView) credit.findViewById(R.id.txtValue)).getCurrentTextColor());
    }

    @Test
    public void phoneAddressAndBirthDateAreSavedAtTheService() throws Exception {
        ListView list = account();
        // Each edit reopens the account tab through account() while waiting, because the tab
        // reloads its rows after a save.
        tapRow(list, "3331234567");
        typeInDialog("3330000000");
        tapInDialog("SALVA");
        waitFor(() -> rows(account()).contains("3330000000"));
        tapRow(account(), "Via Verdi");
        typeInDialog("Via Manzoni 7, Milano");
        tapInDialog("SALVA");
        waitFor(() -> rows(account()).contains("Via Manzoni 7, Milano"));
        tapRow(account(), "20-05-1990");
        // The date dialog is opened by tapping the date row and waiting until the dialog shows the
        // current date.
        waitFor(() -> dialog() != null && find(dialog(), "20-05-1990") != null);
        View edit = dialog();
        EditText date = (EditText) find(edit, "20-05-1990");
        // Tapping the date field opens a DatePickerDialog. Its months are zero-based, so May 1990
        // shows as year 1990, month 4.
        date.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1990, picker.getDatePicker().getYear());
        assertEquals(4, picker.getDatePicker().getMonth());
        // updateDate(1991, 4, 17) means 17 May 1991. After confirming, the field reads 17-05-1991.
        picker.updateDate(1991, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> date.getText().toString().equals("17-05-1991"));
        find(edit, "SALVA").performClick();
        waitFor(() -> rows(account()).contains("17-05-1991"));
        String saved = post("getUser", "token=tok-mario");
        // The direct getUser call proves all three saves reached the service, with the date stored
        // as 1991-05-17.
        assertTrue(saved, saved.contains("\"Phone\":\"3330000000\"") && saved.contains("\"DataNascita\":\"1991-05-17\"") && saved.contains("Via Manzoni 7"));
    }

    @Test
    public void anInvalidBirthDateIsRefused() throws Exception {
        tapRow(account(), "20-05-1990");
        // 31-02-1990 is not a real date because February has no 31st.
        typeInDialog("31-02-1990");
        tapInDialog("SALVA");
        waitFor(() -> dialog() != null && find(dialog(), "ERRFIELDDATANASCITA") != null);
        // The refused date leaves the stored birth date unchanged.
        assertTrue(post("getUser", "token=tok-mario").contains("\"DataNascita\":\"1990-05-20\""));
    }

    @Test
    public void passwordChangesOnlyWithTheOldOneAndAMatchingConfirmation() throws Exception {
        tapRow(account(), "Cambia password");
        // The fields are the old password, the new one and its confirmation. Here the confirmation
        // does not match.
        typeInDialog("pizza123", "nuova1", "nuova2");
        tapInDialog("ENTRA");
        waitFor(() -> dialog() != null && find(dialog(), "La nuova password non è valida") != null);
        tapRow(account(), "Cambia password");
        typeInDialog("sbagliata", "nuova1", "nuova1");
        tapInDialog("ENTRA");
        // Runs the main thread once before checking that the service still refuses the new
        // password after a wrong old one.
        waitFor(() -> true);
        assertTrue(post("login", "email=mario@example.com&password=nuova1").contains("KO"));
        tapRow(account(), "Cambia password");
        typeInDialog("pizza123", "nuova1", "nuova1");
        tapInDialog("ENTRA");
        // With the right old password and a matching pair, the service accepts nuova1. The test
        // polls because the change arrives asynchronously.
        waitFor(() -> post("login", "email=mario@example.com&password=nuova1").contains("\"OK\""));
    }

    @Test
    public void signingOutAfterConfirmingShowsTheLoggedOutState() {
        account();
        main.findViewById(R.id.bttEsci).performClick();
        // Sign-out waits for the ESCI confirmation.
        tapInDialog("ESCI");
        assertNull(Utility.mem().getUserLogged(main));
        // After signing out, the bottom navigation is back on home.
        assertEquals(R.id.navigation_home, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
        main.cambiaFragment(R.id.navigation_account);
        waitFor(() -> main.findViewById(R.id.bttAccedi) != null);
        // Reopening the account tab shows the logged-out login button.
        assertEquals("ACCEDI", ((TextView) main.findViewById(R.id.bttAccedi)).getText().toString());
    }

    @Test
    public void rowsOpenTheirScreens() {
        ListView list = account();
        String[][] screens = {{"COINSCOLLEZIONATI", GamingListArea.class.getName()}, {"CREDITORESIDUO", DettaglioCreditoActivity.class.getName()},
                {"Qr Code", MyQrCodeActivity.class.getName()}, {"I miei coupon", CouponActivity.class.getName()},
                {"DESCRCARTESALVATE", ElencoCarteActivity.class.getName()}, {"INVITAAMICOSMS", InvitaAmicoActivity.class.getName()},
                {"CONVENZIONI", ConvenzioniActivity.class.getName()}};
        // Robolectric's getNextStartedActivity removes the intent it returns, so checking right
        // after each tap pairs every row with its own screen.
        for (String[] screen : screens) {
            tapRow(list, screen[0]);
            assertEquals(screen[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void savedCardsListAndOneIsDeletedAfterConfirming() {
        tapRow(account(), "DESCRCARTESALVATE");
        ElencoCarteActivity cards = OrderingTest.next(main, ElencoCarteActivity.class).get();
        // The saved cards screen first asks for a location in a dialog, and the test picks Locale
        // Alfa.
        tapInDialog("Locale Alfa");
        ListView list = cards.findViewById(R.id.listFilter);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("VISA **** 4242", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtCartaNome)).getText().toString());
        // Tapping a card asks for confirmation, and SI deletes it.
        shadowOf(list).performItemClick(0);
        tapInDialog("SI");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // With the Visa gone, the Mastercard moves to position 0.
        assertEquals("MASTERCARD **** 4444", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtCartaNome)).getText().toString());
    }

    @Test
    public void inviteHandsItsTextToTheSmsAppAndTheAgreementShows() {
        tapRow(account(), "INVITAAMICOSMS");
        InvitaAmicoActivity invite = OrderingTest.next(main, InvitaAmicoActivity.class).get();
        invite.findViewById(R.id.bttInvita).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        // The invite hands its text to any SMS app through SENDTO with an empty smsto: address, so
        // the user picks the recipient.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Mario ti invita a ordinare da noi", sms.getStringExtra("sms_body"));
        tapRow(account(), "CONVENZIONI");
        ConvenzioniActivity agreement = OrderingTest.next(main, ConvenzioniActivity.class).get();
        TextView code = agreement.findViewById(R.id.txtCodice);
        // The agreement's code arrives from the service, so the test waits for it before checking
        // the three fields.
        waitFor(() -> code.getText().length() > 0);
        assertEquals("CONV10", code.getText().toString());
        assertEquals("Azienda Uno", ((TextView) agreement.findViewById(R.id.txtNome)).getText().toString());
        assertEquals("Via Torino 5, Milano", ((TextView) agreement.findViewById(R.id.txtIndirizzo)).getText().toString());
    }

    /** Without the game area, the coins open the wheel. */
    public static class WheelTest extends AppTest {
        /**
         * Logs in as the same user as the outer test.
         */
        @Override
        protected String savedToken() {
            return "tok-mario";
        }

        @Override
        protected void setUpLocation(org.json.JSONObject location) throws Exception {
            org.json.JSONArray modules = location.getJSONArray("Moduli");
            // Goes backwards so that removing index i does not shift the modules not yet visited.
            for (int i = modules.length() - 1; i >= 0; i--) {
                if (modules.getJSONObject(i).getString("Name").equals("GAMINGAREA")) {
                    modules.remove(i);
                }
            }
        }

        @Test
        public void coinsOpenTheWheel() {
            tapRow(account(main), "COINSCOLLEZIONATI");
            // With GAMINGAREA removed, the coins row starts SpinWheelActivity instead of the game
            // area.
            assertEquals(SpinWheelActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Logged out: the tab's sign-up, login and password recovery, and Facebook. */
    public static class LoggedOutTest extends AppTest {
        @Test
        public void loginFromTheTabShowsTheLoggedTabAndAWrongPasswordIsRefused() {
            main.cambiaFragment(R.id.navigation_account);
            waitFor(() -> main.findViewById(R.id.bttAccedi) != null);
            // Without a session, the tab shows the sign-up, login and password recovery buttons.
            assertEquals("REGISTRATIBTT", ((TextView) main.findViewById(R.id.bttRegistrati)).getText().toString());
            assertEquals("RECPWD", ((TextView) main.findViewById(R.id.bttPasswordDimenticata)).getText().toString());
            main.findViewById(R.id.bttAccedi).performClick();
            typeInDialog("mario@example.com", "sbagliata");
            tapInDialog("ENTRA");
            // A wrong password shows LOGINERRATO and leaves no user logged in.
            waitFor(() -> dialog() != null && find(dialog(), "LOGINERRATO") != null);
            assertNull(Utility.mem().getUserLogged(main));
            main.findViewById(R.id.bttAccedi).performClick();
            typeInDialog("mario@example.com", "pizza123");
            tapInDialog("ENTRA");
            // With the right password, the tab switches to the logged layout with the user's rows.
            waitFor(() -> main.findViewById(R.id.listUserDetail) != null);
            assertEquals("Mario", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        }

        @Test
        public void facebookLogsInThroughTheAppAndItsSignOutLogsOut() {
            main.cambiaFragment(R.id.navigation_account);
            waitFor(() -> main.findViewById(R.id.login_button) != null);
            main.findViewById(R.id.login_button).performClick();
            // The Facebook login asks for a phone number in a dialog, and that number becomes the
            // logged user's phone.
            typeInDialog("3339998888");
            tapInDialog("ENTRA");
            waitFor(() -> main.findViewById(R.id.listUserDetail) != null);
            assertEquals("3339998888", Utility.mem().getUserLogged(main).phone);
            View facebook = main.findViewById(R.id.login_button);
            assertEquals(View.VISIBLE, facebook.getVisibility());
            // A Facebook user signs out through the Facebook button; the ESCI button stays hidden.
            assertFalse(main.findViewById(R.id.bttEsci).getVisibility() == View.VISIBLE);
            facebook.performClick();
            // Signing out through Facebook clears the session and returns to the home tab.
            waitFor(() -> Utility.mem().getUserLogged(main) == null);
            assertEquals(R.id.navigation_home, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
        }
    }
}
