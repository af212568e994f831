/*
 * Binds each Premio to a row showing its image, title, description and a status line, comparing
 * the prize's cost with the logged user's coins. Affordable rows are fully opaque, say the level
 * is unlocked, and on tap open a confirmation dialog whose positive button calls
 * MissionActivity.premiati. Rows out of reach are dimmed to 0.6 alpha and show the missing coin
 * count, both in the label and in a toast on tap.
 */
package com.lanbevo.citypizza.CityPizza.Gaming;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Premio;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MissionAdapter extends ArrayAdapter<Premio> {

    /**
     * Row layout id passed to the superclass and inflated for every position.
     */
    int crtLayout;
    private List<Premio> items;
    private Context context;
    private MissionActivity mact;
    private int wCol;


    /**
     * items is the same list given to the superclass, and act receives the premiati callback when
     * a prize is confirmed.
     */
    public MissionAdapter(Context context, List<Premio> items,int wcol,int crtLayout,MissionActivity act) {
        super(context, crtLayout, items);
        this.crtLayout=crtLayout;
        this.items = items;
        this.context = context;
        this.wCol=wcol;
        this.mact=act;
    }

    /**
     * Inflates a new row each call instead of reusing convertView, so every row is given a fresh
     * click listener that matches its current affordability.
     */
    public View getView(int position, View convertView, ViewGroup parent) {



                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = vi.inflate(crtLayout, parent, false);
                Custom cc=new Custom();
                final Premio n = items.get(position);


                ImageView imgView = (ImageView) v.findViewById(R.id.imgMission);
                // The image URL is the shared base image URL followed by the prize's img path.
                Picasso.get().load(Utility.mem().baseURLimage+n.img).into(imgView);


                TextView nome = (TextView) v.findViewById(R.id.lblNome);
                nome.setText(n.title);
                TextView descr = (TextView) v.findViewById(R.id.lblDescr);
                descr.setText(n.descr);

                TextView status = (TextView) v.findViewById(R.id.lblCoinsRimanenti);

                    // The check is inclusive: a prize costing 100 is unlocked for a user holding
                    // exactly 100 coins.
                    if (n.coins<=Utility.mem().getUserLogged(getContext()).coins){
                        status.setText(Utility.mem().getLbl("LIVELLOSBLOCCATO"));
                        status.setTextColor(Color.parseColor("#00ab00"));
                        imgView.setAlpha(1.0f);
                        status.setAlpha(1.0f);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //andiamo a proporre di riscattare il premio se ne hai a sufficienza
                                Custom cc=new Custom();
                                int colorHeader = Color.parseColor(Utility.mem().ColorBgBtn);
                                new MaterialStyledDialog.Builder(mact)
                                        .setDescription(cc.getCustomFont(Utility.mem().getLbl("DESCRRISCATTAMISSION"), false))
                                        .setTitle(cc.getCustomFont(Utility.mem().getLbl("TITLERISCATTAMISSION"), true))
                                        .setStyle(Style.HEADER_WITH_TITLE)
                                        .setHeaderColorInt(colorHeader)
                                        .withDarkerOverlay(true)
                                        .setPositiveText(cc.getCustomFont(Utility.mem().getLbl("SIRISCATTA"), true))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // n is the final Premio captured for this row, so
                                                // the confirmed prize is the one that was tapped.
                                                mact.premiati(n);
                                            }
                                        })
                                        .setNegativeText(cc.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                            }
                                        })


                                        .show();
                            }
                        });


                    }else{
                        //associo un click che avvisa che mancano coins
                        float coinsRim=n.coins-Utility.mem().getUserLogged(getContext()).coins;
                        // Example: a cost of 150 with 120 coins gives coinsRim 30.0, so [COINS]
                        // becomes "30.0".
                        status.setText(Utility.mem().getLbl("COINSRIMANENTIPERMISSION").replace("[COINS]",""+coinsRim));
                        status.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
                        imgView.setAlpha(0.6f);
                        status.setAlpha(0.6f);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Recomputed at tap time from the current user's coins rather than
                                // reusing the value from binding.
                                float coinsRim=n.coins-Utility.mem().getUserLogged(getContext()).coins;

                                Toast toast= Toast.makeText(mact, Utility.mem().getLbl("COINSRIMANENTIPERMISSION").replace("[COINS]",""+coinsRim), Toast.LENGTH_SHORT);
                                // Centers the toast on screen instead of the default bottom
                                // position.
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                // a text toast may have no view of its own
                                if (toast.getView() != null) {
                                    toast.getView().setBackgroundResource(R.drawable.toast_warning);
                                }

                                toast.show();

                            }
                        });
                    }

                return v;



    }
}
