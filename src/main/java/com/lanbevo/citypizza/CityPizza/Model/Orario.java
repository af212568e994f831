/*
 * Holds one slot, read by loadData from object i of a JSON array; IDTempoConsegna and Ora are
 * required, and a missing one throws.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A delivery or pick-up slot; typeSconto "COUPON" gives the order the coupon couponSconto. */
public class Orario implements Serializable {
    public String id = "";
    public String value = "";
    public String typeSconto = "";
    public String couponSconto = "";

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        id = row.getString("IDTempoConsegna");
        value = row.getString("Ora");
        // optString gives "" when the key is absent, so a slot without a discount has empty
        // typeSconto and couponSconto.
        typeSconto = row.optString("TypeSconto");
        couponSconto = row.optString("CouponSconto");
    }
}
