package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.lanbevo.citypizza.CityPizza.Carrello.CartActivity;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What a user does on the way from the order button to the order: the steps the tests share. */
public abstract class OrderingTest extends AppTest {
    protected ActivityController<OrderActivity> menu;

    /** The activity that the screen starts next, launched in its turn. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /** The menu, from the order button, for the service picked, with the answers to the questions asked on the way. */
    protected OrderActivity openMenu(String service, String... answers) {
        main.findViewById(R.id.bttStartPizza).performClick();
        tapInDialog(service);
        for (String answer : answers) {
            tapInDialog(answer);
        }
        menu = next(main, OrderActivity.class);
        GridView dishes = menu.get().findViewById(R.id.listPietanze);
        waitFor(() -> dishes.getAdapter() != null && dishes.getAdapter().getCount() > 0);
        return menu.get();
    }

    /** Taps the menu's dish. */
    protected void tapDish(String name) {
        GridView dishes = menu.get().findViewById(R.id.listPietanze);
        for (int i = 0; i < dishes.getAdapter().getCount(); i++) {
            if (((Pietanza) dishes.getAdapter().getItem(i)).value.equals(name)) {
                shadowOf(dishes).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no dish " + name);
    }

    /** Back on the menu from the screens opened over it. */
    protected void backToMenu() {
        menu.pause().resume();
        waitFor(() -> true);
    }

    protected ActivityController<CartActivity> cart;

    /** The dish from the menu into the cart, as many as asked. */
    protected void addDish(String name, int quantity) {
        tapDish(name);
        PietanzaDetailActivity dish = next(menu.get(), PietanzaDetailActivity.class).get();
        for (int i = 1; i < quantity; i++) {
            dish.findViewById(R.id.bttPiu).performClick();
        }
        dish.findViewById(R.id.bttAggiungi).performClick();
        backToMenu();
    }

    /** The cart, from the menu's cart bar. */
    protected CartActivity openCart() {
        menu.get().findViewById(R.id.viewCart).performClick();
        cart = next(menu.get(), CartActivity.class);
        ListView lines = cart.get().findViewById(R.id.listCartItems);
        waitFor(() -> lines.getAdapter() != null);
        return cart.get();
    }

    /** Goes on from the cart to the last step: a slot is picked first when there is none. */
    protected LastStepCartActivity goOn() {
        return goOnTo(LastStepCartActivity.class);
    }

    /** Goes on from the cart: a slot is picked first when there is none; the next screen. */
    protected <T extends Activity> T goOnTo(Class<T> type) {
        return goOnWith(type).get();
    }

    /** Goes on from the cart to the next screen, which the test then drives through its life. */
    protected <T extends Activity> ActivityController<T> goOnWith(Class<T> type) {
        cart.get().findViewById(R.id.bttFinisciTutto).performClick();
        OrarioActivity slots = next(cart.get(), OrarioActivity.class).get();
        ListView list = slots.findViewById(R.id.listFilter);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        cart.pause().resume();
        cart.get().findViewById(R.id.bttFinisciTutto).performClick();
        return next(cart.get(), type);
    }


    /** Picks the last step's payment type by its name. */
    protected static void pay(LastStepCartActivity last, String name) {
        ListView payments = last.findViewById(R.id.listTipoPagamento);
        waitFor(() -> payments.getAdapter() != null && payments.getAdapter().getCount() > 0);
        for (int i = 0; i < payments.getAdapter().getCount(); i++) {
            if (((TipoPagamento) payments.getAdapter().getItem(i)).nome.equals(name)) {
                shadowOf(payments).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no payment " + name);
    }
}
