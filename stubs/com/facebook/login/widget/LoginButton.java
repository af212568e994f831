/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: signing in gives the
 * profile of stub-profile.properties (beside FacebookSdk), so that the app's own code after a
 * sign-in runs. Only the members that the app calls.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import java.util.Properties;

/**
 * A plain button: signed out, a tap signs in with the stand-in's profile and calls the registered
 * callback's onSuccess; signed in, a tap signs out.
 */
public class LoginButton extends AppCompatButton {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> toggle());
        showState();
    }

    /** The stand-in's profile grants every permission. */
    public void setReadPermissions(String... permissions) {
    }

    /** The stand-in signs in without an activity result to route. */
    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void toggle() {
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.setCurrentAccessToken(null);
        } else {
            Properties profile = FacebookSdk.profile();
            AccessToken token = new AccessToken(profile.getProperty("token"), profile.getProperty("id"));
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        }
        showState();
    }

    private void showState() {
        setText(AccessToken.getCurrentAccessToken() == null ? "Continue with Facebook" : "Log out");
    }
}
