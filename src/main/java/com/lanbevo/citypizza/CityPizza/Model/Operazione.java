/*
 * Holds one credit movement, read by loadData from object i of a JSON array; all four keys are
 * required, and a missing one throws JSONException.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A movement of the user's credit. */
public class Operazione {
    public String id = "";
    public String data = "";
    public String descrizione = "";
    public double credito = 0;

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        id = row.getString("IDOperazione");
        data = row.getString("DataIT");
        descrizione = row.getString("Descrizione");
        // getDouble also accepts a numeric string such as "12.5", but throws on a non-numeric one.
        credito = row.getDouble("Credito");
    }
}
