package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A story: its image, and what its button does (tipo "MENU" opens the dish value, "LINK" the url).
 * type lists where it shows (e.g. "APP,KIOSKMENU").
 */
public class StoryItem {
    public String type = "";
    public String tipo = "";
    public String value = "";
    public String url = "";
    public String image = "";
    public String testoCTA = "";

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        type = row.optString("Type");
        tipo = row.getString("Tipo");
        value = row.optString("Value");
        url = row.optString("Url");
        image = row.getString("Image");
        testoCTA = row.optString("TestoCTA");
    }
}
