/*
 * Robolectric tests of the AXON kiosk flow. A touch on the start screen opens TipoOrdineKiosk, the
 * bag or tray choice, which leads to KioskUtente, where the customer either scans a QR code or
 * goes on to the menu; the cart and last step come from OrderingTest helpers. The location is set
 * up with the PRINTERKIOSK module, and one test registers a USB printer so that the printed ticket
 * can be read back from the log tagged EscPosPrinter. Choices are checked in the shared
 * Utility.mem() state. SkipChoiceTest uses the KIOSKSKIPTIPOORDINE module instead, where a touch
 * goes straight to the customer screen.
 */
package com.lanbevo.citypizza.CityPizza.variant.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Kiosk.KioskUtente;
import com.lanbevo.citypizza.CityPizza.Kiosk.TipoOrdineKiosk;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.OrderingTest;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The AXON kiosk: touch to order, bag or tray, the customer's QR code, the printed ticket. */
public class KioskTest extends OrderingTest {
    @Override
    protected void setUpLocation(JSONObject location) throws Exception {
        module(location, "PRINTERKIOSK");
    }

    /** Touch to order, then the bag. */
    protected TipoOrdineKiosk touchToOrder() {
        // The start view appears only after launch has finished loading, so it is awaited before
        // its label is read.
        waitFor(() -> main.findViewById(R.id.viewStart) != null);
        assertEquals("TOCCA PER ORDINARE", ((TextView) main.findViewById(R.id.txtTocca)).getText().toString());
        main.findViewById(R.id.viewStart).performClick();
        return next(main, TipoOrdineKiosk.class).get();
    }

    /** The customer screen, after the bag is chosen. */
    private KioskUtente customer() {
        TipoOrdineKiosk kind = touchToOrder();
        // viewOpt1 is the bag option, SACCHETTO.
        kind.findViewById(R.id.viewOpt1).performClick();
        return next(kind, KioskUtente.class).get();
    }

    /** The scanner types the code and Enter into the QR field. */
    private static void scan(KioskUtente screen, String code) {
        EditText field = screen.findViewById(R.id.edtQrCode);
        // The code is set directly and followed by a single Enter key-down, with no key-up, as a
        // scanner would type it.
        field.setText(code);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void touchOpensTheBagOrTrayChoiceWhichTheOrderKeeps() {
        TipoOrdineKiosk kind = touchToOrder();
        assertEquals("SACCHETTO", ((TextView) kind.findViewById(R.id.txtOpt1)).getText().toString());
        assertEquals("VASSOIO", ((TextView) kind.findViewById(R.id.txtOpt2)).getText().toString());
        kind.findViewById(R.id.viewOpt2).performClick();
        next(kind, KioskUtente.class);
        // Picking the tray stores "VASSOIO" as the kiosk choice and sets the order type to
        // "TAKEAWAY".
        assertEquals("VASSOIO", Utility.mem().typeOrdineKiosk);
        assertEquals("TAKEAWAY", Utility.mem().currentOrderType);
    }

    @Test
    public void aCustomersCodeIsCheckedAndTheMenuOpensForThem() {
        KioskUtente screen = customer();
        // On the customer screen viewOpt1 shows the QR field and focuses it, so a scan goes
        // straight into it.
        screen.findViewById(R.id.viewOpt1).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edtQrCode).getVisibility());
        assertTrue(screen.findViewById(R.id.edtQrCode).isFocused());
        // Each of these codes is refused with a dialog that RIPROVA closes, and the focus must
        // then return to the field for the next scan.
        for (String refused : new String[] {"tok-mario_46", "nobody_45"}) {
            scan(screen, refused);
            tapInDialog("RIPROVA");
            assertTrue(screen.findViewById(R.id.edtQrCode).isFocused());
        }
        // a check that can't reach the service is refused too, and the field takes the next scan
        withoutTheService(() -> {
            scan(screen, "tok-mario_45");
            tapInDialog("RIPROVA");
        });
        // The same code, scanned again with the service reachable, is accepted and the customer is
        // greeted by name.
        scan(screen, "tok-mario_45");
        waitFor(() -> dialog() != null && find(dialog(), "Benvenuto Mario") != null);
        tapInDialog("VAI AVANTI");
        next(main, OrderActivity.class);
        assertTrue(screen.isFinishing());
        // The kiosk keeps a token that begins with the user's token; the check compares only its
        // first 9 characters, the length of "tok-mario".
        assertEquals("tok-mario", Utility.mem().tokenUtenteKiosk.substring(0, 9));
        assertEquals("Mario", Utility.mem().nomeUtenteKiosk);
    }

    @Test
    public void anOrderAsksANameIsSentAsAKioskOrderAndItsTicketIsPrinted() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/002/009", 1, 1, 7, 1, 2, "Axon", "Printer", "1", new UsbConfiguration[0], "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing true registers the device with permission already granted in the shadow USB
        // manager, before the order starts.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        KioskUtente screen = customer();
        // viewOpt2 on the customer screen goes on to the menu without a QR code.
        screen.findViewById(R.id.viewOpt2).performClick();
        menu = next(main, OrderActivity.class);
        // The grid's adapter is awaited so that addDish can find its dishes.
        waitFor(() -> ((android.widget.GridView) menu.get().findViewById(R.id.listPietanze)).getAdapter() != null);
        addDish("Birra", 2);
        openCart();
        // a kiosk order has no slot to pick
        cart.get().findViewById(R.id.bttFinisciTutto).performClick();
        LastStepCartActivity last = next(cart.get(), LastStepCartActivity.class).get();
        last.findViewById(R.id.bttFinisciTutto).performClick();
        // The first send without a name is refused with ERRORNOMENOTEKIOSK; the name typed into
        // edtNote lets the second send through.
        waitFor(() -> dialog() != null && find(dialog(), "ERRORNOMENOTEKIOSK") != null);
        ((EditText) last.findViewById(R.id.edtNote)).setText("Luca");
        last.findViewById(R.id.bttFinisciTutto).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "DESCRORDINEKIOSKOK") != null);
        // the system's answer to the printer permission that the app asked for
        last.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, printer)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> ShadowLog.getLogsForTag("EscPosPrinter").size() > 0);
        String ticket = ShadowLog.getLogsForTag("EscPosPrinter").get(0).msg;
        // The ticket is expected to name the bag choice made in customer(), the customer's name,
        // the dish and an EUR amount.
        assertTrue(ticket, ticket.contains("SACCHETTO") && ticket.contains("Luca") && ticket.contains("Birra") && ticket.contains("EUR"));
        // OK starts the kiosk over: a new MainActivity, and the process ends
        SecurityManager host = System.getSecurityManager();
        // The replacement manager allows every permission but throws on exit, so the app's exit
        // call turns into a SecurityException that carries the status and does not end the test
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tapInDialog("OK");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager is put back whether or not exit was reached.
            System.setSecurityManager(host);
        }
        // The restart intent is recorded on the application, so it is read from the application's
        // shadow and not from an activity's.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void theKioskMenusCloseItemEndsTheScreen() {
        KioskUtente screen = customer();
        screen.findViewById(R.id.viewOpt2).performClick();
        OrderActivity order = next(main, OrderActivity.class).get();
        // the item of the menu that the screen puts in its action bar
        waitFor(() -> order.findViewById(R.id.item_chiudi) != null);
        // item_chiudi is awaited because the action bar menu is added after the screen starts, and
        // clicking it finishes OrderActivity.
        order.findViewById(R.id.item_chiudi).performClick();
        assertTrue(order.isFinishing());
    }

    /** With KIOSKSKIPTIPOORDINE, a touch opens the customer screen directly. */
    public static class SkipChoiceTest extends OrderingTest {
        @Override
        protected void setUpLocation(JSONObject location) throws Exception {
            module(location, "KIOSKSKIPTIPOORDINE");
        }

        @Test
        public void touchOpensTheCustomerScreen() {
            waitFor(() -> main.findViewById(R.id.viewStart) != null);
            main.findViewById(R.id.viewStart).performClick();
            next(main, KioskUtente.class);
        }
    }
}
