/*
 * Fullscreen welcome with a single button that opens SearchAddressActivity. Each time it resumes
 * with a non-empty mem().myAddress, it saves that address through MyAddressActivity.salvaIndirizzo
 * and closes.
 */
package com.lanbevo.citypizza.CityPizza.Aggregatore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The marketplace's first screen while no address is saved: it asks for one. */
public class WelcomeAggFullscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_agg_fullscreen);
        // Hiding the action bar leaves only the layout on screen.
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.txtWelcome)).setText(Utility.mem().getLbl("BENVENUTOAGG"));
        Button address = (Button) findViewById(R.id.bttIndirizzo);
        address.setText(Utility.mem().getLbl("INSERISCIINDIRIZZO"));
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SearchAddressActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;
        // This also closes the screen on its first resume if an address is already in memory.
        if (!Utility.mem().myAddress.equals("")) {
            MyAddressActivity.salvaIndirizzo(this, Utility.mem().myAddress);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
