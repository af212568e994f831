/*
 * Checks that the kiosk build's string resources turn kiosk mode on with type AXON and the
 * marketplace flag off, reading them through the Robolectric application context without starting
 * any activity.
 */
package com.lanbevo.citypizza.CityPizza.variant.kiosk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanbevo.citypizza.CityPizza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kiosk profile's build: the AXON kiosk, one location. */
@RunWith(RobolectricTestRunner.class)
public class KioskBuildTest {

    @Test
    public void kioskBuildIsTheAxonKiosk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1", context.getString(R.string.kioskMode));
        assertEquals("AXON", context.getString(R.string.kioskType));
        assertEquals("0", context.getString(R.string.isAggregatore));
    }
}
