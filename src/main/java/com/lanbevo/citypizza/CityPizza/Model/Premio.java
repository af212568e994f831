/*
 * Holds one prize, read by loadData from object i of a JSON array. IDPremio, Nome and Coins are
 * required, and the text and image fields default to "".
 */
package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A prize that the user's coins redeem. */
public class Premio {
    public String id = "";
    public String title = "";
    public String descr = "";
    public String img = "";
    public String CopertinaImg = "";
    public int coins = 0;

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        id = row.getString("IDPremio");
        title = row.getString("Nome");
        descr = row.optString("Descrizione");
        img = row.optString("Img");
        CopertinaImg = row.optString("CopertinaImg");
        // getInt truncates a fractional number, so a Coins value of 2.9 is read as 2.
        coins = row.getInt("Coins");
    }
}
