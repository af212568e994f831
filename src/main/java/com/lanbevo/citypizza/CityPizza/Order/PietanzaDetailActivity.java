/*
 * Shows one dish, passed as a Serializable extra, and lets the user set its quantity before adding
 * it to the shared order. The screen registers itself as mem().pda so ModificaIngredientiActivity
 * can reach it. A dish with openType "V" goes to that screen instead of being added here. When
 * this screen resumes with actionDismiss set, it closes itself.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * A dish (in AlarmClock.EXTRA_MESSAGE): its image, name, description and price, and the quantity
 * to add to the order. A dish with ingredients (openType "V") is added through
 * ModificaIngredientiActivity, which sets actionDismiss once it has added it.
 */
public class PietanzaDetailActivity extends AppCompatActivity {
    public Pietanza p;
    /**
     * Set from another screen and read only in onResume.
     */
    public boolean actionDismiss = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pietanza_detail);
        p = (Pietanza) getIntent().getSerializableExtra(AlarmClock.EXTRA_MESSAGE);
        Utility.mem().pda = this;
        Custom c = new Custom();
        ImageView cover = (ImageView) findViewById(R.id.imgCover);
        // An empty img leaves the cover as laid out. A value containing "http" is loaded as a full
        // URL; otherwise it is appended to baseURLimage.
        if (!p.img.equals("")) {
            Picasso.get().load(p.img.contains("http") ? p.img : Utility.mem().baseURLimage + p.img).into(cover);
        }
        c.customCoverDetail(cover);
        TextView title = (TextView) findViewById(R.id.txtTitle);
        title.setText(p.value);
        c.setFontText(title, true, 24);
        TextView descr = (TextView) findViewById(R.id.txtDescr);
        descr.setText(p.summary);
        c.setStyle(descr, "DESCRIZIONEPRODOTTO");
        findViewById(R.id.bttMeno).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus never goes below MinOrdinabile: with MinOrdinabile 1 and quantity 1, the
                // quantity stays 1.
                p.quantita = Math.max(p.MinOrdinabile, p.quantita - 1);
                mostraQuantita();
            }
        });
        findViewById(R.id.bttPiu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus has no upper bound.
                p.quantita++;
                mostraQuantita();
            }
        });
        Button add = (Button) findViewById(R.id.bttAggiungi);
        add.setText(Utility.mem().getLbl(p.openType.equals("V") ? "SCEGLIINGREDIENTI" : "AGGIUNGIORDINE"));
        add.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        add.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (p.openType.equals("V")) {
                    startActivity(new Intent(getApplicationContext(), ModificaIngredientiActivity.class));
                } else {
                    // Adds p itself to the order, carrying the quantity chosen here, then closes.
                    Utility.mem().ordine.pietanze.add(p);
                    finish();
                }
            }
        });
        // Shows the starting quantity and price before any tap.
        mostraQuantita();
    }

    /**
     * Writes both quantity and total from p. It is called after every change so the two stay in
     * step.
     */
    private void mostraQuantita() {
        ((TextView) findViewById(R.id.txtQuant)).setText(String.valueOf(p.quantita));
        ((TextView) findViewById(R.id.txtPrice)).setText(Utility.getPriceFormat(p.getTotalPrice()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;
        // Lets the ingredients screen close this one as well, once it has added the dish.
        if (actionDismiss) {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
