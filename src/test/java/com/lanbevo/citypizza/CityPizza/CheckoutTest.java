/*
 * Drives the cart, the slot list, the last step and the payment screens by clicks and dialog taps.
 * Results are checked three ways: the totals the views show, the order held in Utility.mem(), and
 * the orders that post("getOrdini") reads back from the service. Most tests follow the same order:
 * openMenu, addDish, openCart, then go on to the last step, pick a payment, click bttFinisciTutto
 * and wait for a dialog. The nested classes change the saved token or turn on location modules in
 * setUpLocation. One of them places another user's order in beforeLaunch, before the cart is
 * opened.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Carrello.CartActivity;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Citta.CittaActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Coupon.CouponActivity;
import com.lanbevo.citypizza.CityPizza.Fattura.FatturaActivity;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lanbevo.citypizza.CityPizza.QRCode.QRCodeActivity;
import com.lanbevo.citypizza.CityPizza.QRCode.SimpleScannerActivity;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.Order.ProdottiSempliceiActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart, the last step and the order sent, for a logged user. */
public class CheckoutTest extends OrderingTest {
    /**
     * Every test of the outer class runs as tok-admin, and the helpers below read that user's
     * orders back with the same token.
     */
    @Override
    protected String savedToken() {
        return "tok-admin";
    }

    @Test
    public void takeawayOrderPaidInCashIsSentAndHeldByTheService() throws Exception {
        openMenu("RITIROALLOCALE");
        addDish("Birra", 2);
        openCart();
        ((EditText) cart.get().findViewById(R.id.edtNoteCarrello)).setText("senza ghiaccio");
        LastStepCartActivity last = goOn();
        pay(last, "Contanti al ritiro");
        last.findViewById(R.id.bttFinisciTutto).performClick();
        // The success dialog shows that the service took the order, so the order list is read only
        // after it appears.
        waitFor(() -> dialog() != null && find(dialog(), "TITLEORDINEOK") != null);
        // Reads the first order in tok-admin's list, taken here as the one just sent.
        JSONObject order = new JSONArray(post("getOrdini", "token=tok-admin")).getJSONObject(0);
        // two beers, 6.00, less the take-away slot's 5.00 coupon
        assertEquals("1.00", order.getString("PrezzoTotale"));
        assertEquals("Birra", order.getJSONArray("Resources").getJSONObject(0).getString("Title"));
        // The note is matched with contains, since the service's note can hold more than the typed
        // text, as the cutlery test shows.
        assertTrue(order.getString("Note").contains("senza ghiaccio"));
    }

    @Test
    public void cartShowsItsLinesRemovesOneAndWantsTheMinimumForDelivery() {
        openMenu("DELIVERY");
        addDish("Birra", 2);
        addDish("Acqua", 1);
        openCart();
        ListView lines = cart.get().findViewById(R.id.listCartItems);
        assertEquals(2, lines.getAdapter().getCount());
        // 2 × 3.00 + 1.00 gives 7, formatted with Utility.getPriceFormat as the cart formats it.
        assertEquals(Utility.getPriceFormat(7), ((TextView) cart.get().findViewById(R.id.txtPriceTotal)).getText().toString());
        // Finishing a delivery cart that is under the minimum is refused with
        // AGGIUNGIALMENOPIETANZE and does not move on.
        cart.get().findViewById(R.id.bttFinisciTutto).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "AGGIUNGIALMENOPIETANZE") != null);
        shadowOf(lines).performItemClick(1);
        tapInDialog("TITLERIMUOVICARTITEM");
        assertEquals(1, Utility.mem().ordine.pietanze.size());
        assertEquals(Utility.getPriceFormat(6), ((TextView) cart.get().findViewById(R.id.txtPriceTotal)).getText().toString());
    }

    @Test
    public void theProductionCheckSendsEachSectionOnceAndItsFailureLetsTheUserGoOn() {
        openMenu("RITIROALLOCALE");
        addDish("Birra", 2);
        openCart();
        // the cart's sections, each once, as the production check sends them
        Ordine sections = new Ordine();
        // getIdsSezioni keeps the first occurrence of each id, in order, so 12, 1, 12 gives
        // "12,1".
        for (String section : new String[] {"12", "1", "12"}) {
            Pietanza dish = new Pietanza();
            dish.sezione = section;
            sections.pietanze.add(dish);
        }
        assertEquals("12,1", sections.getIdsSezioni());
        // Finishing opens the slot list, and the production check runs for the slot picked there.
        cart.get().findViewById(R.id.bttFinisciTutto).performClick();
        ListView slots = next(cart.get(), OrarioActivity.class).get().findViewById(R.id.listFilter);
        waitFor(() -> slots.getAdapter() != null && slots.getAdapter().getCount() > 0);
        shadowOf(slots).performItemClick(0);
        // With the service stopped, the check gets no answer, and that must not leave the go-on
        // button disabled.
        service.stop();
        // Robolectric does not bring the cart back to the front by itself, so its controller is
        // paused and resumed to run the cart's resume path with the chosen slot.
        cart.pause().resume();
        Button goOn = cart.get().findViewById(R.id.bttFinisciTutto);
        // waitFor repeats the check until it holds, because the button is not ready right after
        // the resume.
        waitFor(() -> goOn.isEnabled());
        assertEquals("VAIALLOSTEPFINALE", goOn.getText().toString());
    }

    @Test
    public void anOrderThatCannotReachTheServiceSaysSo() {
        openMenu("RITIROALLOCALE");
        addDish("Birra", 2);
        openCart();
        LastStepCartActivity last = goOn();
        pay(last, "Contanti al ritiro");
        // The service goes away only after the payment is picked, so the failure hits the sending
        // of the order itself.
        service.stop();
        last.findViewById(R.id.bttFinisciTutto).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "TITLENOCONN") != null);
        // After the failure, the activity's own dialog must be closed rather than left over the
        // no-connection message.
        assertFalse(last.dialog.isShowing());
    }

    @Test
    public void couponCodeIsCheckedAndAValidOneLowersTheTotal() {
        openMenu("RITIROALLOCALE");
        addDish("Birra", 2);
        openCart();
        cart.get().findViewById(R.id.bttAddCoupon).performClick();
        typeInDialog("NOPE");
        tapInDialog("APPLICA");
        // An unknown code is refused with NONVALIDO.
        waitFor(() -> dialog() != null && find(dialog(), "NONVALIDO") != null);
        cart.get().findViewById(R.id.bttAddCoupon).performClick();
        typeInDialog("SCONTO10");
        tapInDialog("APPLICA");
        // SCONTO10 exists, but two beers at 6.00 do not reach the amount it needs.
        waitFor(() -> dialog() != null && find(dialog(), "CODICEVALIDOMAIMPORTONONSUFFICIENTE") != null);
        cart.get().findViewById(R.id.bttAddCoupon).performClick();
        typeInDialog("ASPORTO5");
        tapInDialog("APPLICA");
        // ASPORTO5 is accepted: it is stored as the order's coupon and adds a cart line of its
        // own.
        waitFor(() -> Utility.mem().ordine.coupon != null);
        ListView lines = cart.get().findViewById(R.id.listCartItems);
        // the beers' line and the coupon's
        waitFor(() -> lines.getAdapter().getCount() == 2);
        // 6.00 for the beers less the 5.00 of ASPORTO5 leaves 1.
        assertEquals(Utility.getPriceFormat(1), ((TextView) cart.get().findViewById(R.id.txtPriceTotal)).getText().toString());
    }

    @Test
    public void crossSellingOffersTheSectionsMissingFromTheCartThenGoesOn() {
        openMenu("RITIROALLOCALE");
        // With the mozzarella alone, the cart lacks the drinks section, so going on shows a menu
        // of the missing items instead of the last step.
        addDish("Mozzarella di bufala", 1);
        openCart();
        OrderActivity suggested = goOnTo(OrderActivity.class);
        GridView drinks = suggested.findViewById(R.id.listPietanze);
        // Two drinks are suggested; tapping the first adds Acqua, which goes to the end of the
        // order's dish list.
        waitFor(() -> drinks.getAdapter() != null && drinks.getAdapter().getCount() == 2);
        shadowOf(drinks).performItemClick(0);
        assertEquals("Acqua", Utility.mem().ordine.pietanze.get(Utility.mem().ordine.pietanze.size() - 1).value);
        suggested.findViewById(R.id.viewCart).performClick();
        // viewCart starts a new cart activity, and the field is reassigned so later lookups use
        // that controller, not the earlier one.
        cart = next(suggested, CartActivity.class);
        ListView lines = cart.get().findViewById(R.id.listCartItems);
        waitFor(() -> lines.getAdapter() != null);
        cart.get().findViewById(R.id.bttFinisciTutto).performClick();
        // Once the drink is in the cart, finishing goes on to the last step.
        next(cart.get(), LastStepCartActivity.class);
    }

    /** Pays cash at the last step and sends the order; the service's copy of it. */
    private static JSONObject payCashAndSend(LastStepCartActivity last) throws Exception {
        pay(last, "Contanti al ritiro");
        last.findViewById(R.id.bttFinisciTutto).performClick();
        return sent(last);
    }

    /**
     * Waits for the order's success dialog, then returns tok-admin's first order from the service;
     * every caller sends as tok-admin.
     */
    private static JSONObject sent(LastStepCartActivity last) throws Exception {
        waitFor(() -> dialog() != null && find(dialog(), "TITLEORDINEOK") != null);
        return new JSONArray(post("getOrdini", "token=tok-admin")).getJSONObject(0);
    }

    @Test
    public void deliveryPointAndAddressMakeTheDeliveryOrder() throws Exception {
        // A delivery order with a mozzarella and four beers.
        openMenu("DELIVERY");
        addDish("Mozzarella di bufala", 1);
        addDish("Birra", 4);
        openCart();
        // goOnWith keeps the controller so the last step can be paused and resumed after each
        // delivery point is picked.
        ActivityController<LastStepCartActivity> step = goOnWith(LastStepCartActivity.class);
        LastStepCartActivity last = step.get();
        pay(last, "Contanti alla consegna");
        last.findViewById(R.id.bttFinisciTutto).performClick();
        // With no delivery point chosen yet, finishing opens the list of points.
        ListView points = next(last, CittaActivity.class).get().findViewById(R.id.listFilter);
        shadowOf(points).performItemClick(0);
        // Resuming the last step makes it take up the point just picked.
        step.pause().resume();
        last.findViewById(R.id.bttFinisciTutto).performClick();
        // The cart is under point 0's zone minimum, so a second point is chosen through
        // bttSelCitta.
        waitFor(() -> dialog() != null && find(dialog(), "IMPORTOMINIMOZONA") != null);
        last.findViewById(R.id.bttSelCitta).performClick();
        points = next(last, CittaActivity.class).get().findViewById(R.id.listFilter);
        // Point 1 passes the minimum, but the order still needs an address and is refused with
        // ERRINDIRIZZODICONSEGNA.
        shadowOf(points).performItemClick(1);
        step.pause().resume();
        last.findViewById(R.id.bttFinisciTutto).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "ERRINDIRIZZODICONSEGNA") != null);
        ((EditText) last.findViewById(R.id.edtAddress)).setText("Piazza Duomo 1");
        last.findViewById(R.id.bttFinisciTutto).performClick();
        JSONObject order = sent(last);
        assertEquals("Piazza Duomo 1", order.getString("Indirizzo"));
        // The service returns Delivery as the string "1" for this delivery order.
        assertEquals("1", order.getString("Delivery"));
    }

    @Test
    public void myCouponsCopyACodeAndTheCodeDialogOpensBackInTheCart() {
        openMenu("RITIROALLOCALE");
        addDish("Birra", 1);
        openCart();
        // The info button opens the user's coupon list.
        cart.get().findViewById(R.id.floatingActionButtonInfo).performClick();
        CouponActivity coupons = next(cart.get(), CouponActivity.class).get();
        ListView list = coupons.findViewById(R.id.listFilter);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping a coupon puts its code on the system clipboard; the first one's code is
        // SCONTO10.
        assertEquals("SCONTO10", clipboard.getText().toString());
        // Finishing the coupon list and resuming the cart opens the code-entry dialog,
        // ADDCOUPONTITLE.
        coupons.finish();
        cart.pause().resume();
        waitFor(() -> dialog() != null && find(dialog(), "ADDCOUPONTITLE") != null);
    }

    /** Another customer has taken a take-away slot's whole production of the delicatessen. */
    public static class FullProductionTest extends OrderingTest {
        @Override
        protected String savedToken() {
            return "tok-admin";
        }

        /** The slot that another customer's order fills, by its time. */
        private String slotTime;

        /**
         * Places tok-mario's order directly through the service, so the slot is already full when
         * this test's cart checks production.
         */
        @Override
        protected void beforeLaunch() throws Exception {
            // the second slot where there is one: the first leaves the list when the clock reaches its start
            JSONArray slots = new JSONArray(post("getAllTempiConsegna&IDLocation=45", "TipoConsegna=TAKEAWAY"));
            // Math.min picks index 1 when there are two or more slots and index 0 when there is
            // only one; an empty list makes getJSONObject(-1) throw, and setup fails.
            JSONObject taken = slots.getJSONObject(Math.min(1, slots.length() - 1));
            String slot = taken.getString("IDTempoConsegna");
            slotTime = taken.getString("Ora");
            // Five units of resource 301 ordered by another user fill the slot. The Resources JSON
            // array is URL-encoded because it travels in the form body.
            post("newOrdine&IDLocation=45", "token=tok-mario&IDTipoPagamento=1&IDTempoConsegna=" + slot
                    + "&Resources=" + java.net.URLEncoder.encode("[{\"IDResource\":\"301\",\"Qta\":5,\"Addons\":[]}]", "UTF-8"));
        }

        @Test
        public void aFullSectionTurnsTheButtonToFullAndOpensTheSlots() {
            openMenu("RITIROALLOCALE");
            addDish("Mozzarella di bufala", 1);
            addDish("Birra", 1);
            openCart();
            cart.get().findViewById(R.id.bttFinisciTutto).performClick();
            ListView slots = next(cart.get(), OrarioActivity.class).get().findViewById(R.id.listFilter);
            waitFor(() -> slots.getAdapter() != null && slots.getAdapter().getCount() > 0);
            // that slot, even when the clock has moved the first one on since
            for (int i = 0; i < slots.getAdapter().getCount(); i++) {
                if (slots.getAdapter().getItem(i).toString().equals(slotTime)) {
                    shadowOf(slots).performItemClick(i);
                }
            }
            cart.pause().resume();
            Button goOn = cart.get().findViewById(R.id.bttFinisciTutto);
            // The full section turns the button's text to PRODUZIONEFULLBTT and shows a
            // PRODUZIONEFULL toast; tapping the button then opens the slot list again.
            waitFor(() -> goOn.getText().toString().equals("PRODUZIONEFULLBTT"));
            assertEquals("PRODUZIONEFULL", ShadowToast.getTextOfLatestToast());
            goOn.performClick();
            next(cart.get(), OrarioActivity.class);
        }
    }

    /** A beach location: its contactless menu is ordered from an umbrella's QR code. */
    public abstract static class BeachLocation extends OrderingTest {
        @Override
        protected String savedToken() {
            return "tok-admin";
        }

        @Override
        protected void setUpLocation(JSONObject location) throws Exception {
            // module turns on LIDO for the location, and the entry at index 3 of its TipiMenu
            // array is dropped.
            module(location, "LIDO");
            location.getJSONArray("TipiMenu").remove(3);
        }

        /** From the contactless menu, with a beer in the cart, to the QR screen. */
        protected ActivityController<QRCodeActivity> toTheQrScreen() {
            openMenu("MENUCONTACTLESS");
            addDish("Birra", 1);
            openCart();
            cart.get().findViewById(R.id.bttFinisciTutto).performClick();
            return next(cart.get(), QRCodeActivity.class);
        }
    }

    /** The umbrella's QR code is scanned. */
    public static class BeachTest extends BeachLocation {
        @Test
        public void umbrellaQrCodeAndNumberLeadToTheLastStep() {
            ActivityController<QRCodeActivity> qr = toTheQrScreen();
            // The scan button needs the camera permission, which is granted through the shadow
            // application before it is tapped.
            shadowOf(qr.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
            qr.get().findViewById(R.id.bttRilevaQRcode).performClick();
            SimpleScannerActivity scanner = next(qr.get(), SimpleScannerActivity.class).get();
            // barcodeResult is called directly with a QR result holding OMBRELLONE-12, with no raw
            // bytes and no points.
            scanner.barcodeResult(new BarcodeResult(new Result("OMBRELLONE-12", null, null, BarcodeFormat.QR_CODE), null));
            // The scanner closes itself once it has a result.
            assertTrue(scanner.isFinishing());
            // Resuming the QR screen makes it take the scan, which shows the forward button.
            qr.pause().resume();
            View forward = qr.get().findViewById(R.id.bttVaiAvantiQRCode);
            assertEquals(View.VISIBLE, forward.getVisibility());
            forward.performClick();
            // Going on without the umbrella number is refused with BODYERRQRCODE.
            waitFor(() -> dialog() != null && find(dialog(), "BODYERRQRCODE") != null);
            ((EditText) qr.get().findViewById(R.id.edtExtraData)).setText("12");
            forward.performClick();
            next(qr.get(), LastStepCartActivity.class);
            // The scanned text is kept in extraData1 and the typed number in extraData3.
            assertEquals("OMBRELLONE-12", Utility.mem().extraData1);
            assertEquals("12", Utility.mem().extraData3);
        }
    }

    /** The umbrellas are told by a control code instead of a scan. */
    public static class BeachCodeTest extends BeachLocation {
        @Override
        protected void setUpLocation(JSONObject location) throws Exception {
            // super is called first, so the LIDO setup is kept and QRCODECONDCODICE is added on
            // top of it.
            super.setUpLocation(location);
            module(location, "QRCODECONDCODICE");
        }

        @Test
        public void aWrongControlCodeIsAskedAgainAndTheRightOneLetsTheOrderOn() {
            QRCodeActivity qr = toTheQrScreen().get();
            // With this module, the scan button asks for a control code in a dialog instead of
            // opening the scanner.
            qr.findViewById(R.id.bttRilevaQRcode).performClick();
            // The dialog count is taken before the wrong answer, so the wait below needs a new
            // INSERTCODICEBODY dialog, not the one already shown.
            int asked = ShadowDialog.getShownDialogs().size();
            typeInDialog("0000");
            tapInDialog("VAIAVANTI");
            waitFor(() -> ShadowDialog.getShownDialogs().size() > asked && find(dialog(), "INSERTCODICEBODY") != null);
            typeInDialog("1234");
            tapInDialog("VAIAVANTI");
            // The right code, 1234, shows the forward button and stores the location's name,
            // Locale Alfa, in extraData1.
            assertEquals(View.VISIBLE, qr.findViewById(R.id.bttVaiAvantiQRCode).getVisibility());
            assertEquals("Locale Alfa", Utility.mem().extraData1);
        }
    }

    /** The location takes invoice requests. */
    public static class InvoiceTest extends OrderingTest {
        @Override
        protected String savedToken() {
            return "tok-admin";
        }

        @Override
        protected void setUpLocation(JSONObject location) throws Exception {
            module(location, "RICHIEDIFATTURA");
        }

        @Test
        public void invoiceDataGoWithTheOrderAndAnIncompleteOneIsRefused() throws Exception {
            openMenu("RITIROALLOCALE");
            addDish("Birra", 1);
            openCart();
            LastStepCartActivity step = goOn();
            View ask = step.findViewById(R.id.bttRichiediFattura);
            // RICHIEDIFATTURA makes the invoice button visible on the last step.
            assertEquals(View.VISIBLE, ask.getVisibility());
            ask.performClick();
            FatturaActivity invoice = next(step, FatturaActivity.class).get();
            // Confirming with empty fields gives ERRFIELDVUOTIFATTURA and keeps the form open.
            invoice.findViewById(R.id.bttConfermaFattura).performClick();
            waitFor(() -> dialog() != null && find(dialog(), "ERRFIELDVUOTIFATTURA") != null);
            ((EditText) invoice.findViewById(R.id.edtRagioneSociale)).setText("Rossi srl");
            ((EditText) invoice.findViewById(R.id.edtPartitaIva)).setText("01234567890");
            invoice.findViewById(R.id.bttConfermaFattura).performClick();
            // A ragione sociale and a partita IVA are enough for the form to close.
            assertTrue(invoice.isFinishing());
            JSONObject order = payCashAndSend(step);
            // The service returns both inside the order's Fattura object.
            assertEquals("Rossi srl", order.getJSONObject("Fattura").getString("ragioneSociale"));
            assertEquals("01234567890", order.getJSONObject("Fattura").getString("partitaIva"));
        }
    }

    /** The location asks how many sets of cutlery. */
    public static class CutleryTest extends OrderingTest {
        @Override
        protected String savedToken() {
            return "tok-admin";
        }

        @Override
        protected void setUpLocation(JSONObject location) throws Exception {
            module(location, "RICHIEDIPOSATE");
        }

        @Test
        public void cutleryAskedGoesIntoTheNoteAndAnInvalidNumberIsAskedAgain() throws Exception {
            openMenu("RITIROALLOCALE");
            addDish("Mozzarella di bufala", 1);
            addDish("Birra", 1);
            openCart();
            LastStepCartActivity last = goOn();
            pay(last, "Contanti al ritiro");
            last.findViewById(R.id.bttFinisciTutto).performClick();
            // With RICHIEDIPOSATE, sending first asks how many sets of cutlery are wanted.
            waitFor(() -> dialog() != null && find(dialog(), "TITLERICHIEDIPOSATE") != null);
            // The dialog count is taken before the first answer, because the repeated question has
            // the same title and would already match.
            int asked = ShadowDialog.getShownDialogs().size();
            // Five is refused and the question comes back; 1 is then accepted and the order is
            // sent.
            answerCutlery("5");
            waitFor(() -> ShadowDialog.getShownDialogs().size() > asked && find(dialog(), "TITLERICHIEDIPOSATE") != null);
            answerCutlery("1");
            waitFor(() -> dialog() != null && find(dialog(), "TITLEORDINEOK") != null);
            JSONObject order = new JSONArray(post("getOrdini", "token=tok-admin")).getJSONObject(0);
            // The answer reaches the service as RICHIESTAPOSATE: 1 inside the order's note.
            assertTrue(order.getString("Note").contains("RICHIESTAPOSATE: 1"));
        }

        /**
         * Types the number into the open dialog and confirms with SIPOSATE.
         */
        private static void answerCutlery(String sets) {
            typeInDialog(sets);
            tapInDialog("SIPOSATE");
        }
    }

    @Test
    public void payPalOrderIsSentThenThePaymentPageOpens() throws Exception {
        openMenu("DELIVERY");
        // two margheritas from the composite menu: a weighed product would rule online payments out
        tapDish("Menu pizza e bibita");
        // The composite menu opens its own product list.
        ProdottiSempliceiActivity products = next(menu.get(), ProdottiSempliceiActivity.class).get();
        ListView list = products.findViewById(R.id.listFilter);
        // getChildCount counts the rows laid out, so the wait lasts until all four rows exist
        // before the first row's value is tapped.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4);
        list.getChildAt(0).findViewById(R.id.txtValue).performClick();
        ((EditText) products.findViewById(R.id.txtQuant)).setText("2");
        // Quantity 2 is typed before bttCompletato adds the menu to the order.
        products.findViewById(R.id.bttCompletato).performClick();
        backToMenu();
        addDish("Birra", 1);
        openCart();
        ActivityController<LastStepCartActivity> step = goOnWith(LastStepCartActivity.class);
        LastStepCartActivity last = step.get();
        pay(last, "PAYPAL");
        last.findViewById(R.id.bttFinisciTutto).performClick();
        // Delivery point 1 is picked, as in the delivery test, and the last step is resumed to
        // take it up.
        shadowOf((ListView) next(last, CittaActivity.class).get().findViewById(R.id.listFilter)).performItemClick(1);
        step.pause().resume();
        last.findViewById(R.id.bttFinisciTutto).performClick();
        // After the order is sent, the PayPal choice opens the payment page as an ACTION_VIEW
        // intent.
        tapInDialog("Paga ora con PayPal");
        Intent page = shadowOf(last).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The order id is read back from the service so the page's address can be matched to this
        // exact order.
        String id = new JSONArray(post("getOrdini", "token=tok-admin")).getJSONObject(0).getString("IDOrdine");
        assertTrue(page.getDataString().endsWith("admin/formPayPal.php?IDLocation=45&IDOrdine=" + id));
    }

    /** A user with saved cards. */
    public static class CardPaymentTest extends OrderingTest {
        @Override
        protected String savedToken() {
            // tok-mario has saved cards, a BIBITA coupon and cashback credit, and the tests below
            // rely on them.
            return "tok-mario";
        }

        /** Six beers to the last step, paid by card. */
        private LastStepCartActivity sixBeersByCard() {
            openMenu("RITIROALLOCALE", "No");
            addDish("Birra", 6);
            openCart();
            LastStepCartActivity last = goOn();
            pay(last, "STRIPE");
            return last;
        }

        @Test
        public void cardPaymentIsRefusedByTheBillingServiceAndThePaymentPageOpens() throws Exception {
            // six beers, 18.00, with his BIBITA coupon (a free drink) and less 10.00 of cashback credit, leave 8.00 to pay
            LastStepCartActivity last = sixBeersByCard();
            last.findViewById(R.id.bttFinisciTutto).performClick();
            // The saved card is offered by name; the billing service refuses the charge, so the
            // payment page opens instead.
            tapInDialog("Paga con carta visa **** 4242");
            // peekNextStartedActivity waits without consuming the intent, which
            // getNextStartedActivity then takes.
            waitFor(() -> shadowOf(last).peekNextStartedActivity() != null);
            Intent page = shadowOf(last).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString().contains("admin/stripesyf/public/"));
            // the order took 10.00 of the 12.50 of credit, the most that the location lets one order take
            assertEquals("2.50", new JSONArray(post("getUser", "token=tok-mario&IDLocation=45&usaScadenzaCredito=1")).getJSONObject(0).getString("TotCredito"));
            // the service holds the total that the last step showed
            JSONArray orders = new JSONArray(post("getOrdini", "token=tok-mario"));
            // Compares the displayed total with the PrezzoTotale of the array's last order, both
            // formatted by Utility.getPriceFormat.
            assertEquals(((TextView) last.findViewById(R.id.txtPriceTotal)).getText().toString(),
                    Utility.getPriceFormat(Double.parseDouble(orders.getJSONObject(orders.length() - 1).getString("PrezzoTotale"))));
        }

        @Test
        public void theCreditLineTakesOffAndGoesWhenTheCartFallsBelowTheMinimum() {
            openMenu("RITIROALLOCALE", "No");
            addDish("Birra", 6);
            addDish("Acqua", 1);
            openCart();
            // With six beers and a water, the cart holds a credit line with a negative price.
            assertTrue(creditLine().price < 0);
            // Removing the first line puts the cart under the credit's minimum, and the credit
            // line is taken out.
            shadowOf((ListView) cart.get().findViewById(R.id.listCartItems)).performItemClick(0);
            tapInDialog("TITLERIMUOVICARTITEM");
            assertEquals(null, creditLine());
        }

        /**
         * Returns the first cart line whose feb is "U", or null when the cart holds none.
         */
        private static Pietanza creditLine() {
            for (Pietanza line : Utility.mem().ordine.pietanze) {
                if (line.feb.equals("U")) {
                    return line;
                }
            }
            return null;
        }

        @Test
        public void withoutTheBillingServiceTheCardsAndThePaymentPageStillShow() {
            LastStepCartActivity last = sixBeersByCard();
            last.findViewById(R.id.bttFinisciTutto).performClick();
            // The wait ends once the saved card is listed, so the base URL changes only after the
            // cards were fetched.
            waitFor(() -> dialog() != null && find(dialog(), "Paga con carta visa **** 4242") != null);
            // the billing service goes away: the card payment can't be asked for
            Utility.mem().baseURL = "http://127.0.0.1:8788/";
            tapInDialog("Paga con carta visa **** 4242");
            waitFor(() -> shadowOf(last).peekNextStartedActivity() != null);
            // The card request fails, yet the payment page still opens and the activity's dialog
            // is closed.
            assertTrue(shadowOf(last).getNextStartedActivity().getDataString().contains("admin/stripesyf/public/"));
            assertFalse(last.dialog.isShowing());
        }

        @Test
        public void withoutTheSavedCardsThePaymentPageIsOffered() {
            LastStepCartActivity last = sixBeersByCard();
            // Here the base URL changes before sending, so the saved cards cannot be fetched and
            // the dialog offers PAYWITHSTRIPE instead.
            Utility.mem().baseURL = "http://127.0.0.1:8788/";
            last.findViewById(R.id.bttFinisciTutto).performClick();
            tapInDialog("PAYWITHSTRIPE");
            assertTrue(shadowOf(last).getNextStartedActivity().getDataString().contains("admin/stripesyf/public/"));
        }
    }
}
