/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: signing in gives the
 * profile of stub-profile.properties (beside FacebookSdk), so that the app's own code after a
 * sign-in runs. Only the members that the app calls.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    static final List<AccessTokenTracker> TRACKING = new ArrayList<>();

    /** It tracks from its construction on. */
    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }
}
