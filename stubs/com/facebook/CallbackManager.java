/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: signing in gives the
 * profile of stub-profile.properties (beside FacebookSdk), so that the app's own code after a
 * sign-in runs. Only the members that the app calls.
 */
package com.facebook;

import android.content.Intent;

/** Hands a sign-in's activity result on; the stand-in's sign-in needs no activity, so none is taken. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
