/*
 * Launches a bare AppCompatActivity under Robolectric with the app's resources. It then checks the
 * default build: the isAggregatore and kioskMode strings are both "0", the theme gives the
 * activity a support action bar, and the Myriad Pro font loads from the assets.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Typeface;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The default build: one location, not a kiosk, its theme with an action bar, its fonts. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void defaultBuildIsOneLocationWithActionBarAndFonts() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        assertEquals("0", activity.getString(R.string.isAggregatore));
        assertEquals("0", activity.getString(R.string.kioskMode));
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(Typeface.createFromAsset(activity.getAssets(), "fonts/Myriad Pro Regular.ttf"));
    }
}
