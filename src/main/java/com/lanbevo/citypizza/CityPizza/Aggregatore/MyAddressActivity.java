/*
 * Shows the address passed in the ADDRESS extra and lets the user change it through
 * SearchAddressActivity. That screen only sets mem().myAddress. When this one resumes with a
 * non-empty address that differs from the one it showed, it saves the new address through
 * salvaIndirizzo and closes. WelcomeAggFullscreenActivity also calls salvaIndirizzo.
 */
package com.lanbevo.citypizza.CityPizza.Aggregatore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The address that the marketplace's locations are found around (extra "ADDRESS"), and its change. */
public class MyAddressActivity extends AppCompatActivity {
    /**
     * The extra as shown, kept so onResume can tell whether the search screen chose another
     * address.
     */
    private String shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);
        setTitle(Utility.mem().getLbl("ADDRESS"));
        shown = getIntent().getStringExtra("ADDRESS");
        ((TextView) findViewById(R.id.txtAddress)).setText(shown);
        Button change = (Button) findViewById(R.id.bttCambia);
        change.setText(Utility.mem().getLbl("CAMBIA"));
        change.setOnClickListener(new View.OnClickListener() {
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
        // Example: shown holds "Via A" and the search sets "Via B", so the new address is saved
        // and the screen closes. If the search returns "Via A" again, or leaves the address empty,
        // the screen stays open.
        if (!Utility.mem().myAddress.equals("") && !Utility.mem().myAddress.equals(shown)) {
            salvaIndirizzo(this, Utility.mem().myAddress);
            finish();
        }
    }

    /** Keeps the address where getAddressUtente reads it, with its position from the host's geocoder. */
    public static void salvaIndirizzo(Context context, String address) {
        // The address is stored under key "address" in the "Address" preferences. apply writes in
        // the background.
        context.getSharedPreferences("Address", Context.MODE_PRIVATE).edit().putString("address", address).apply();
        Utility.mem().myAddress = address;
        // myLocation becomes null when the geocoder cannot place the address.
        Utility.mem().myLocation = CityGram.getLocationFromAddress(context, address);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
