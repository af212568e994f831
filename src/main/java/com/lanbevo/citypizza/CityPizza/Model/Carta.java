/*
 * Holds a saved card's id, brand and last4, read by loadData from object i of a JSON array;
 * getString throws JSONException when any of the three keys is missing.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A payment card saved for the user. */
public class Carta implements Serializable {
    public String id = "";
    public String brand = "";
    public String last4 = "";

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        id = row.getString("id");
        brand = row.getString("brand");
        last4 = row.getString("last4");
    }
}
