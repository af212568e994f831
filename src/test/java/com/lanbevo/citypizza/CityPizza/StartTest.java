/*
 * Robolectric tests of the home tab as it opens on launch: the location's address, logo, order
 * button and info text, the bottom navigation, the language picker, the delayed home popup, a
 * location image and the QR code shortcut. Each test works on `main`, the activity that the base
 * class AppTest provides. Text that loads asynchronously is polled with waitFor before it is
 * asserted. The top class runs logged out. The nested LoggedTest and NoMessagesTest override
 * savedToken, so the same screen starts with a user who has unread messages and with one who has
 * none.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanbevo.citypizza.CityPizza.Convenzioni.MyQrCodeActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start and the home tab. */
public class StartTest extends AppTest {

    @Test
    public void launchShowsTheLocationOpenWithItsFiveTabs() {
        TextView address = main.findViewById(R.id.txtAddress);
        ImageView logo = main.findViewById(R.id.imgLogo);
        // The address and logo are filled in after launch, so both are waited for; asserting at
        // once could find an empty text view.
        waitFor(() -> address.getText().length() > 0 && logo.getDrawable() != null);
        assertEquals("Via Roma 1, Milano", address.getText().toString());
        Button order = main.findViewById(R.id.bttStartPizza);
        assertEquals("Ordina ora", order.getText().toString().trim());
        assertEquals("Ritiro al locale o consegna a domicilio", ((TextView) main.findViewById(R.id.txtInfo)).getText().toString());
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(5, tabs.getMenu().size());
        // The background is cast to ColorDrawable, so the test fails with a ClassCastException if
        // the bar is given any other kind of drawable.
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) tabs.getBackground()).getColor());
    }

    @Test
    public void pickingALanguageSwitchesItAndTheFlag() {
        main.findViewById(R.id.imgLanguage).performClick();
        tapInDialog("English");
        // The language is stored in Utility.mem().lang as soon as the dialog is tapped, while the
        // button label changes later and so is waited for.
        assertEquals("ENG", Utility.mem().lang);
        ImageView flag = main.findViewById(R.id.imgLanguage);
        // getCreatedFromResId reports which drawable resource the flag was loaded from, so the
        // check compares resources and not pixels.
        assertEquals(R.drawable.eng, shadowOf(flag.getDrawable()).getCreatedFromResId());
        Button order = main.findViewById(R.id.bttStartPizza);
        waitFor(() -> order.getText().toString().trim().equals("Order now"));
        assertEquals("Take-away or home delivery", ((TextView) main.findViewById(R.id.txtInfo)).getText().toString());
        // Switching back to Italiano checks that the picker also works in the other direction,
        // with the button relabelled again.
        main.findViewById(R.id.imgLanguage).performClick();
        tapInDialog("Italiano");
        waitFor(() -> order.getText().toString().trim().equals("Ordina ora"));
    }

    @Test
    public void homePopupAppearsAfterItsDelay() {
        // The popup opens only after a delay, so the test waits until a dialog exists and holds
        // the greeting before it checks the second text.
        waitFor(() -> dialog() != null && find(dialog(), "Benvenuto") != null);
        assertNotNull(find(dialog(), "La pizza del giorno costa meno"));
    }

    @Test
    public void miloAndTriesteImagesSwitchLocationAndOpenTheServiceChoice() {
        // The tap sets the current location to "46" at once, while the RITIROALLOCALE dialog opens
        // asynchronously.
        main.findViewById(R.id.imgTrieste).performClick();
        assertEquals("46", Utility.mem().location);
        waitFor(() -> dialog() != null && find(dialog(), "RITIROALLOCALE") != null);
    }

    @Test
    public void homeQrCodeAsksToLogInWhenLoggedOut() {
        main.findViewById(R.id.imgQrCode).performClick();
        // While logged out, the QR image opens a dialog and not the QR screen; HOCAPITO then
        // selects the account tab, where the bttAccedi button appears.
        waitFor(() -> dialog() != null && find(dialog(), "DESCRIZIONEAREARIS") != null);
        tapInDialog("HOCAPITO");
        assertEquals(R.id.navigation_account, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
        waitFor(() -> main.findViewById(R.id.bttAccedi) != null);
    }

    /** A logged user. */
    public static class LoggedTest extends AppTest {
        /**
         * Overriding savedToken starts the app with this token already stored, so the user is
         * logged in from launch.
         */
        @Override
        protected String savedToken() {
            return "tok-mario";
        }

        @Test
        public void unreadMessagesShowOnTheMessagesTab() {
            View tab = main.findViewById(R.id.navigation_messaggi);
            // The unread count shows as the text "2" inside the messages tab's view, which loads
            // after start.
            waitFor(() -> find(tab, "2") != null);
            assertEquals(View.VISIBLE, tab.getVisibility());
        }

        @Test
        public void homeQrCodeShowsTheUsersCodeForAPickedLocation() {
            main.findViewById(R.id.imgQrCode).performClick();
            // Robolectric records the started intent but does not launch it, so the test builds
            // MyQrCodeActivity itself from that intent.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(MyQrCodeActivity.class.getName(), started.getComponent().getClassName());
            MyQrCodeActivity qr = Robolectric.buildActivity(MyQrCodeActivity.class, started).setup().get();
            // The QR screen first asks for a location, and the code is drawn into imgQrCode only
            // after one is picked.
            tapInDialog("Locale Beta");
            ImageView code = qr.findViewById(R.id.imgQrCode);
            waitFor(() -> code.getDrawable() != null);
        }
    }

    /** A logged user without unread messages. */
    public static class NoMessagesTest extends AppTest {
        @Override
        protected String savedToken() {
            return "tok-admin";
        }

        @Test
        public void withNoUnreadMessagesTheBadgeHidesAndTheTabStays() {
            // The badge exists only once the messages tab has inflated it, so the wait checks both
            // the global lookup and the lookup inside navigation_messaggi.
            waitFor(() -> main.findViewById(R.id.txtNotifBadge) != null && main.findViewById(R.id.navigation_messaggi).findViewById(R.id.txtNotifBadge) != null);
            // The hidden view is the badge's parent container, not the text view, so visibility is
            // read from the parent.
            View badge = (View) main.findViewById(R.id.navigation_messaggi).findViewById(R.id.txtNotifBadge).getParent();
            assertEquals(View.INVISIBLE, badge.getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_messaggi).getVisibility());
        }
    }
}
