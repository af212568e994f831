package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.lanbevo.citypizza.CityPizza.Carrello.CartActivity;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The cart, the last step and the order sent, for a logged user. */
public class CheckoutTest extends OrderingTest {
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
        ListView payments = last.findViewById(R.id.listTipoPagamento);
        waitFor(() -> payments.getAdapter() != null && payments.getAdapter().getCount() > 0);
        shadowOf(payments).performItemClick(0);
        last.findViewById(R.id.bttFinisciTutto).performClick();
        waitFor(() -> dialog() != null && find(dialog(), "TITLEORDINEOK") != null);
        JSONObject order = new JSONArray(post("getOrdini", "token=tok-admin")).getJSONObject(0);
        // two beers, 6.00, less the take-away slot's 5.00 coupon
        assertEquals("1.00", order.getString("PrezzoTotale"));
        assertEquals("Birra", order.getJSONArray("Resources").getJSONObject(0).getString("Title"));
        assertTrue(order.getString("Note").contains("senza ghiaccio"));
    }
}
