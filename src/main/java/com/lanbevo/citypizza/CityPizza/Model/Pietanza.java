package com.lanbevo.citypizza.CityPizza.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dish or product of the menu, and a line of the order once it is in the cart: its quantity, the
 * extras added (variazioni, variazioneEsclusiva) and the base ingredients taken off (ingDaTogliere).
 * feb tells food ("F") from drinks ("B"), and marks the cart's coupon ("C") and credit ("U") rows.
 */
public class Pietanza implements Serializable {
    public String code = "";
    public String sezione = "";
    public String serviceName = "";
    public String value = "";
    public String subtitle = "";
    public String summary = "";
    public String img = "";
    public String feb = "F";
    public String pop = "";
    public String esaurito = "0";
    public String TipoProdotto = "";
    public String openType = "";
    public String UnitMisPrezzo = "N";
    public String UnitMisQta = "";
    public String RichiedePesata = "0";
    public String ScontisticaOraFine = "";
    public String idscontistica = "";
    public String PrioritaDesc = "";
    public int quantita = 1;
    public int MinOrdinabile = 1;
    public int UnitMisMoltiplica = 1;
    public double price = 0;
    public double FullPrice = 0;
    public double Scontistica = 0;
    public boolean skipCrosselling = false;
    public List<Ingrediente> variazioni = new ArrayList<>();
    public List<Ingrediente> ingDaTogliere = new ArrayList<>();
    public Ingrediente variazioneEsclusiva;

    /** Fills the dish from element i; a bad row throws, and the caller skips it. */
    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        code = row.getString("IDResource");
        sezione = row.getString("IDService");
        serviceName = row.optString("ServiceName");
        value = row.getString("Title");
        subtitle = row.optString("Subtitle");
        summary = row.optString("Summary");
        img = row.optString("Img");
        feb = row.optString("Feb", "F");
        pop = row.optString("Pop");
        esaurito = row.optString("Esaurito", "0");
        TipoProdotto = row.optString("TipoProdotto");
        openType = row.optString("OpenType");
        UnitMisPrezzo = row.optString("UnitMisPrezzo", "N");
        UnitMisQta = row.optString("UnitMisQta");
        RichiedePesata = row.optString("RichiedePesata", "0");
        ScontisticaOraFine = row.optString("ScontisticaOraFine");
        idscontistica = row.optString("IDScontistica");
        PrioritaDesc = row.optString("PrioritaDesc");
        MinOrdinabile = Math.max(1, row.optInt("MinOrdinabile", 1));
        quantita = MinOrdinabile;
        UnitMisMoltiplica = Math.max(1, row.optInt("UnitMisMoltiplica", 1));
        price = row.getDouble("Prezzo");
        FullPrice = row.optDouble("PrezzoPieno", price);
        Scontistica = row.optDouble("Scontistica", 0);
        skipCrosselling = row.optString("SkipCrosselling").equals("1");
    }

    /**
     * The line's price: the dish with its extras, times the quantity. A weighed product's quantity
     * is in UnitMisQta, UnitMisMoltiplica of them to the unit its price is for, so 300 g of a price
     * per 100 g count 3 times.
     */
    public double getTotalPrice() {
        double unit = price;
        if (variazioneEsclusiva != null) {
            unit += variazioneEsclusiva.prezzo;
        }
        for (Ingrediente extra : variazioni) {
            unit += extra.prezzo;
        }
        double units = UnitMisPrezzo.equals("N") ? quantita : (double) quantita / UnitMisMoltiplica;
        return unit * units;
    }
}
