/*
 * Holds one venue read from a JSON array entry, with its own list of enabled modules, and formats
 * its distance for display. loadData fills the scalar fields and clears the global module list in
 * the shared Utility.mem() state unless the app resource isAggregatore is "1". It then rebuilds
 * this venue's modules from the Moduli array and stores distanzaConsegna divided by 1000. A
 * failure in the inner module parse is contained, while any other parse failure ends the whole
 * load.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import com.lanbevo.citypizza.CityPizza.Core.Modulo;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Location implements Serializable {
    public String id;
    public String name;
    public String address;
    public String logoUrl;
    public String ImageCopertina;
    public String Tags;
    /**
     * Left unchanged when the server sends an empty distance string. getDistanceTxt reads it as
     * kilometres.
     */
    public Double distance;
    /**
     * Server value divided by 1000, so 2500 becomes 2.5. It is -1.0 when the entry has no
     * distanzaConsegna.
     */
    public Double distanzaConsegna;
    public String servizioAttivo;
    public Double importoMinimo;
    /**
     * Modules of this venue only. loadData empties it before refilling it, so reloading does not
     * duplicate entries.
     */
    public List<Modulo> moduli=new ArrayList<Modulo>();

    public void loadData(JSONArray list, int i)
    {
        try
        {
            this.id = list.getJSONObject(i).getString("IDLocation");
            this.name = list.getJSONObject(i).getString("Name");
            this.address = list.getJSONObject(i).getString("Indirizzo");
            this.logoUrl = list.getJSONObject(i).getString("ImageUrl");
            this.ImageCopertina=list.getJSONObject(i).getString("ImageCopertina");
            this.Tags=list.getJSONObject(i).getString("Tags");
            if (!list.getJSONObject(i).getString("distance").equals(""))
                this.distance=Double.parseDouble(list.getJSONObject(i).getString("distance"));
            this.servizioAttivo=list.getJSONObject(i).getString("ServizioAttivo");
            // A non-numeric ImportoMinimo throws here and jumps to the outer catch, so the modules
            // and the delivery distance are not read.
            this.importoMinimo=Double.parseDouble(list.getJSONObject(i).getString("ImportoMinimo"));

            // Moduli della location
            // Cancello i moduli globali solo se l'app non è un aggregatore
            if (!Utility.mem().ma.getResources().getString(R.string.isAggregatore).equals("1")) {
                // Clears the app-wide list, so in a single-venue app only the current venue's
                // modules remain in effect.
                Utility.mem().moduli.clear();
            }
            moduli.clear();
            // A missing or malformed Moduli array is logged here and does not stop the delivery
            // distance below. Modules parsed before the failure stay in the list.
            try {
                JSONArray jsonarray = list.getJSONObject(i).getJSONArray("Moduli");
                int z=0;
                while (z < jsonarray.length()) {
                    Modulo modulo = new Modulo();
                    modulo.id = jsonarray.getJSONObject(z).getString("IDModulo");
                    modulo.code = jsonarray.getJSONObject(z).getString("Name");
                    moduli.add(modulo);
                    z++;
                }
            }catch (JSONException e) {
                Log.i("ERRORE loadModuli",e.getMessage());
            }

            // The value is read as a string and parsed, so a non-numeric value throws into the
            // outer catch.
            if (list.getJSONObject(i).has("distanzaConsegna"))
                this.distanzaConsegna=(Double.parseDouble(list.getJSONObject(i).getString("distanzaConsegna"))/1000);
            else
                this.distanzaConsegna=-1.0;
        }
        catch (Exception ex) {
            Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
        }
    }


    /**
     * Gives two decimals and " km" from 1 upward, otherwise whole metres. For example, 2.345 gives
     * "2.35 km" and 0.4 gives "400 mt". String.format uses the default locale, so the decimal
     * separator follows the device.
     */
    public String getDistanceTxt() {
        if (distance>=1) {
            return String.format("%.2f", distance) + " km";
        }
        else{
            // sotto il chilometro, in metri
            return String.format("%.0f", distance*1000)+" mt";
        }
    }
}
