/*
 * Checks that the marketplace build's string resources turn the marketplace flag on and kiosk mode
 * off, reading them through the Robolectric application context without starting any activity.
 */
package com.lanbevo.citypizza.CityPizza.variant.marketplace;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanbevo.citypizza.CityPizza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The marketplace profile's build: a marketplace of locations, not a kiosk. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceBuildTest {

    @Test
    public void marketplaceBuildIsAMarketplace() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1", context.getString(R.string.isAggregatore));
        assertEquals("0", context.getString(R.string.kioskMode));
    }
}
