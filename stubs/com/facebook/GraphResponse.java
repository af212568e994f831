/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be had here: signing in gives the
 * profile of stub-profile.properties (beside FacebookSdk), so that the app's own code after a
 * sign-in runs. Only the members that the app calls.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
