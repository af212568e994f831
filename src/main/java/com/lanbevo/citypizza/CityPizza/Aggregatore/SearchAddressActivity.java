/*
 * An edit box, prefilled with mem().myAddress, for typing a delivery address. Confirm trims the
 * text and rejects an empty one. When the build's isAggregatore string is "1", it also rejects an
 * address the geocoder cannot place. An accepted address only goes into mem().myAddress before the
 * screen closes; the screen that resumes after it does the saving.
 */
package com.lanbevo.citypizza.CityPizza.Aggregatore;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** The user types a delivery address; it becomes mem().myAddress. The marketplace takes only one that the host's geocoder places. */
public class SearchAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);
        setTitle(Utility.mem().getLbl("ADDRESS"));
        final EditText address = (EditText) findViewById(R.id.edtAddress);
        address.setHint(Utility.mem().getLbl("INDIRIZZOCIVICOCITTA"));
        address.setText(Utility.mem().myAddress);
        Button confirm = (Button) findViewById(R.id.bttConferma);
        confirm.setText(Utility.mem().getLbl("CONFERMA"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = address.getText().toString().trim();
                boolean marketplace = getResources().getString(R.string.isAggregatore).equals("1");
                // && binds tighter than ||. An empty address is rejected in every build; a
                // non-empty one is rejected only in a marketplace build when geocoding returns
                // null. The geocoder is called here, on the click's thread.
                if (typed.isEmpty() || marketplace && CityGram.getLocationFromAddress(SearchAddressActivity.this, typed) == null) {
                    Utility.mem().showError("ERRINDIRIZZODICONSEGNA", SearchAddressActivity.this);
                    return;
                }
                // Only memory is updated here. MyAddressActivity and WelcomeAggFullscreenActivity
                // persist the address in their onResume.
                Utility.mem().myAddress = typed;
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
