/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: signing in gives the
 * profile of stub-profile.properties (beside FacebookSdk), so that the app's own code after a
 * sign-in runs. Only the members that the app calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
