package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An ingredient of a dish: a base one (diBase, in the dish's price; active while it stays on) or an
 * extra that costs prezzo (active once added).
 */
public class Ingrediente implements Serializable {
    public String id = "";
    public String nome = "";
    public double prezzo = 0;
    public boolean diBase = false;
    public boolean active = false;

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        id = row.getString("IDIngrediente");
        nome = row.getString("Nome");
        prezzo = row.optDouble("Prezzo", 0);
        diBase = row.optString("DiBase").equals("1");
        active = diBase;
    }
}
