package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A popup of the home (posizione "") after secondi seconds, or of the cart (posizione "C"). */
public class Popup {
    public String titolo = "";
    public String descrizione = "";
    public String img = "";
    public String posizione = "";
    public int secondi = 0;

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        titolo = row.getString("Titolo");
        descrizione = row.getString("Descrizione");
        img = row.optString("Img");
        posizione = row.optString("Posizione");
        secondi = row.optInt("Secondi", 0);
    }
}
