/*
 * Places a delivery order against a location with the GEOFENCE module on, with Android's geocoder
 * shadowed by HostGeocoder so that each saved address resolves to a fixed coordinate pair. The
 * abstract base logs in with the admin token and drives menu, cart, slot and cash payment through
 * toTheLastStep. Each nested subclass only picks the saved address: InZoneTest expects zone
 * "Periferia", IDZona "2" on the stored order and the shown total, and OutsideTest expects the
 * POSIZIONENONGESTITA dialog.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Delivery to an address: the host geocodes it, and the service finds the zone around it. */
@Config(shadows = GeofenceTest.HostGeocoder.class)
public abstract class GeofenceTest extends OrderingTest {

    /** The host's geocoder: the places it knows. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Only a name that begins with a known address gets a result, and the max argument is
         * ignored. The two known names cannot both prefix one query, so the list holds zero or one
         * Address.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            // Row i of places holds the latitude and longitude for names[i], so both arrays must
            // stay in the same order.
            double[][] places = {{45.5000, 9.1900}, {45.6495, 13.7768}};
            String[] names = {"Via Lontana 10, Milano", "Corso Italia 20, Trieste"};
            for (int i = 0; i < names.length; i++) {
                // startsWith rather than equals, so a query with more text after the known address
                // still matches.
                if (name.startsWith(names[i])) {
                    Address address = new Address(Locale.ITALY);
                    address.setLatitude(places[i][0]);
                    address.setLongitude(places[i][1]);
                    found.add(address);
                }
            }
            // An unknown address gives an empty list, not null.
            return found;
        }
    }

    @Override
    protected String savedToken() {
        // The same token is passed to getOrdini in InZoneTest, so that test reads back orders
        // under the account it ordered with.
        return "tok-admin";
    }

    @Override
    protected void setUpLocation(JSONObject location) throws Exception {
        module(location, "GEOFENCE");
    }

    /** The delivery step with cash on delivery picked. */
    protected LastStepCartActivity toTheLastStep() {
        openMenu("DELIVERY");
        addDish("Mozzarella di bufala", 1);
        addDish("Birra", 7);
        openCart();
        // goOn first picks the first offered slot, then finishes the cart a second time to reach
        // the last step.
        LastStepCartActivity last = goOn();
        // pay matches the payment name exactly and fails the test when none matches.
        pay(last, "Contanti alla consegna");
        return last;
    }

    /** An address in the outer zone. */
    public static class InZoneTest extends GeofenceTest {
        @Override
        protected String savedAddress() {
            return "Via Lontana 10, Milano";
        }

        @Test
        public void anAddressInAZoneTakesItsFee() throws Exception {
            LastStepCartActivity last = toTheLastStep();
            // The zone is set on the order some time after the last step opens, hence the wait
            // instead of a direct check.
            waitFor(() -> Utility.mem().ordine.zona != null);
            assertEquals("Periferia", Utility.mem().ordine.zona.nome);
            // Read before finishing, so it is the total the user saw, compared below with the
            // price the service stored.
            String shown = ((TextView) last.findViewById(R.id.txtPriceTotal)).getText().toString();
            last.findViewById(R.id.bttFinisciTutto).performClick();
            waitFor(() -> dialog() != null && find(dialog(), "TITLEORDINEOK") != null);
            // Index 0 is taken to be the order just placed.
            JSONObject order = new JSONArray(post("getOrdini", "token=tok-admin")).getJSONObject(0);
            assertEquals("2", order.getString("IDZona"));
            // the zone's fee instead of the delivery point's, as the app showed it (* for the weighed mozzarella)
            assertEquals(Utility.getPriceFormat(Double.parseDouble(order.getString("PrezzoTotale"))) + "*", shown);
        }
    }

    /** An address that no zone of the location holds. */
    public static class OutsideTest extends GeofenceTest {
        @Override
        protected String savedAddress() {
            return "Corso Italia 20, Trieste";
        }

        @Test
        public void anAddressOutsideEveryZoneIsRefused() {
            LastStepCartActivity last = toTheLastStep();
            // No zone is awaited here, since this address lies in none.
            last.findViewById(R.id.bttFinisciTutto).performClick();
            waitFor(() -> dialog() != null && find(dialog(), "POSIZIONENONGESTITA") != null);
        }
    }
}
