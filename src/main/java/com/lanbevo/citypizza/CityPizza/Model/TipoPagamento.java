package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A payment type: Contanti "1" cash, "0" online, "2" the user's credit; Delivery "1" for delivery,
 * "0" for take-away, "2" for business orders; extra is added to the order.
 */
public class TipoPagamento implements Serializable {
    public String id = "";
    public String nome = "";
    public String Contanti = "";
    public String Delivery = "";
    public String abilitato = "";
    public double extra = 0;

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        id = row.getString("IDTipoPagamento");
        nome = row.getString("TipoPagamento");
        Contanti = row.getString("Contanti");
        Delivery = row.getString("Delivery");
        abilitato = row.getString("Abilitato");
        extra = row.optDouble("PrezzoExtra", 0);
    }
}
