/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: signing in gives the
 * profile of stub-profile.properties (beside FacebookSdk), so that the app's own code after a
 * sign-in runs. Only the members that the app calls.
 */
package com.facebook;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    /** FacebookInitProvider calls it as the app starts, as the SDK's own provider does. */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** The profile that signing in gives: id, first_name, last_name, name, email, link, token. */
    public static Properties profile() {
        Properties profile = new Properties();
        try (InputStream in = FacebookSdk.class.getResourceAsStream("stub-profile.properties")) {
            profile.load(in);
        } catch (IOException e) {
            throw new FacebookException(e.getMessage());
        }
        return profile;
    }
}
