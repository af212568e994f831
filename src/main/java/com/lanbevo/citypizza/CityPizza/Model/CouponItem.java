/*
 * Holds one coupon read from a JSON array entry and works out the saving it gives on the current
 * order. loadData copies the fields of the i-th object, maps the server type codes PERC, EURO and
 * OMAG to the short codes "%", "V" and "O" that Ordine.calcolaPrice tests, and reorders the close
 * date. calcolaSconto does not use this object's value directly: it prices the shared order in
 * Utility.mem() with and without its coupon.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import com.lanbevo.citypizza.CityPizza.Core.Utility;

import java.util.StringTokenizer;

import org.json.JSONArray;

public class CouponItem {
    public String id;
    public String code;
    public String tipo;
    public String finoAl;
    public String testo;
    public String icon;
    public double value;
    public double minValue;
    public String maxDispo;
    public String maxDispoPersona;
    public boolean isAuto=false;

    public void loadData(JSONArray list, int i)
    {
        try
        {
            this.id=list.getJSONObject(i).getString("IDCoupon");
            this.code=list.getJSONObject(i).getString("Codice");
            this.tipo=list.getJSONObject(i).getString("Tipo");
            this.testo=list.getJSONObject(i).getString("Testo");
            this.value=list.getJSONObject(i).getDouble("Valore");
            this.minValue=list.getJSONObject(i).getDouble("SogliaPrezzo");
            this.icon=list.getJSONObject(i).getString("Emoticon");
            // An empty icon is replaced with a fixed default character, so the display has
            // something to show.
            if (this.icon.equals("")) this.icon="\uD83C\uDF81";
            // Only "%" and "V" change the price in Ordine.calcolaPrice, so an "O" coupon or any
            // unmapped code gives no discount there.
            if (this.tipo.equals("PERC")) {
                this.tipo="%";
            }
            else if (this.tipo.equals("EURO")){
                this.tipo="V";
            }
            else if (this.tipo.equals("OMAG")){
                this.tipo="O";
            }

            finoAl="";
            if(list.getJSONObject(i).has( "DataClose" )){
                // Keeps the part before the first space and turns year-month-day into
                // day-month-year, so a value shaped "Y-M-D hh:mm" becomes "D-M-Y".
                StringTokenizer st = new StringTokenizer(list.getJSONObject(i).getString("DataClose")," ");
                StringTokenizer stdata = new StringTokenizer(st.nextToken(),"-");
                String anno = stdata.nextToken();
                String mese = stdata.nextToken();
                String giorno = stdata.nextToken();
                finoAl = giorno+"-"+mese+"-"+anno;
            }

            maxDispo="";
            if(list.getJSONObject(i).has( "maxDispo" )){
                maxDispo=list.getJSONObject(i).getString("maxDispo");
            }

            maxDispoPersona="";
            if(list.getJSONObject(i).has( "maxDispoPersona" )){
                maxDispoPersona=list.getJSONObject(i).getString("maxDispoPersona");
            }
        } catch (Exception ex) {
            // Any parse failure is only logged, so the fields read before it keep their new values
            // and the rest keep their old ones.
            Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
        }
    }

    /**
     * Full price minus couponed price of the shared order, both without cashback. For example,
     * items of 20 with a 10% coupon give 20 - 18 = 2. The payment extra and the delivery fee
     * appear in both prices and cancel out.
     */
    public double calcolaSconto() {
        return Utility.mem().ordine.calcolaPrice(false,false)-Utility.mem().ordine.calcolaPrice(true,false);
    }
}
