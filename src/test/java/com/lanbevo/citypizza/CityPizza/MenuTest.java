/*
 * Walks the way from the main screen's order button to the cart, using the steps shared by
 * OrderingTest: picking a service, opening dishes, editing ingredients, composite products,
 * search, time slots, table booking, the business menu and the menu's info link. Nested classes
 * change the setup: SectionTilesTest adds the VISTASEZIONI module, ServiceOffTest switches
 * location 45's service off before launch, and AgreementTest logs in a user with an agreement.
 * Assertions read the shared order through Utility.mem(), so each step relies on the one before
 * it.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.AlarmClock;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.Order.CercaPietanzaActivity;
import com.lanbevo.citypizza.CityPizza.Order.ModificaIngredientiActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailActivity;
import com.lanbevo.citypizza.CityPizza.Order.ProdottiSempliceiActivity;
import com.lanbevo.citypizza.CityPizza.PrenotaTavolo.PrenotaTavolo;
import com.lanbevo.citypizza.CityPizza.UrlExt.UrlExternalActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** From the order button to the cart. */
public class MenuTest extends OrderingTest {
    @Test
    public void orderButtonOffersTheServicesAndOpensTheMenuForThePick() {
        // without the service the order button's wait ends with the no-connection message
        withoutTheService(() -> {
            main.findViewById(R.id.bttStartPizza).performClick();
            waitFor(() -> dialog() != null && find(dialog(), "TITLENOCONN") != null);
            // Once the no-connection message is up, main's general dialog must no longer be
            // showing.
            assertFalse(main.dialogGeneral.isShowing());
        });
        main.findViewById(R.id.bttStartPizza).performClick();
        // The pick dialog offers six services, all checked before one is opened.
        waitFor(() -> dialog() != null && find(dialog(), "RITIROALLOCALE") != null);
        assertNotNull(find(dialog(), "DELIVERY"));
        assertNotNull(find(dialog(), "DRIVETAKEAWAY"));
        assertNotNull(find(dialog(), "PRENOTATAVOLO"));
        assertNotNull(find(dialog(), "MENUBUSINESS"));
        assertNotNull(find(dialog(), "MENUCONVENZIONE"));
        OrderActivity order = openMenu("DRIVETAKEAWAY");
        // DRIVETAKEAWAY sets the order type TAKEAWAY but keeps its own menu type, and that menu
        // holds 7 dishes.
        assertEquals("TAKEAWAY", Utility.mem().currentOrderType);
        assertEquals("DRIVETAKEAWAY", Utility.mem().currentTipoMenu);
        assertEquals(7, ((GridView) order.findViewById(R.id.listPietanze)).getAdapter().getCount());
    }

    @Test
    public void dishGoesIntoTheCartWithItsQuantityAndASoldOutOneDoesNothing() {
        openMenu("RITIROALLOCALE");
        tapDish("Quattro stagioni");
        // Tapping the sold-out dish starts no activity at all.
        assertNull(shadowOf(menu.get()).getNextStartedActivity());
        tapDish("Birra");
        PietanzaDetailActivity dish = next(menu.get(), PietanzaDetailActivity.class).get();
        // One tap on plus turns the quantity from 1 to 2.
        dish.findViewById(R.id.bttPiu).performClick();
        dish.findViewById(R.id.bttAggiungi).performClick();
        assertTrue(dish.isFinishing());
        backToMenu();
        // The cart bar shows the count 2 and the price 6 for the two beers, in the app's price
        // format.
        assertEquals("2", ((TextView) menu.get().findViewById(R.id.txtQuantCart)).getText().toString());
        assertEquals(Utility.getPriceFormat(6), ((TextView) menu.get().findViewById(R.id.txtPrice)).getText().toString());
    }

    @Test
    public void ingredientsChangedGoIntoTheCartAndThePriceFollows() {
        openMenu("RITIROALLOCALE");
        tapDish("Margherita");
        ActivityController<PietanzaDetailActivity> dish = next(menu.get(), PietanzaDetailActivity.class);
        // For Margherita, adding opens the ingredient editor instead of finishing the detail
        // screen.
        dish.get().findViewById(R.id.bttAggiungi).performClick();
        ModificaIngredientiActivity ingredients = next(dish.get(), ModificaIngredientiActivity.class).get();
        ListView list = ingredients.findViewById(R.id.listFilter);
        // Waits until all 6 ingredients of the dish are listed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        // Basilico ends up in ingDaTogliere (removed) and Prosciutto in variazioni (added), and
        // the price rises to 7.5.
        tapIngredient(list, "Basilico");
        tapIngredient(list, "Prosciutto");
        assertEquals(Utility.getPriceFormat(7.5), ((TextView) ingredients.findViewById(R.id.txtPrice)).getText().toString());
        ingredients.findViewById(R.id.bttCompletato).performClick();
        // Pausing and resuming the detail screen brings it back to front after the editor, and it
        // then finishes.
        dish.pause().resume();
        assertTrue(dish.get().isFinishing());
        Pietanza added = Utility.mem().ordine.pietanze.get(0);
        assertEquals("Prosciutto", added.variazioni.get(0).nome);
        assertEquals("Basilico", added.ingDaTogliere.get(0).nome);
        // The order total, with both flags false, matches the 7.5 the editor showed.
        assertEquals(7.5, Utility.mem().ordine.calcolaPrice(false, false), 0.001);
    }

    /**
     * Builds each row fresh through getView with no recycled view and clicks the first row whose
     * text begins with the name; with no match the test fails.
     */
    private static void tapIngredient(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckedTextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.txtIngrediente);
            if (row.getText().toString().startsWith(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no ingredient " + name);
    }

    @Test
    public void compositeProductTakesAValidQuantity() {
        openMenu("RITIROALLOCALE");
        tapDish("Menu pizza e bibita");
        ProdottiSempliceiActivity products = next(menu.get(), ProdottiSempliceiActivity.class).get();
        ListView list = products.findViewById(R.id.listFilter);
        // Waits until the product list has laid out its 4 rows as child views.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4);
        // Picks the third row, the one whose value the order shows as "Acqua" below.
        list.getChildAt(2).findViewById(R.id.txtValue).performClick();
        // Completing with no quantity typed is refused with QUANTITANONVALIDA.
        products.findViewById(R.id.bttCompletato).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "QUANTITANONVALIDA") != null);
        ((EditText) products.findViewById(R.id.txtQuant)).setText("3");
        products.findViewById(R.id.bttCompletato).performClick();
        assertEquals("Acqua", Utility.mem().ordine.pietanze.get(0).value);
        assertEquals(3, Utility.mem().ordine.pietanze.get(0).quantita);
        // the same product again with another quantity: the first keeps its own
        tapInDialog("HOCAPITO");
        ((EditText) products.findViewById(R.id.txtQuant)).setText("1");
        // The same product with quantity 1 becomes a second line in the order, leaving the first
        // line at 3.
        products.findViewById(R.id.bttCompletato).performClick();
        assertEquals(3, Utility.mem().ordine.pietanze.get(0).quantita);
        assertEquals(1, Utility.mem().ordine.pietanze.get(1).quantita);
    }

    @Test
    public void searchFindsDishesAndOpensOne() {
        openMenu("RITIROALLOCALE");
        menu.get().findViewById(R.id.imgSearch).performClick();
        CercaPietanzaActivity search = next(menu.get(), CercaPietanzaActivity.class).get();
        EditText text = search.findViewById(R.id.edtCerca);
        text.setText("funghi");
        // The keyboard's search action runs the search, so no button is pressed.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = search.findViewById(R.id.listFilter);
        // "funghi" must match exactly one dish.
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        shadowOf(found).performItemClick(0);
        PietanzaDetailActivity dish = next(search, PietanzaDetailActivity.class).get();
        assertEquals("Prosciutto e funghi", dish.p.value);
    }

    @Test
    public void pickedSlotShowsOnTheMenuAndItsDiscountApplies() {
        openMenu("RITIROALLOCALE");
        menu.get().findViewById(R.id.bttCambiaOra).performClick();
        OrarioActivity slots = next(menu.get(), OrarioActivity.class).get();
        ListView list = slots.findViewById(R.id.listFilter);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The first slot's text is kept, to be looked for on the menu afterwards.
        String slot = (String) list.getAdapter().getItem(0);
        shadowOf(list).performItemClick(0);
        assertTrue(slots.isFinishing());
        backToMenu();
        // Picking the slot brings the ASPORTO5 coupon onto the order later on, hence the wait.
        waitFor(() -> Utility.mem().ordine.coupon != null);
        assertEquals("ASPORTO5", Utility.mem().ordine.coupon.code);
        // The slot may show in either of the two text views.
        assertTrue(((TextView) menu.get().findViewById(R.id.txtInfoOrario)).getText().toString().contains(slot)
                || ((TextView) menu.get().findViewById(R.id.txtConsegna)).getText().toString().contains(slot));
    }

    @Test
    public void tableBookingIsSentAndAMissingFieldRefused() {
        main.findViewById(R.id.bttStartPizza).performClick();
        tapInDialog("PRENOTATAVOLO");
        PrenotaTavolo booking = next(main, PrenotaTavolo.class).get();
        ((EditText) booking.findViewById(R.id.edtData)).setText("24/12/2026");
        // With only the date filled in, booking is refused with ERRFIELDVUOTIPRENOTAZIONE.
        booking.findViewById(R.id.bttPrenota).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "ERRFIELDVUOTIPRENOTAZIONE") != null);
        ((EditText) booking.findViewById(R.id.edtOra)).setText("20:30");
        ((EditText) booking.findViewById(R.id.edtPersone)).setText("4");
        booking.findViewById(R.id.bttPrenota).performClick();
        // The confirmation dialog repeats the party size, date and time as they were typed.
        waitFor(() -> dialog() != null && find(dialog(), "4 persone, 24/12/2026 20:30") != null);
    }

    @Test
    public void businessMenuWithoutABusinessUserAsksToLogIn() {
        main.findViewById(R.id.bttStartPizza).performClick();
        tapInDialog("MENUBUSINESS");
        waitFor(() -> dialog() != null && find(dialog(), "DESCRIZIONEAREABUSINESS") != null);
        // Without a business user, only an explanation dialog appears and no screen opens.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void menuInfoOpensItsLink() {
        openMenu("RITIROALLOCALE");
        menu.get().findViewById(R.id.floatingActionButtonInfo).performClick();
        tapInDialog("INFO");
        Intent page = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(UrlExternalActivity.class.getName(), page.getComponent().getClassName());
        // The URL travels in the EXTRA_MESSAGE extra and must end with the location's info page.
        assertTrue(page.getStringExtra(AlarmClock.EXTRA_MESSAGE).endsWith("http://127.0.0.1:8787/info.html"));
    }

    @Test
    public void sectionButtonScrollsToItsFirstDish() {
        OrderActivity order = openMenu("RITIROALLOCALE");
        LinearLayout sections = order.findViewById(R.id.llSectionScroll);
        // Four section buttons; the third one must select its first dish, Mozzarella di bufala, in
        // the grid.
        assertEquals(4, sections.getChildCount());
        sections.getChildAt(2).performClick();
        GridView dishes = order.findViewById(R.id.listPietanze);
        assertEquals("Mozzarella di bufala", ((Pietanza) dishes.getAdapter().getItem(dishes.getSelectedItemPosition())).value);
    }

    /** The menu shows its sections as tiles. */
    public static class SectionTilesTest extends OrderingTest {
        @Override
        protected void setUpLocation(org.json.JSONObject location) throws Exception {
            module(location, "VISTASEZIONI");
        }

        @Test
        public void aTileOpensItsDishesAndBackReturnsToTheTiles() {
            OrderActivity order = openMenu("RITIROALLOCALE");
            GridView grid = order.findViewById(R.id.listPietanze);
            // With VISTASEZIONI on, the grid first holds the 4 section tiles instead of dishes.
            assertEquals(4, grid.getAdapter().getCount());
            shadowOf(grid).performItemClick(1);
            // The tile swaps the grid's contents for that section's dishes.
            waitFor(() -> grid.getAdapter().getItem(0) instanceof Pietanza);
            assertEquals("Menu pizza e bibita", ((Pietanza) grid.getAdapter().getItem(0)).value);
            // Back goes from the dishes to the tiles without closing the menu.
            order.onBackPressed();
            assertEquals(4, grid.getAdapter().getCount());
            assertFalse(order.isFinishing());
        }
    }

    /** The location's service is off. */
    public static class ServiceOffTest extends AppTest {
        @Override
        protected void beforeLaunch() throws Exception {
            // Posted before the app launches, so the main screen starts up with location 45's
            // service already off.
            post("updateServizioAttivo", "token=tok-admin&IDLocation=45&newVal=0");
        }

        @Test
        public void withTheServiceOffTheOrderButtonDoesNothing() {
            Button order = main.findViewById(R.id.bttStartPizza);
            // The order button's text carries SERVIZIONONATTIVO once the off state has been
            // loaded.
            waitFor(() -> order.getText().toString().contains("SERVIZIONONATTIVO"));
            order.performClick();
            waitFor(() -> true);
            // Clicking the button while the service is off opens no dialog.
            assertNull(dialog());
        }
    }

    /** A logged user with an agreement. */
    public static class AgreementTest extends OrderingTest {
        @Override
        protected String savedToken() {
            return "tok-mario";
        }

        @Test
        public void theAgreementWhenUsedGoesOnTheOrder() {
            main.findViewById(R.id.bttStartPizza).performClick();
            tapInDialog("RITIROALLOCALE");
            // Choosing pickup asks this user whether to use the agreement, and "Si" accepts it.
            waitFor(() -> dialog() != null && find(dialog(), "CHIEDICONVBODY") != null);
            tapInDialog("Si");
            // next asserts that OrderActivity starts; the order fields are only read after that.
            next(main, OrderActivity.class);
            assertEquals("CONV10", Utility.mem().ordine.codiceConvenzione);
            // Both the agreement's code and its address are copied onto the order.
            assertEquals("Via Torino 5, Milano", Utility.mem().ordine.indirizzoConvenzione);
        }
    }
}
