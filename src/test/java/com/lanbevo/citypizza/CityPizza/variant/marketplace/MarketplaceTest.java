/*
 * Robolectric tests of the marketplace home. On a first start the welcome screen asks for an
 * address through SearchAddressActivity, and listAggregatore then lists both locations; filters, a
 * new address and taps on rows reload the list or pick from it. Addresses are placed by the
 * GeofenceTest.HostGeocoder shadow. Tests change the server's state mid-run with post, for example
 * to open or close a location's service. ReturningTest saves an address in preferences before
 * launch so that the home loads its list at start, and ReorderTest and AdminTest build on it.
 */
package com.lanbevo.citypizza.CityPizza.variant.marketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Aggregatore.Lista.FilterAggActivity;
import com.lanbevo.citypizza.CityPizza.Aggregatore.MyAddressActivity;
import com.lanbevo.citypizza.CityPizza.Aggregatore.SearchAddressActivity;
import com.lanbevo.citypizza.CityPizza.Aggregatore.WelcomeAggFullscreenActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.GeofenceTest;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.AccountTest;
import com.lanbevo.citypizza.CityPizza.OrderingTest;
import com.lanbevo.citypizza.CityPizza.TabsTest;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.ui.Ordini.DettaglioOrdineActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The marketplace: its locations Locale Alfa (Milano, open) and Locale Beta (Trieste, closed). */
@Config(shadows = GeofenceTest.HostGeocoder.class)
public class MarketplaceTest extends OrderingTest {

    /** Gives the address on the search screen that the screen opens. */
    protected static void giveAddress(Activity from, String address) {
        // The caller's click has already opened the search screen; confirming an address that can
        // be placed finishes it.
        ActivityController<SearchAddressActivity> search = next(from, SearchAddressActivity.class);
        ((EditText) search.get().findViewById(R.id.edtAddress)).setText(address);
        search.get().findViewById(R.id.bttConferma).performClick();
        assertTrue(search.get().isFinishing());
    }

    /** The home's list once it holds the locations, after main comes back to the front. */
    protected ListView locations(int count) {
        // Pausing and resuming brings main back to the front; the wait needs the exact count, so
        // callers pass the size they expect, such as 1 after a filter.
        mainScreen.pause().resume();
        ListView list = main.findViewById(R.id.listAggregatore);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The first start, with the address given on the welcome screen. */
    protected ListView firstStart(String address) {
        ActivityController<WelcomeAggFullscreenActivity> welcome = next(main, WelcomeAggFullscreenActivity.class);
        welcome.get().findViewById(R.id.bttIndirizzo).performClick();
        giveAddress(welcome.get(), address);
        // The welcome screen finishes only once it resumes after the search screen.
        welcome.pause().resume();
        assertTrue(welcome.get().isFinishing());
        return locations(2);
    }

    private static Location row(ListView list, int i) {
        return (Location) list.getAdapter().getItem(i);
    }

    private static String distance(ListView list, int i) {
        // The row is built from the adapter with no recycled view so that its distance text can be
        // read.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtDistance)).getText().toString();
    }

    @Test
    public void firstStartAsksAnAddressThenListsOpenAndNearerLocationsFirst() throws Exception {
        ListView list = firstStart("Corso Italia 20, Trieste");
        // Locale Beta is nearer but closed
        assertEquals("Locale Alfa", row(list, 0).name);
        assertEquals("Locale Beta", row(list, 1).name);
        assertTrue(distance(list, 0).length() > 0 && distance(list, 1).length() > 0);
        // Setting Locale Beta's service active (IDLocation 46, newVal 1) makes it open, so the
        // reloaded list puts it first.
        post("updateServizioAttivo", "token=tok-admin&IDLocation=46&newVal=1");
        list = locations(2);
        assertEquals("Locale Beta", row(list, 0).name);
    }

    @Test
    public void filtersReloadTheListAndTheirBadgeCountsThem() {
        firstStart("Corso Italia 20, Trieste");
        // The item is passed straight to onOptionsItemSelected as a RoboMenuItem, so no menu has
        // to be inflated or clicked.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_filter));
        FilterAggActivity filters = next(main, FilterAggActivity.class).get();
        ListView tags = filters.findViewById(R.id.listFilter);
        waitFor(() -> tags.getAdapter() != null && tags.getAdapter().getCount() == 2);
        // Checking the second of the two tags and applying it leaves only Locale Alfa, and the
        // badge shows 1.
        tags.setItemChecked(1, true);
        filters.findViewById(R.id.bttApplica).performClick();
        ListView list = locations(1);
        assertEquals("Locale Alfa", row(list, 0).name);
        TextView badge = main.findViewById(R.id.badgeFilter);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void aNewAddressReloadsTheList() {
        firstStart("Corso Italia 20, Trieste");
        // The first row's distance is kept so that the reload after the address change can be
        // detected.
        String far = distance(main.findViewById(R.id.listAggregatore), 0);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.item_position));
        ActivityController<MyAddressActivity> mine = next(main, MyAddressActivity.class);
        assertEquals("Corso Italia 20, Trieste", ((TextView) mine.get().findViewById(R.id.txtAddress)).getText().toString());
        mine.get().findViewById(R.id.bttCambia).performClick();
        ActivityController<SearchAddressActivity> search = next(mine.get(), SearchAddressActivity.class);
        ((EditText) search.get().findViewById(R.id.edtAddress)).setText("Via Che Non Esiste 999, Atlantide");
        search.get().findViewById(R.id.bttConferma).performClick();
        // an address that the host's geocoder can't place is refused
        waitFor(() -> dialog() != null && find(dialog(), "ERRINDIRIZZODICONSEGNA") != null);
        ((EditText) search.get().findViewById(R.id.edtAddress)).setText("Via Lontana 10, Milano");
        search.get().findViewById(R.id.bttConferma).performClick();
        // The Milano address is accepted, so the search screen finishes, and MyAddressActivity
        // finishes after it resumes.
        assertTrue(search.get().isFinishing());
        mine.pause().resume();
        assertTrue(mine.get().isFinishing());
        ListView list = locations(2);
        // The wait ends once row 0's distance differs from the one kept before, and the new
        // address is then stored as the user's.
        waitFor(() -> !distance(list, 0).equals(far));
        assertEquals("Via Lontana 10, Milano", Utility.mem().getAddressUtente(main));
    }

    @Test
    public void aTappedOpenLocationBecomesCurrentAndAClosedOneDoesNothing() {
        ListView list = firstStart("Corso Italia 20, Trieste");
        // Row 1 is the closed Locale Beta; the tap opens nothing and the location stays "100".
        shadowOf(list).performItemClick(1);
        waitFor(() -> true);
        assertEquals("100", Utility.mem().location);
        // Tapping the open Locale Alfa makes "45" the current location, loads its modules, its two
        // lingue and two punticonsegna, and opens the RITIROALLOCALE choice.
        shadowOf(list).performItemClick(0);
        waitFor(() -> dialog() != null && find(dialog(), "RITIROALLOCALE") != null);
        assertEquals("45", Utility.mem().location);
        assertEquals("Locale Alfa", Utility.mem().locationName);
        assertTrue(CityGram.getModulo("GAMINGAREA") && !CityGram.getModulo("RIORDINA"));
        assertEquals(2, Utility.mem().lingue.size());
        assertEquals(2, Utility.mem().punticonsegna.size());
    }

    /** A user who gave the address before, back in the app. */
    @Config(shadows = GeofenceTest.HostGeocoder.class)
    public abstract static class ReturningTest extends OrderingTest {
        @Override
        protected void beforeLaunch() throws Exception {
            // The address is saved under the key "address" in the "Address" preferences, where
            // mode 0 is MODE_PRIVATE.
            RuntimeEnvironment.getApplication().getSharedPreferences("Address", 0).edit().putString("address", "Corso Italia 20, Trieste").apply();
        }

        /** The home's list, loaded at the start. */
        protected ListView home() {
            ListView list = main.findViewById(R.id.listAggregatore);
            // Two rows mean that both locations have loaded.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            return list;
        }
    }

    /** A customer's past order at Locale Alfa. */
    public static class ReorderTest extends ReturningTest {
        @Override
        protected String savedToken() {
            return "tok-mario";
        }

        private void reorder() {
            home();
            // The same static openOrder that TabsTest uses reaches order 990's detail through the
            // orders tab.
            DettaglioOrdineActivity detail = TabsTest.openOrder(main, "990");
            assertEquals(View.VISIBLE, detail.findViewById(R.id.bttRiordina).getVisibility());
            detail.findViewById(R.id.bttRiordina).performClick();
            tapInDialog("Si");
        }

        @Test
        public void reorderReopensItsOpenLocation() {
            reorder();
            // The reorder sets vaiAllaHomeERiordina in the shared state; once main resumes, it
            // opens location "45" and its service choice.
            waitFor(() -> Utility.mem().vaiAllaHomeERiordina);
            mainScreen.pause().resume();
            waitFor(() -> dialog() != null && find(dialog(), "RITIROALLOCALE") != null);
            assertEquals("45", Utility.mem().location);
        }

        @Test
        public void reorderAtAClosedLocationSaysItIsClosed() throws Exception {
            // Closing Locale Alfa's service first (IDLocation 45, newVal 0) makes the reorder stop
            // at CHIUSOTITLE and leaves oToRedorder null.
            post("updateServizioAttivo", "token=tok-admin&IDLocation=45&newVal=0");
            reorder();
            waitFor(() -> dialog() != null && find(dialog(), "CHIUSOTITLE") != null);
            assertNull(Utility.mem().oToRedorder);
        }
    }

    /** The admin of both locations. */
    public static class AdminTest extends ReturningTest {
        @Override
        protected String savedToken() {
            return "tok-admin";
        }

        @Override
        protected void beforeLaunch() throws Exception {
            super.beforeLaunch();
            // Before launch, and after the saved address, one order is placed at location 45, so
            // order() finds it at index 0; the Resources JSON is URL-encoded because it is sent as
            // a form parameter.
            post("newOrdine", "IDLocation=45&token=tok-admin&IDTipoPagamento=1&Resources=" + java.net.URLEncoder.encode("[{\"IDResource\":\"402\",\"Qta\":1}]", "UTF-8"));
        }

        private static JSONObject order() throws Exception {
            // Each call asks the server again, so the result reflects status changes.
            return new JSONArray(post("getOrdini", "token=tok-admin")).getJSONObject(0);
        }

        @Test
        public void adminsLocationsShowAndOneIsOpenedAtTheService() throws Exception {
            home();
            ListView list = AccountTest.account(main);
            // Each account row holds the location name and its status, separated by a newline.
            assertTrue(AccountTest.rows(list).containsAll(java.util.Arrays.asList("Locale Alfa\nAPERTO", "Locale Beta\nCHIUSO")));
            AccountTest.tapRow(list, "Locale Beta");
            tapInDialog("CONFERMA");
            // The server's list is polled until Locale Beta's ServizioAttivo reads "1".
            waitFor(() -> post("getLocaliByAdminUser", "token=tok-admin").contains("{\"IDLocation\":\"46\",\"Name\":\"Locale Beta\",\"ServizioAttivo\":\"1\"}"));
        }

        @Test
        public void theStatusDialogChangesTheOrdersStatusWithOrWithoutANotification() throws Exception {
            home();
            String number = order().getString("IDOrdine");
            DettaglioOrdineActivity detail = TabsTest.openOrder(main, number);
            // Each change gives the status to tap, the button that applies it without or with a
            // notification, and the IDStato the server must then report: "7", then "8".
            String[][] changes = {{"Ordine Confermato", "CAMBIASENZANOTIFICA", "7"}, {"Pronto", "CAMBIAEINVIANOTIFICA", "8"}};
            for (String[] change : changes) {
                detail.findViewById(R.id.floatingActionButton).performClick();
                tapInDialog(change[0]);
                tapInDialog(change[1]);
                waitFor(() -> {
                    try {
                        return order().getString("IDStato").equals(change[2]);
                    } catch (Exception e) {
                        // The server call's checked exception is wrapped unchecked so that the
                        // lambda declares none.
                        throw new IllegalStateException(e);
                    }
                });
            }
            // the screen shows the status that the service took, and a change that can't reach it is told
            waitFor(() -> ((TextView) detail.findViewById(R.id.txtDataOra)).getText().toString().contains("Pronto"));
            detail.findViewById(R.id.floatingActionButton).performClick();
            waitFor(() -> dialog() != null && find(dialog(), "Pronto") != null);
            // The current status, Pronto, is disabled in the dialog, so it cannot be picked again.
            assertFalse(find(dialog(), "Pronto").isEnabled());
            withoutTheService(() -> {
                tapInDialog("Annullato");
                tapInDialog("CAMBIASENZANOTIFICA");
                waitFor(() -> dialog() != null && find(dialog(), "TITLENOCONN") != null);
            });
        }
    }
}
