/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: signing in gives the
 * profile of stub-profile.properties (beside FacebookSdk), so that the app's own code after a
 * sign-in runs. Only the members that the app calls.
 */
package com.facebook;

import java.util.Properties;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String name;

    private Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /** The signed-in account's profile, or none once signed out. */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Properties profile = FacebookSdk.profile();
        current = token == null ? null : new Profile(token.getUserId(), profile.getProperty("name"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
