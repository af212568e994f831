/*
 * Shows an invitation text and, on tap, opens an SMS composer with no recipient preset. The body
 * is the localized invitation, with [NOME] replaced by the logged-in user's nome. The message is
 * only prefilled; the user sends it from the SMS app.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/** Invites a friend by SMS: the invitation's text is handed to the phone's SMS app. */
public class InvitaAmicoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invita_amico);
        setTitle(Utility.mem().getLbl("INVITAAMICOSMS"));
        ((TextView) findViewById(R.id.txtIntro)).setText(Utility.mem().getLbl("INTROINVITAAMICO"));
        TextView invita = (TextView) findViewById(R.id.bttInvita);
        invita.setText(Utility.mem().getLbl("INVITA"));
        invita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty "smsto:" address lets the user pick the recipient in the SMS app.
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                // Requires a logged-in user, since the user's nome is read when the button is
                // tapped.
                sms.putExtra("sms_body", Utility.mem().getLbl("TESTOINVITAAMICO").replace("[NOME]", Utility.mem().getUserLogged(InvitaAmicoActivity.this).nome));
                startActivity(sms);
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
