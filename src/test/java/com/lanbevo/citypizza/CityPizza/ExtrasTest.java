/*
 * Drives the credit and game screens from the account tab as tok-mario. Each test checks what the
 * screens show and the coin total the service reports through getUser. The games helper opens the
 * game area and picks Locale Alfa, and each game test starts from the list it returns. A nested
 * class repeats the wheel as tok-admin to reach the too-few-coins message.
 */
package com.lanbevo.citypizza.CityPizza;

import static com.lanbevo.citypizza.CityPizza.AccountTest.account;
import static com.lanbevo.citypizza.CityPizza.AccountTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Credito.DettaglioCreditoActivity;
import com.lanbevo.citypizza.CityPizza.Gaming.GamingListArea;
import com.lanbevo.citypizza.CityPizza.Gaming.MissionActivity;
import com.lanbevo.citypizza.CityPizza.Model.Operazione;
import com.lanbevo.citypizza.CityPizza.SpinWheel.SpinWheelActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Credit and games, from the account tab of a user with 50 coins and 12,50 € of credit. */
public class ExtrasTest extends AppTest {
    @Override
    protected String savedToken() {
        return "tok-mario";
    }

    /**
     * Reads the text of the TextView with that id inside a row or a window.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads TotCoins from the first user entry the service returns for tok-mario; a value that is
     * not an integer throws NumberFormatException.
     */
    private static int coinsAtTheService() throws Exception {
        return Integer.parseInt(new JSONArray(post("getUser", "token=tok-mario")).getJSONObject(0).getString("TotCoins"));
    }

    /** The game area's list, for the location picked. */
    private ListView games() {
        tapRow(account(main), "COINSCOLLEZIONATI");
        GamingListArea area = OrderingTest.next(main, GamingListArea.class).get();
        // The area shows the coins as a decimal, 50.0.
        assertEquals("Hai 50.0 coins", text(area.getWindow().getDecorView(), R.id.lblTitle));
        // The location is chosen in a dialog before the game list fills.
        tapInDialog("Locale Alfa");
        ListView list = area.findViewById(R.id.listGame);
        // There are two games: the Spin Wheel first and the missions second.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    @Test
    public void creditShowsWhatIsUsableAndTheLocationsOperations() {
        tapRow(account(main), "CREDITORESIDUO");
        DettaglioCreditoActivity credit = OrderingTest.next(main, DettaglioCreditoActivity.class).get();
        String shown = text(credit.getWindow().getDecorView(), R.id.lblDescr);
        // The shown text is passed as the failure message, so a failure prints it; it must hold
        // the credit, the usable part and the 10,00 € cap.
        assertTrue(shown, shown.contains("Il tuo credito: 12,50 €") && shown.contains("CREDITORESIDUO \uD83D\uDC49 12,50 €") && shown.contains("al massimo 10,00 €"));
        tapInDialog("Locale Alfa");
        ListView list = credit.findViewById(R.id.listOperazioni);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Cashback ordine 990", ((Operazione) list.getAdapter().getItem(0)).descrizione);
        // getView with no recycled view builds row 0 fresh, so its credit column can be read.
        assertEquals("12,50 €", text(list.getAdapter().getView(0, null, list), R.id.txtCredito));
    }

    @Test
    public void missionsRedeemAReachablePrizeAndSayWhatAnotherLacks() throws Exception {
        ListView list = games();
        assertEquals("Spin Wheel", text(list.getAdapter().getView(0, null, list), R.id.lblTitleGame));
        list.getAdapter().getView(1, null, list).performClick();
        // The list's context is the game area activity, which started the missions screen.
        MissionActivity missions = OrderingTest.next((android.app.Activity) list.getContext(), MissionActivity.class).get();
        ListView prizes = missions.findViewById(R.id.listMissioni);
        waitFor(() -> prizes.getAdapter() != null && prizes.getAdapter().getCount() == 2);
        View pizza = prizes.getAdapter().getView(1, null, prizes);
        // The pizza prize needs 10 coins more than the 50 held; tapping it repeats that in a toast
        // and redeems nothing.
        assertEquals("Ti mancano 10.0 coins", text(pizza, R.id.lblCoinsRimanenti));
        pizza.performClick();
        assertEquals("Ti mancano 10.0 coins", ShadowToast.getTextOfLatestToast());
        View drink = prizes.getAdapter().getView(0, null, prizes);
        // The drink is within reach and is marked LIVELLOSBLOCCATO.
        assertEquals("LIVELLOSBLOCCATO", text(drink, R.id.lblCoinsRimanenti));
        // without the service the prize isn't redeemed, and the screen says so
        withoutTheService(() -> {
            drink.performClick();
            tapInDialog("SIRISCATTA");
            waitFor(() -> dialog() != null && find(dialog(), "TITLENOCONN") != null);
            // No progress dialog may be left showing after the failure.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()));
        });
        drink.performClick();
        tapInDialog("SIRISCATTA");
        waitFor(() -> dialog() != null && find(dialog(), "MISSIONTITLEOK") != null);
        // 50 coins less the drink's 10 leave 40 at the service.
        assertEquals(40, coinsAtTheService());
    }

    @Test
    public void theWheelSpinsForItsCostAndShowsWhatItWon() throws Exception {
        ListView list = games();
        list.getAdapter().getView(0, null, list).performClick();
        SpinWheelActivity wheel = OrderingTest.next((android.app.Activity) list.getContext(), SpinWheelActivity.class).get();
        wheel.findViewById(R.id.bttGira).performClick();
        waitFor(() -> text(wheel.getWindow().getDecorView(), R.id.txtRisultato).startsWith("Hai vinto: "));
        String prize = text(wheel.getWindow().getDecorView(), R.id.txtRisultato).substring("Hai vinto: ".length());
        // a spin costs 5 coins and wins Ritenta (0), 10 coins or Jackpot 30 coins
        int won = prize.equals("Ritenta") ? 0 : prize.equals("10 coins") ? 10 : 30;
        // For a jackpot, 50 − 5 + 30 gives 75 at the service and "Hai 75 coins" on screen.
        assertEquals(50 - 5 + won, coinsAtTheService());
        assertEquals("Hai " + (45 + won) + " coins", text(wheel.getWindow().getDecorView(), R.id.txtCoins));
    }

    /** A user without coins. */
    public static class NoCoinsTest extends AppTest {
        @Override
        protected String savedToken() {
            return "tok-admin";
        }

        @Test
        public void theWheelSaysTheCoinsAreTooFew() {
            tapRow(account(main), "COINSCOLLEZIONATI");
            GamingListArea area = OrderingTest.next(main, GamingListArea.class).get();
            tapInDialog("Locale Alfa");
            ListView list = area.findViewById(R.id.listGame);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            list.getAdapter().getView(0, null, list).performClick();
            SpinWheelActivity wheel = OrderingTest.next(area, SpinWheelActivity.class).get();
            wheel.findViewById(R.id.bttGira).performClick();
            // tok-admin has no coins, so the spin is refused with COINSINSUFFICIENTI.
            waitFor(() -> dialog() != null && find(dialog(), "COINSINSUFFICIENTI") != null);
        }
    }
}
