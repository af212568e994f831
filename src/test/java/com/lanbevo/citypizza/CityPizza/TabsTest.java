/*
 * Robolectric tests of a logged-in user's orders, messages and stories tabs on MainActivity. The
 * class extends OrderingTest, so a test can place an order with its menu, cart and payment helpers
 * and then find that order in the orders list. Setup adds the RIORDINA module to the location and
 * starts with a stored user token. openOrder is public and static so that tests in other packages
 * can reach an order's detail screen the same way. swipe drives the stories viewer with raw touch
 * events. The nested LoggedOutTest starts without a token and logs in from the orders tab.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailActivity;
import com.lanbevo.citypizza.CityPizza.ui.Ordini.DettaglioOrdineActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The orders, messages and stories tabs of a logged user. */
public class TabsTest extends OrderingTest {
    @Override
    protected String savedToken() {
        return "tok-mario";
    }

    @Override
    protected void setUpLocation(org.json.JSONObject location) throws Exception {
        module(location, "RIORDINA");
    }

    private DettaglioOrdineActivity openOrder(String number) {
        return openOrder(main, number);
    }

    /** The order's detail, from the orders tab. */
    public static DettaglioOrdineActivity openOrder(MainActivity main, String number) {
        // cambiaFragment switches tab directly, without a click on the bottom bar; the list and
        // its adapter fill in asynchronously, hence the wait.
        main.cambiaFragment(R.id.navigation_ordini);
        waitFor(() -> main.findViewById(R.id.listOrdini) != null && ((ListView) main.findViewById(R.id.listOrdini)).getAdapter() != null);
        ListView list = main.findViewById(R.id.listOrdini);
        // Rows are matched on Ordine.id and the first match is clicked; with no match the test
        // fails with an AssertionError that names the number.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Ordine) list.getAdapter().getItem(i)).id.equals(number)) {
                shadowOf(list).performItemClick(i);
                // next returns the controller of the activity that the click started, and get()
                // gives the detail screen itself.
                return next(main, DettaglioOrdineActivity.class).get();
            }
        }
        throw new AssertionError("no order " + number);
    }

    private static String text(DettaglioOrdineActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void aPlacedOrderIsListedAndItsDetailShows() throws Exception {
        // without the user's agreement
        openMenu("RITIROALLOCALE", "No");
        addDish("Birra", 2);
        openCart();
        LastStepCartActivity last = goOn();
        pay(last, "Contanti al ritiro");
        // bttFinisciTutto sends the order, and the TITLEORDINEOK dialog confirms that it was
        // accepted.
        last.findViewById(R.id.bttFinisciTutto).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "TITLEORDINEOK") != null);
        JSONArray orders = new JSONArray(post("getOrdini", "token=tok-mario"));
        // The number comes from the server's getOrdini answer, and the test takes its last entry
        // as the order just placed.
        String number = orders.getJSONObject(orders.length() - 1).getString("IDOrdine");
        DettaglioOrdineActivity detail = openOrder(number);
        String head = text(detail, R.id.txtDataOra);
        // txtDataOra holds the whole header, so it is checked for the customer's name and phone,
        // the location and "Ricevuto - N." followed by the number; head is the assertion message,
        // so a failure prints it.
        assertTrue(head, head.contains("Mario Rossi") && head.contains("3331234567") && head.contains("Locale Alfa") && head.contains("Ricevuto - N." + number));
        assertTrue(text(detail, R.id.txtPagamento).startsWith("Contanti al ritiro"));
        // For this order the address field shows the phone number.
        assertEquals("3331234567", text(detail, R.id.txtAddress));
        assertTrue(text(detail, R.id.txtCoinsGuadagnati).startsWith("COINSGUADAGNATI: "));
        ListView lines = detail.findViewById(R.id.listContenutoOrdine);
        // Only the first line is checked: the one dish added above, with quantity 2.
        assertEquals("Birra", ((Pietanza) lines.getAdapter().getItem(0)).value);
        assertEquals(2, ((Pietanza) lines.getAdapter().getItem(0)).quantita);
    }

    @Test
    public void anOrderWithALinkOpensIt() {
        // Order "990" is a stored past order that carries a link, a delivery address, a note and a
        // total.
        DettaglioOrdineActivity detail = openOrder("990");
        assertTrue(text(detail, R.id.txtDataOra).contains("SEGUIILTUOORDINE"));
        assertTrue(text(detail, R.id.txtAddress).contains("Via Verdi 3, Milano"));
        assertTrue(text(detail, R.id.txtPagamento).contains("NOTE: citofono Rossi"));
        assertEquals("21,00 €", text(detail, R.id.txtTotalprice));
        // A tap on the header starts an ACTION_VIEW intent for the order's link, which is read
        // back from the detail screen's shadow.
        detail.findViewById(R.id.txtDataOra).performClick();
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8787/info.html", link.getDataString());
    }

    @Test
    public void reorderFillsANewCartAndNamesWhatIsNoLongerAvailable() {
        DettaglioOrdineActivity detail = openOrder("990");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bttRiordina).getVisibility());
        detail.findViewById(R.id.bttRiordina).performClick();
        tapInDialog("Si");
        // Confirming the reorder with "Si" finishes the detail screen.
        assertTrue(detail.isFinishing());
        // Pausing and resuming brings main back to the front, after which the RITIROALLOCALE
        // dialog is expected.
        mainScreen.pause().resume();
        tapInDialog("RITIROALLOCALE");
        tapInDialog("No");
        menu = next(main, OrderActivity.class);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Carrello pronto"));
        // The toast is first awaited by its prefix and then matched whole: it names the dish that
        // is no longer available, followed by a trailing space, and only the Margherita line with
        // quantity 2 reaches the cart.
        assertEquals("Carrello pronto, non più disponibili: Quattro stagioni ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Utility.mem().ordine.pietanze.size());
        assertEquals("Margherita", Utility.mem().ordine.pietanze.get(0).value);
        assertEquals(2, Utility.mem().ordine.pietanze.get(0).quantita);
    }

    @Test
    public void messagesListAndOnceSeenTheUnreadBadgeGoes() {
        View tab = main.findViewById(R.id.navigation_messaggi);
        // The tab shows the unread count "2" before it is opened; once it is opened, the list
        // holds all three messages.
        waitFor(() -> find(tab, "2") != null);
        main.cambiaFragment(R.id.navigation_messaggi);
        waitFor(() -> main.findViewById(R.id.listMessaggi) != null && ((ListView) main.findViewById(R.id.listMessaggi)).getAdapter() != null);
        ListView list = main.findViewById(R.id.listMessaggi);
        assertEquals(3, list.getAdapter().getCount());
        // getView builds row 0 with no recycled view, so its text can be read without laying out
        // the list.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Hai 50 coins da spendere", ((TextView) newest.findViewById(R.id.txtTesto)).getText().toString());
        View badge = (View) tab.findViewById(R.id.txtNotifBadge).getParent();
        // After the messages have been shown, the badge's container turns INVISIBLE, not GONE.
        waitFor(() -> badge.getVisibility() == View.INVISIBLE);
    }

    /** A swipe across the view, from one point to the other. */
    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // All three events share the down time start, with event times 0, 30 and 60 ms after it;
        // the MOVE goes to the midpoint, so a swipe from x 400 to x 50 passes x 225.
        long start = SystemClock.uptimeMillis();
        // Metastate 0 means no modifier keys are held.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void storiesTurnWithTheirCounterAndTheirActionsOpenADishOrALink() {
        main.cambiaFragment(R.id.navigation_stories);
        // The counter starts at "1 DI 3" on the first of three stories; startsWith allows text
        // after it.
        waitFor(() -> main.findViewById(R.id.txtNumStories) != null && ((TextView) main.findViewById(R.id.txtNumStories)).getText().toString().startsWith("1 DI 3"));
        View story = main.findViewById(R.id.imgContentStory);
        TextView counter = main.findViewById(R.id.txtNumStories);
        // A leftward swipe, x 400 to x 50 at the same height, moves to the next story; the
        // rightward swipe below moves back.
        swipe(story, 400, 300, 50, 300);
        assertTrue(counter.getText().toString().startsWith("2 DI 3"));
        swipe(story, 50, 300, 400, 300);
        assertTrue(counter.getText().toString().startsWith("1 DI 3"));
        // An upward swipe, y 400 to y 50, on the first story opens its dish, Margherita.
        swipe(story, 300, 400, 300, 50);
        PietanzaDetailActivity dish = next(main, PietanzaDetailActivity.class).get();
        assertEquals("Margherita", ((TextView) dish.findViewById(R.id.txtTitle)).getText().toString());
        swipe(story, 400, 300, 50, 300);
        // On the second story the action is a link, opened through imgUp as an ACTION_VIEW intent.
        main.findViewById(R.id.imgUp).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8787/info.html", link.getDataString());
        // a dish asked for just before leaving the tab opens nothing
        swipe(story, 50, 300, 400, 300);
        swipe(story, 300, 400, 300, 50);
        main.cambiaFragment(R.id.navigation_home);
        // Idling the main looper for 20 seconds runs any task that the last swipe delayed, and
        // after that no activity may have been started.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> true);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Logged out, the orders tab asks to log in. */
    public static class LoggedOutTest extends AppTest {
        @Test
        public void ordersTabAsksToLogIn() {
            main.cambiaFragment(R.id.navigation_ordini);
            waitFor(() -> main.findViewById(R.id.bttAccedi) != null);
            // While logged out, the orders tab shows the ACCEDIPERORDINI text with a bttAccedi
            // button.
            assertEquals("ACCEDIPERORDINI", ((TextView) main.findViewById(R.id.txtEmpty)).getText().toString());
            main.findViewById(R.id.bttAccedi).performClick();
            typeInDialog("mario@example.com", "pizza123");
            tapInDialog("ENTRA");
            // The login completes asynchronously, so getUserLogged is polled until it returns a
            // user.
            waitFor(() -> Utility.mem().getUserLogged(main) != null);
        }
    }
}
