/*
 * Holds a menu section, read by loadData from object i of a JSON array, where IDService and Title
 * are required. It is written to a Parcel as five strings and read back in the same order by the
 * protected constructor. CREATOR calls that constructor to rebuild the section on the receiving
 * side.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A section of the menu; it travels between screens in intents, so it is Parcelable. */
public class Sezione implements Parcelable {
    public String id = "";
    public String title = "";
    public String img = "";
    public String colore = "";
    public String scontistica = "";

    public Sezione() {
    }

    public void loadData(JSONArray list, int i) throws JSONException {
        JSONObject row = list.getJSONObject(i);
        id = row.getString("IDService");
        title = row.getString("Title");
        img = row.optString("Img");
        colore = row.optString("Colore");
        scontistica = row.optString("Scontistica");
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods.
     */
    protected Sezione(Parcel in) {
        id = in.readString();
        title = in.readString();
        img = in.readString();
        colore = in.readString();
        scontistica = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(img);
        dest.writeString(colore);
        dest.writeString(scontistica);
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only strings and no file descriptors.
        return 0;
    }

    public static final Creator<Sezione> CREATOR = new Creator<Sezione>() {
        @Override
        public Sezione createFromParcel(Parcel in) {
            return new Sezione(in);
        }

        @Override
        public Sezione[] newArray(int size) {
            return new Sezione[size];
        }
    };
}
