package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A menu of the location (codice APP, CONTACTLESS, CONVENZIONE, BUSINESS); descrizione is a label key. */
public class TipoMenu {
    public String codice = "";
    public String descrizione = "";

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        codice = row.getString("Codice");
        descrizione = row.getString("Descrizione");
    }
}
