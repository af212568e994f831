/*
 * Runs the last step of the cart: it shows the order total, the delivery address and the payment
 * types fetched from the server, checks whether the address lies in a served area, and sends the
 * order. onCreate builds the view, starts loadData and runs the first geofence check. onResume
 * refreshes the price and repeats the check each time the screen returns. Most state lives in the
 * shared Utility.mem() object (order, user, delivery points, module flags), while flags here such
 * as calculatingGeofence and posizioneGestita gate doOrdine. Given the new order id, ordineFatto
 * picks the PayPal, Stripe or plain confirmation path; these reset the order and leave the screen
 * through isRiparti or riparti. On an AXON kiosk with the PRINTERKIOSK module, a receipt is
 * printed over USB once the device permission broadcast arrives.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Aggregatore.SearchAddressActivity;
import com.lanbevo.citypizza.CityPizza.BuildConfig;
import com.lanbevo.citypizza.CityPizza.Citta.CittaActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Fattura.FatturaActivity;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Model.Carta;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.Model.Zona;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

public class LastStepCartActivity extends AppCompatActivity {
    /**
     * Progress dialog shown while the order is being sent. It is created in doOrdine or in the
     * cutlery dialog and hidden by ordineFatto and the automatic Stripe payment, so it must exist
     * before those run.
     */
    public ProgressDialog dialog;
    /**
     * Payment types that fillPagamenti accepted for the current order. The list adapter and the
     * item click both index into this list, so positions in the list view match positions here.
     */
    public List<TipoPagamento> tipiPagamento = new ArrayList<>();
    /**
     * Set just before the user is sent to an external payment page. onResume clears it and calls
     * riparti, so coming back closes the screen or, on AXON, restarts the app.
     */
    public Boolean isRiparti = false;

    private GoogleMap map;
    /**
     * True while an address lookup or a server zone check is in flight, and doOrdine refuses to
     * proceed while it is set. It is also set when the address field gains focus, so an address
     * being edited counts as unchecked.
     */
    private Boolean calculatingGeofence = false;
    /**
     * Only the GEOFENCERANGE path sets this to true, when the straight-line distance is within the
     * allowed radius. startCheckGeofence resets it on every run, and doOrdine blocks delivery
     * payment types while it is false.
     */
    private Boolean posizioneGestita = false;
    /**
     * Cutlery count typed in the cutlery dialog, kept as text; when it is empty, nothing about
     * cutlery is added to the notes.
     */
    private String quantePosate = "";
    /**
     * Whether the current cutlery text is a whole number from 1 up to the number of food items; it
     * is recomputed on every text change.
     */
    private Boolean okPosate = false;
    /**
     * Order id for the kiosk receipt. stampaKiosk stores it before asking for USB permission, so
     * the receiver, which runs later, can put it into the [CODICE] placeholder.
     */
    private String currentIdOrdine = "";

    /**
     * Action of the broadcast the system sends back after a USB permission request; stampaKiosk
     * uses it both for the PendingIntent and for the receiver's filter.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Receives the answer to the USB permission request. It opens a connection, prints the receipt
     * and disconnects only when permission is granted and both the manager and the device are
     * present. A denied request prints nothing and shows nothing.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbManager != null && usbDevice != null){
                            UsbConnection usbConnection = new UsbConnection(usbManager, usbDevice);
                            // The library's constructor takes the printer resolution in dpi, the
                            // paper width in millimetres and the number of characters per line.
                            EscPosPrinter printer = new EscPosPrinter(usbConnection, 203, 48f, 32);
                            // getDataToPrint fills the receipt template from the current order and
                            // currentIdOrdine; printFormattedTextAndCut parses its alignment tags
                            // and cuts the paper after printing.
                            printer.printFormattedTextAndCut( getDataToPrint(printer) );

                            // Both the printer and the connection are closed, which releases the
                            // USB device after each receipt.
                            printer.disconnectPrinter();
                            usbConnection.disconnect();
                        }
                    }
                }
            }catch (EscPosConnectionException e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "EscPosConnection ERROR", Toast.LENGTH_SHORT).show();
            }catch (EscPosParserException e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "EscPosConnection PARSER ERROR", Toast.LENGTH_SHORT).show();
            }catch (EscPosEncodingException e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "EscPosConnection ENCODING ERROR", Toast.LENGTH_SHORT).show();
            }catch (EscPosBarcodeException e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "EscPosConnection BARCODE ERROR", Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(LastStepCartActivity.this).create();
                alertDialog.setTitle("Alert");
                alertDialog.setMessage("ERROR 3 :"+e.getMessage());
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
    };

    /**
     * Builds the screen: it chooses the layout by kiosk mode, preselects the user's saved delivery
     * point, wires the views, starts loading payment types and runs the first geofence check.
     * initView must run before startCheckGeofence, because the check reads the address field that
     * initView fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_step_cart);
        // Kiosk mode comes from the kioskMode string resource. The value "1" turns it on, starts
        // with a fresh User and picks the AXON or the generic kiosk layout according to kioskType.
        if (Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
            Utility.mem().u = new User();
            if (getResources().getString(R.string.kioskType) != null && getResources().getString(R.string.kioskType).equals("AXON")) {
                setContentView(R.layout.activity_last_step_cart_kiosk_axon);
            } else setContentView(R.layout.activity_last_step_cart_kiosk);

            getSupportActionBar().show();
            getSupportActionBar().setTitle(Utility.mem().getLbl("ULTIMOSTEP"));
        } else {
            getSupportActionBar().hide();
            setContentView(R.layout.activity_last_step_cart);
        }

        getSupportActionBar().setTitle(Utility.mem().locationName);

        // When the order has no delivery point yet, the logged user's saved point is looked up by
        // id among the known points. If several match, the last one wins; if none match,
        // crtPuntoConsegna keeps its previous value.
        if (Utility.mem().ordine.puntoConsegna==null && Utility.mem().getUserLogged(this) != null && Utility.mem().getUserLogged(this).puntoConsegna != null) {
            for (int i = 0; i < Utility.mem().punticonsegna.size(); i++) {
                if (Utility.mem().punticonsegna.get(i).id.equals(Utility.mem().getUserLogged(this).puntoConsegna.id)) {
                    Utility.mem().crtPuntoConsegna = Utility.mem().punticonsegna.get(i);
                }
            }
        }
        // loadData only starts an asynchronous request; the payment list is filled later in
        // fillPagamenti, so the screen first appears without payment types.
        initView();
        loadData();

        // Sets the default font for views inflated from here on; the wrapper installed in
        // attachBaseContext is what applies it.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        // The city button appears when there is more than one delivery point or GEOFENCE is on,
        // except under GEOFENCERANGE, where the served area is a radius and there is nothing to
        // pick.
        if ((Utility.mem().punticonsegna != null && Utility.mem().punticonsegna.size() > 1) || CityGram.getModulo("GEOFENCE")) {
            if (CityGram.getModulo("GEOFENCERANGE")==false) {
                Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
                bttSelCitta.setVisibility(View.VISIBLE);
                bttSelCitta.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                bttSelCitta.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
                bttSelCitta.setText(Utility.mem().getLbl("SELEZIONACITTA"));

                bttSelCitta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With GEOFENCE the button opens the address search; otherwise it opens
                        // the city list, started with the extra message "CART".
                        if (CityGram.getModulo("GEOFENCE") == true) {
                            cambiaIndirizzo();
                        } else {
                            Intent i = new Intent(getApplicationContext(), CittaActivity.class);
                            i.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, "CART");
                            startActivity(i);
                        }
                    }
                });
            } else {
                Log.i("GINGU","SETTO INVISIBILE");
                Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
                bttSelCitta.setVisibility(View.INVISIBLE);
            }
        } else {
            Log.i("GINGU","SETTO INVISIBILE");
            Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
            bttSelCitta.setVisibility(View.INVISIBLE);
        }


        // First geofence check, using the address that initView put in the field.
        startCheckGeofence();

        if (Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
            //se è un kiosk axon
            if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                sistemaVistaKioskAxon();
            } else sistemaVistaKiosk();
        }

        if (!CityGram.getModulo("RICHIEDIFATTURA")) {
            findViewById(R.id.bttRichiediFattura).setVisibility(View.INVISIBLE);
        }

        // With CONVENZIONI and an agreement address on the order, that address replaces the user's
        // one and the field is locked; cambiaIndirizzo also refuses to open the search in this
        // case.
        if (CityGram.getModulo("CONVENZIONI")) {
            if (!Utility.mem().ordine.indirizzoConvenzione.equals("")) {
                ((EditText)findViewById(R.id.edtAddress)).setText(Utility.mem().ordine.indirizzoConvenzione);
                ((EditText)findViewById(R.id.edtAddress)).setEnabled(false);
                ((EditText)findViewById(R.id.edtAddress)).setFocusable(false);
            }
        }
    }

    /**
     * Adapts the AXON kiosk layout. The delivery, waiting and address views are hidden, and the
     * city button gets zero height so it takes no space. The notes field carries the customer's
     * name here, and doOrdine requires it to be non-blank on AXON.
     */
    private void sistemaVistaKioskAxon() {

        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
        findViewById(R.id.edtAddress).setVisibility(View.INVISIBLE);
        Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
        ViewGroup.LayoutParams params = bttSelCitta.getLayoutParams();
        params.height = 0;
        bttSelCitta.setLayoutParams(params);

        // A kiosk user name that is already known is written into the notes field, which is then
        // locked with the soft keyboard suppressed. With no name, the field is cleared and left
        // editable.
        if (!Utility.mem().nomeUtenteKiosk.equals("")) {
            ((EditText) findViewById(R.id.edtNote)).setText(Utility.mem().nomeUtenteKiosk);
            ((EditText) findViewById(R.id.edtNote)).setEnabled(false);
            // setShowSoftInputOnFocus exists only from Lollipop, so older devices fall back to
            // making the text selectable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((EditText) findViewById(R.id.edtNote)).setShowSoftInputOnFocus(false);
            } else {
                ((EditText) findViewById(R.id.edtNote)).setTextIsSelectable(true);
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtNote)).getWindowToken(), 0);

            findViewById(R.id.txtConsegnaA).setVisibility(View.INVISIBLE);

        } else {
            ((EditText) findViewById(R.id.edtNote)).setText("");
            ((EditText) findViewById(R.id.edtNote)).setEnabled(true);
        }

        ((TextView) findViewById(R.id.txtPag)).setText(Utility.mem().getLbl("ULTIMEISTRUZIONIKIOSK"));
    }

    /**
     * Same hiding and zero-height city button as the AXON variant, without the name handling in
     * the notes field.
     */
    private void sistemaVistaKiosk() {
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
        findViewById(R.id.edtAddress).setVisibility(View.INVISIBLE);
        Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
        ViewGroup.LayoutParams params = bttSelCitta.getLayoutParams();
        params.height = 0;
        bttSelCitta.setLayoutParams(params);
    }

    /**
     * Only kiosk mode gets a menu; its close item ends the activity in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getResources().getString(R.string.kioskMode) != null && getResources().getString(R.string.kioskMode).equals("1")) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menukiosk, menu);
            Log.i("GINGU","SONO IN CREATE");
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.item_chiudi:
                finish();
                return  true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether the typed address is served. It geocodes the address, extended with the
     * current delivery point's name and ", Italy", then takes one of three paths. With
     * GEOFENCEROUTE it computes a road distance and then runs the server check. With GEOFENCE it
     * runs the server check straight away. Otherwise it runs the GEOFENCERANGE radius test on the
     * device. An address that cannot be geocoded shows a message and clears calculatingGeofence.
     */
    private void startCheckGeofence() {
        posizioneGestita = false;
        if ((CityGram.getModulo("GEOFENCE") == true || CityGram.getModulo("GEOFENCERANGE")) && (Utility.mem().currentOrderType == "DELIVERY" || (Utility.mem().currentOrderType == "" && Utility.mem().currentTipoMenu == ""))) {
            calculatingGeofence = true;
            String addressTosearch = ((EditText) findViewById(R.id.edtAddress)).getText().toString();
            if (Utility.mem().crtPuntoConsegna != null) {
                addressTosearch += " " + Utility.mem().crtPuntoConsegna.nome;
            }
            Log.i("GINGU", addressTosearch);
            // Example: address "Via Roma 1" with a delivery point named "Centro" gives the query
            // "Via Roma 1 Centro, Italy".
            addressTosearch += ", Italy";
            // A null result is handled at the end with the POSIZIONENONTROVATA message.
            LatLng posIniziale = CityGram.getLocationFromAddress(getApplicationContext(), addressTosearch);
            if (posIniziale != null) {
               if (CityGram.getModulo("GEOFENCEROUTE") == true) {
                   Log.i("GINGU","ROTTA CALCOLATA");
                   // The route starts at the stored route coordinates and ends at the geocoded
                   // address. The server check runs in the callback, so calculatingGeofence stays
                   // true until that reply arrives.
                   getDistanceOnRoad(posIniziale, Double.parseDouble(Utility.mem().latRoute), Double.parseDouble(Utility.mem().lonRoute), posIniziale.latitude, posIniziale.longitude);
               } else {
                   if (CityGram.getModulo("GEOFENCE") == true) {
                       checkGeofence(posIniziale, 0.0);
                   } else {
                       Log.i("GINGU","SONO QUI GEO RANGE");
                       // The allowed radius comes from the DISTANZACONSEGNA label and is compared
                       // with Location.distanceTo, which measures in metres. The label must
                       // therefore hold a number of metres; a non-numeric value makes parseFloat
                       // throw.
                       float distanzaConsentita = Float.parseFloat(Utility.mem().getLbl("DISTANZACONSEGNA"));
                       Location locationA = new Location("point A");

                       locationA.setLatitude(Double.parseDouble(Utility.mem().getLbl("LATITUDINE")));
                       locationA.setLongitude(Double.parseDouble(Utility.mem().getLbl("LONGITUDINE")));

                       Location locationB = new Location("point B");

                       locationB.setLatitude(posIniziale.latitude);
                       locationB.setLongitude(posIniziale.longitude);

                       float distance = locationA.distanceTo(locationB);
                       Log.i("GINGU","DISTANZA:"+distance);

                       calculatingGeofence = false;
                       // Example: the address is 1200 m from the point given by the
                       // LATITUDINE/LONGITUDINE labels and the radius is 1500. Then
                       // posizioneGestita becomes true and the total is refreshed. At 1600 m the
                       // POSIZIONENONSERVITA message appears, and doOrdine later blocks delivery
                       // payment types.
                       if (distance<=distanzaConsentita) {
                           posizioneGestita = true;
                           refreshTotalPrice();
                       } else {
                           Utility.showMsg(this,Utility.mem().getLbl("POSIZIONENONSERVITA"));
                       }
                   }
               }

            } else {
                Utility.showMsg(this,Utility.mem().getLbl("POSIZIONENONTROVATA"));
                calculatingGeofence = false;
            }
        }
    }

    /**
     * Asks the Directions service for the driving route between two points and passes its length
     * in metres to checkGeofence. An HTTP error, a parse error or an empty reply all lead to
     * checkGeofence with 0.0, which reaches the server as an empty distance.
     */
    private void getDistanceOnRoad(final LatLng posIniziale, double latPartenza, double lonPartenza, double latDestinazione, double lonDestinazione) {
        // A missing connection only shows a message; the request below is sent regardless.
        Boolean hasConn = Utility.hasConnectivity(Utility.mem().ma, true);
        if (hasConn == false) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        Log.i("GINGU","https://maps.googleapis.com/maps/api/directions/json?origin=" + latPartenza +"," + lonPartenza + "&destination=" + latDestinazione + "," + lonDestinazione + "&sensor=false&units=metric&mode=driving");
        client.get("https://maps.googleapis.com/maps/api/directions/json?origin=" + latPartenza +"," + lonPartenza + "&destination=" + latDestinazione + "," + lonDestinazione + "&sensor=false&units=metric&mode=driving&key=YOUR_GOOGLE_MAPS_API_KEY", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU", "RESULT:" + res);
                try {
                    // The reply is one JSON object; wrapping it in brackets lets it be read as a
                    // one-element array, so getJSONObject(0) is the whole reply.
                    JSONArray jsonArr = new JSONArray("[" + res + "]");
                    Log.i("GINGU", "RESULT GINGU 1");
                    Double distance = 0.0;
                    if (jsonArr.length()>0) {
                        JSONArray routes = jsonArr.getJSONObject(0).getJSONArray("routes");
                        Log.i("GINGU", "RESULT GINGU 2");
                        if (routes.length() > 0) {
                            JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
                            Log.i("GINGU", "RESULT GINGU 3");
                            if (legs.length() > 0) {
                                Log.i("GINGU", "RESULT GINGU 4");
                                // The first leg of the first route gives distance.value, which the
                                // Directions API reports in metres; for example, 2500.0 for a 2.5
                                // km drive.
                                distance = legs.getJSONObject(0).getJSONObject("distance").getDouble("value");
                                Log.i("GINGU", "RESULT GINGU 5:" + distance);
                            }
                        }
                        // With no routes or no legs the distance stays 0.0.
                        checkGeofence(posIniziale, distance);
                    } else {
                        checkGeofence(posIniziale, 0.0);
                    }


                } catch (Exception JSONe) {
                    Log.i("ERRORE JsonARRAY", JSONe.getMessage());
                    checkGeofence(posIniziale, 0.0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR:"+res);
                checkGeofence(posIniziale, 0.0);
            }
        });
    }

    /**
     * Posts the coordinates, plus the road distance when there is one, to the server's
     * checkGeofence action. The first element of the reply becomes the order's zona (id, name,
     * extra charge and optional minimum amount), and an empty array sets zona to null.
     * calculatingGeofence is cleared on success and on failure alike. An HTTP failure leaves the
     * previous zona in place.
     */
    private void checkGeofence(LatLng posIniziale, Double distanza) {
        Boolean hasConn = Utility.hasConnectivity(Utility.mem().ma, true);
        if (hasConn == false) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("Lat", "" + posIniziale.latitude);
        params.add("Lon", "" + posIniziale.longitude);
        // The distance is sent in kilometres: 2500.0 metres goes out as "2.5", while 0.0 is sent
        // as an empty string.
        if (distanza==0.0) {
            params.add("distanza", "");
        } else params.add("distanza", "" + distanza/1000);

        Log.i("GINGU", "CHIAMO LA GET");
        Log.i("GINGU", "" + distanza/1000);
        client.post(Utility.mem().urlService + "?action=checkGeofence&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU", "RESULT:" + res + Utility.mem().urlService);
                try {
                    JSONArray jsonArr = new JSONArray(res);

                    if (jsonArr.length() > 0) {
                        Zona zona = new Zona();
                        zona.id = jsonArr.getJSONObject(0).getString("IDZona");
                        zona.nome = jsonArr.getJSONObject(0).getString("NomeZona");
                        // Extra must parse as a number; otherwise the catch below sets zona to
                        // null, as if no zone had matched.
                        zona.extra = Double.parseDouble(jsonArr.getJSONObject(0).getString("Extra"));
                        // An empty ImportoMinZona leaves the Zona field at its default value;
                        // doOrdine compares this field with the subtotal for delivery orders.
                        if (!jsonArr.getJSONObject(0).getString("ImportoMinZona").equals("")) {
                            zona.ImportoMinZona = Double.parseDouble(jsonArr.getJSONObject(0).getString("ImportoMinZona"));
                        }

                        Utility.mem().ordine.zona = zona;
                    } else Utility.mem().ordine.zona = null;
                    if (Utility.mem().ordine.zona != null) {
                        Log.i("GINGU", "ZONA:" + Utility.mem().ordine.zona.id);
                    }

                    // The refresh runs only after the zone is stored, so the city button can show
                    // the zone's extra charge. A parse failure skips the refresh.
                    refreshTotalPrice();
                } catch (Exception JSONe) {
                    Log.i("ERRORE JsonARRAY", JSONe.getMessage());
                    Utility.mem().ordine.zona = null;
                }
                calculatingGeofence = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                calculatingGeofence = false;
            }
        });
    }


    /**
     * Wraps the base context so that the font set up through ViewPump in onCreate is applied to
     * inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Runs on every return to the screen, including from the address search, the city list, the
     * invoice screen and external payment pages. It reloads the address, delivery point, delivery
     * time, total and invoice button, then repeats the geofence check with the current address.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;


        // With GEOFENCE, the address stored in myAddress replaces the field when it is not blank,
        // and the first delivery point becomes the order's point. With an empty point list, the
        // previous point is kept.
        if (CityGram.getModulo("GEOFENCE") == true) {
            EditText edtIndirizzo = (EditText) findViewById(R.id.edtAddress);
            Log.i("GINGU", Utility.mem().myAddress);
            if (!Utility.mem().myAddress.trim().equals("")) {
                edtIndirizzo.setText(Utility.mem().myAddress);
            }

            //se è impostato il geofence aggiorna in automatico la città
            Log.i("GINGU", "PUNTICONSEGNA:" + Utility.mem().punticonsegna.size());
            if (Utility.mem().punticonsegna.size() > 0) {
                Utility.mem().ordine.puntoConsegna = Utility.mem().punticonsegna.get(0);
                Utility.mem().crtPuntoConsegna = Utility.mem().punticonsegna.get(0);
            }
        }

        costruisciOrario();
        refreshTotalPrice();

        ((TextView) findViewById(R.id.txtAttesa)).setText(Utility.mem().testoAttesa);


        // The flag is cleared before riparti is called, so a later resume does not run it a second
        // time.
        if (isRiparti == true) {
            isRiparti = false;

            riparti();
        }

        // When richiediFattura is "1", the invoice button shows the requested state in the theme
        // colours; otherwise it is grey with the request text. The null check covers layouts that
        // lack the button.
        Button fattura = (Button) findViewById(R.id.bttRichiediFattura);
        if (fattura != null) {
            if (Utility.mem().richiediFattura.equals("1")) {
                fattura.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                fattura.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
                fattura.setText(Utility.mem().getLbl("FATTURARICHIESTA"));
            } else {
                fattura.setTextColor(Color.parseColor("#111111"));
                fattura.getBackground().setColorFilter(Color.parseColor("#e3e3e3"), PorterDuff.Mode.MULTIPLY);
                fattura.setText(Utility.mem().getLbl("RICHIEDIFATTURA"));
            }

            fattura.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), FatturaActivity.class);
                    startActivity(i);
                }
            });
        }
        startCheckGeofence();

        // With no order type, the city button and the payment views are hidden again, after the
        // refreshes above may have made them visible.
        if (Utility.mem().currentOrderType.equals("")) {
            findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtPag).setVisibility(View.INVISIBLE);
            findViewById(R.id.listTipoPagamento).setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Updates the city button label. When a delivery point is chosen, it is copied into the order,
     * and its name is shown with a surcharge in brackets. The surcharge is the zone's extra if a
     * zone was found, otherwise the point's own price, and it is shown only when above zero.
     * Example: point "Centro" with price 1.5 and no zone gives "Centro (+" followed by the
     * formatted 1.5 and ")".
     */
    public void refreshCitta() {
        Log.i("GINGU", "REF 1");
        if ((Utility.mem().punticonsegna != null && Utility.mem().punticonsegna.size() > 1) || CityGram.getModulo("GEOFENCE") == true) {
            if (CityGram.getModulo("GEOFENCERANGE")==false) {
                if (Utility.mem().currentOrderType.equals("")) {
                    findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txtPag).setVisibility(View.INVISIBLE);
                    findViewById(R.id.listTipoPagamento).setVisibility(View.INVISIBLE);

                }
                Log.i("GINGU", "REF 2");
                Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
                Log.i("GINGU", "REF 2.4");
                // A point whose id is empty counts as not chosen, so the label falls back to
                // SELEZIONACITTA.
                if (Utility.mem().crtPuntoConsegna != null && !Utility.mem().crtPuntoConsegna.id.equals("")) {
                    Log.i("GINGU", "REF 2.5");
                    Utility.mem().ordine.puntoConsegna = Utility.mem().crtPuntoConsegna;
                    String testo = Utility.mem().ordine.puntoConsegna.nome;
                    if (Utility.mem().ordine.zona == null) {
                        if (Utility.mem().ordine.puntoConsegna.prezzo > 0) {
                            testo += " (+" + Utility.getPriceFormat(Utility.mem().ordine.puntoConsegna.prezzo) + ")";
                        }
                    } else {
                        if (Utility.mem().ordine.zona.extra > 0) {
                            testo += " (+" + Utility.getPriceFormat(Utility.mem().ordine.zona.extra) + ")";
                        }
                    }

                    bttSelCitta.setText(testo);
                } else {
                    Log.i("GINGU", "REF 3");
                    bttSelCitta.setText(Utility.mem().getLbl("SELEZIONACITTA"));
                }
            } else {
                Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
                bttSelCitta.setVisibility(View.INVISIBLE);
            }
        } else {
            Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
            bttSelCitta.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Recomputes and shows the total. refreshCitta runs first and may set the order's delivery
     * point before the price is computed. A zero total hides the payment views; a nonzero total
     * shows them, except on AXON. A trailing "*" marks an order that contains items to be weighed.
     */
    public void refreshTotalPrice() {
        refreshCitta();
        TextView txt = (TextView) findViewById(R.id.txtPriceTotal);
        Double totale = Utility.mem().ordine.calcolaPrice(true, false);

        // Under CASHBACK, the total is recomputed with the second flag set when the logged user's
        // credit reaches mincashbackCredito and calcolaPrice(false, false) reaches
        // carrelloMinCashback.
        if (CityGram.getModulo("CASHBACK") && Utility.mem().getUserLogged(Utility.mem().ma).credito >=  Utility.mem().mincashbackCredito && Utility.mem().ordine.calcolaPrice(false, false)>=Utility.mem().carrelloMinCashback) {
            totale = Utility.mem().ordine.calcolaPrice(true, true);
        }


        txt.setText(Utility.getPriceFormat(totale));
        if (Utility.mem().ordine.getRichiedePesata().equals("1")) {
            txt.setText(txt.getText() + "*");
        }

        // A total of exactly 0 needs no payment choice; doOrdine then supplies a placeholder
        // payment type itself.
        if (totale == 0) {
            findViewById(R.id.listTipoPagamento).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtPag).setVisibility(View.INVISIBLE);
        } else {
            if (getResources().getString(R.string.kioskType)==null || !getResources().getString(R.string.kioskType).equals("AXON")) {
                findViewById(R.id.listTipoPagamento).setVisibility(View.VISIBLE);
                findViewById(R.id.txtPag).setVisibility(View.VISIBLE);
            }
        }

        mostraOMeno();
    }

    /**
     * Shows the address label, the address field and the city button for delivery orders, or when
     * there is neither an order type nor a payment type; otherwise it hides all three. Java groups
     * && before ||, so a DELIVERY order shows them whatever the payment type.
     */
    private void mostraOMeno() {
        if (Utility.mem().ordine.payType==null && Utility.mem().currentOrderType.equals("") || Utility.mem().currentOrderType.equals("DELIVERY")) {
            ((TextView)findViewById(R.id.txtConsegnaA)).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.edtAddress)).setVisibility(View.VISIBLE);
            Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);

            // With several delivery points, the button is hidden only under GEOFENCERANGE. With
            // one point or none, it is made visible under GEOFENCE and otherwise left as it is.
            if ((Utility.mem().punticonsegna != null && Utility.mem().punticonsegna.size() > 1)) {
                if (CityGram.getModulo("GEOFENCERANGE")) {
                    bttSelCitta.setVisibility(View.INVISIBLE);
                } else {
                    bttSelCitta.setVisibility(View.VISIBLE);
                }
            } else {
                if (CityGram.getModulo("GEOFENCE")) {
                    bttSelCitta.setVisibility(View.VISIBLE);
                }
            }
        } else {
            ((TextView)findViewById(R.id.txtConsegnaA)).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.edtAddress)).setVisibility(View.INVISIBLE);
            Button bttSelCitta = (Button) findViewById(R.id.bttSelCitta);
            bttSelCitta.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the chosen delivery time slot, or the as-soon-as-possible label when the order has no
     * time set.
     */
    private void costruisciOrario() {
        TextView txtConsegna = (TextView) findViewById(R.id.txtConsegna);
        if (Utility.mem().ordine.orario!=null) {
            txtConsegna.setText("Consegna " + Utility.mem().ordine.orario.value);
        } else {
            txtConsegna.setText(Utility.mem().getLbl("CONSEGNAAPPENAPOSSIBILE"));
        }
    }

    /**
     * Loads the payment types for the current location, sending the app's version code with the
     * request.
     */
    private void loadData() {
        Boolean hasConn = Utility.hasConnectivity(Utility.mem().ma, true);
        if (hasConn == false) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("version", String.valueOf(BuildConfig.VERSION_CODE));
        client.post(Utility.mem().urlService + "?action=getAllTipiPagamento&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU", "RESULT:" + res + Utility.mem().urlService);
                // The list is filled first, then the city button is updated. An HTTP failure is
                // only logged, which leaves the payment list empty.
                fillPagamenti(res);
                refreshCitta();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
            }
        });
    }

    /**
     * Sends the stored user's token to the server's joinUserLocation action for the current
     * location, and only logs the reply. It is skipped when there is no user or the token is
     * empty.
     */
    private void joinUserToLocal() {
        if (Utility.mem().u != null && !Utility.mem().u.token.equals("")) {
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.add("token", Utility.mem().u.token);
            client.post(Utility.mem().urlService + "?action=joinUserLocation&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    Log.i("GINGU", "RESULT:" + res + Utility.mem().urlService);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Log.i("GINGU", "ERROR");
                }
            });
        }
    }

    /**
     * Handles the new order id. It hides the sending dialog, links the user to the location and
     * chooses a path from the payment type's name: a name containing PAYPAL or STRIPE, with a
     * positive total, leads to online payment, and anything else shows the confirmation. It
     * expects dialog and the order's payType to be set, and doOrdine sets both before sending.
     */
    public void ordineFatto(final String IDOrdine) {
        dialog.hide();
        Custom cst = new Custom();

        joinUserToLocal();

        // The name check is case-insensitive, so "Paypal" and "PAYPAL Express" both match. A total
        // of zero falls through to the plain confirmation even for these types.
        if (Utility.mem().ordine.payType.nome.toUpperCase().contains("PAYPAL") && Utility.mem().ordine.calcolaPrice(true, true) > 0) {
            new MaterialStyledDialog.Builder(this)
                    .setDescription(cst.getCustomFont(Utility.mem().getLbl("Verrai ora reindirizzato su PayPal per effettuare il pagamento..."), false))
                    .setTitle(cst.getCustomFont(Utility.mem().getLbl("PAYPALITEM"), true))
                    .setStyle(Style.HEADER_WITH_ICON)
                    .setIcon(R.drawable.done)
                    .setHeaderColor(R.color.paypal)
                    .withDarkerOverlay(true)
                    .setCancelable(false)
                    .setPositiveText(cst.getCustomFont("Paga ora con PayPal", true))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // isRiparti is set before leaving for the browser, so onResume
                            // restarts the flow on return. The order is reset at once because its
                            // id is already in the link.
                            isRiparti = true;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/formPayPal.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + IDOrdine));
                            startActivity(browserIntent);

                            Utility.mem().ordine = new Ordine();


                        }
                    })
                    .show();

        } else if (Utility.mem().ordine.payType.nome.toUpperCase().contains("STRIPE") && Utility.mem().ordine.calcolaPrice(true, true) > 0) {
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.add("version", String.valueOf(BuildConfig.VERSION_CODE));
            // ts carries a random number from 0 to 8999999 with each request.
            params.add("ts", "" + (new Random()).nextInt(9000000));
            params.add("action", "getCardInfo");
            params.add("IDPerson", Utility.mem().getUserLogged(this).id);

            // getCardInfo lists the logged user's saved cards, and each element is parsed into a
            // Carta. Elements that fail to parse are skipped, so a reply with some bad entries
            // still shows the good ones.
            client.post(Utility.mem().baseURL + "admin/stripesyf/public/testStripe.php?&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.i("GINGU", response);
                    try {
                        JSONArray jsonArr = new JSONArray(response);
                        List<Carta> lista = new ArrayList<>();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            try {
                                Carta carta = new Carta();
                                carta.loadData(jsonArr, i);
                                lista.add(carta);
                            } catch (Exception ex) {
                                Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
                            }
                        }
                        // The Stripe dialog is shown whether or not cards were found; a parse
                        // failure passes an empty list, which leaves only the web-page button.
                        mostraVaiAlPagamentoStripe(IDOrdine, lista);
                    } catch (Exception JSONe) {
                        Log.i("ERRORE JsonARRAY", JSONe.getMessage());
                        mostraVaiAlPagamentoStripe(IDOrdine, new ArrayList<Carta>());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Log.i("GINGU", "ERROR");
                    // without the saved cards, the Stripe web page is still offered
                    mostraVaiAlPagamentoStripe(IDOrdine, new ArrayList<Carta>());
                }
            });
        } else {
            // Label keys for the confirmation dialog; AXON uses the kiosk versions.
            String MsgResult = "DESCRORDINEOK";
            String TitleResult = "TITLEORDINEOK";
            if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                MsgResult = "DESCRORDINEKIOSKOK";
                TitleResult = "TITLEORDINEKIOSKOK";
            }
            new MaterialStyledDialog.Builder(this)
                    .setDescription(cst.getCustomFont(Utility.mem().getLbl(MsgResult), false))
                    .setTitle(cst.getCustomFont(Utility.mem().getLbl(TitleResult), true))
                    .setStyle(Style.HEADER_WITH_ICON)
                    .setIcon(R.drawable.done)
                    .setHeaderColor(R.color.pricecolor)
                    .withDarkerOverlay(true)
                    .setCancelable(false)
                    .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("OK"), true))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The order is replaced only when OK is tapped, and riparti then
                            // closes the screen or restarts the app.
                            Utility.mem().ordine = new Ordine();

                            riparti();
                        }
                    })
                    .show();
        }


        // On AXON with PRINTERKIOSK, printing starts right after whichever dialog was opened
        // above, for every payment path.
        if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
            if (CityGram.getModulo("PRINTERKIOSK")) {
                stampaKiosk(IDOrdine);
            }
        }


    }

    /**
     * Charges a saved Stripe card through the server. If the reply is not OK, cannot be parsed, or
     * does not come, the user is sent to the Stripe web page for the same order instead.
     */
    private void pagaInAutomatico(String idExt, final String IDOrdine) {
        Log.i("GINGU","PAGA AUTO 1"+": idExt -->"+idExt + "  ----- idOrdine:"+IDOrdine);
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("version", String.valueOf(BuildConfig.VERSION_CODE));
        params.add("ts", "" + (new Random()).nextInt(9000000));
        params.add("action", "doPayment");
        params.add("IDPersonExt", idExt);
        params.add("token", Utility.mem().getUserLogged(this).token);
        params.add("IDOrdine", IDOrdine);
        Log.i("GINGU","PAGA AUTO 2");

        // doPayment charges the chosen card (IDPersonExt) for IDOrdine, sending the user's token
        // with the request.
        client.post(Utility.mem().baseURL + "admin/stripesyf/public/testStripe.php?&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("GINGU","PAGA AUTO 3"+":" + response);
                try {
                    JSONArray jsonArr = new JSONArray(response);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        try {
                            // The res field of the first element decides the outcome. "OK" resets
                            // the order and shows the confirmation. Any other value, or a missing
                            // field, opens the Stripe page for the same order id instead.
                            if (jsonArr.getJSONObject(0).getString("res").equals("OK")) {
                                // Setting isRiparti means that leaving and resuming the screen
                                // runs riparti even if OK is never tapped.
                                isRiparti = true;

                                Utility.mem().ordine = new Ordine();

                                Custom cst = new Custom();
                                String MsgResult = "DESCRORDINEOK";
                                String TitleResult = "TITLEORDINEOK";

                                // The progress dialog re-shown by mostraVaiAlPagamentoStripe is
                                // hidden here, once a successful charge is confirmed.
                                dialog.hide();
                                if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                                    MsgResult = "DESCRORDINEKIOSKOK";
                                    TitleResult = "TITLEORDINEKIOSKOK";
                                }

                                new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                                        .setDescription(cst.getCustomFont(Utility.mem().getLbl(MsgResult), false))
                                        .setTitle(cst.getCustomFont(Utility.mem().getLbl(TitleResult), true))
                                        .setStyle(Style.HEADER_WITH_ICON)
                                        .setIcon(R.drawable.done)
                                        .setHeaderColor(R.color.pricecolor)
                                        .withDarkerOverlay(true)
                                        .setCancelable(false)
                                        .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("OK"), true))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                Utility.mem().ordine = new Ordine();

                                                riparti();
                                            }
                                        })
                                        .show();

                            } else {
                                apriPaginaStripe(IDOrdine);
                            }
                        } catch (Exception ex) {
                            Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
                            apriPaginaStripe(IDOrdine);
                        }
                    }
                } catch (Exception JSONe) {
                    Log.i("GINGU","PAGA AUTO EERROR 1");
                    Log.i("ERRORE JsonARRAY", JSONe.getMessage());
                    apriPaginaStripe(IDOrdine);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                Log.i("GINGU", "ERROR");
                Log.i("GINGU","PAGA AUTO EERROR 2: "+response + " ERRORE:"+statusCode);
                dialog.hide();
                apriPaginaStripe(IDOrdine);
            }
        });
    }

    /**
     * Opens the Stripe web page for the order and starts a new one; coming back to this screen
     * then restarts the flow (isRiparti).
     */
    private void apriPaginaStripe(String IDOrdine) {
        isRiparti = true;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/stripesyf/public/index.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + IDOrdine));
        startActivity(browserIntent);

        Utility.mem().ordine = new Ordine();
    }

    /**
     * Builds the Stripe choice dialog: one button per saved card, showing its brand and last four
     * digits, then one button for the web page. The web-page button is labelled PAYWITHSTRIPE with
     * no cards and PAYWITHSTRIPEALTRA otherwise. The dialog cannot be cancelled, so the user
     * leaves it only through one of these buttons.
     */
    private void mostraVaiAlPagamentoStripe(final String IDOrdine, List<Carta> carte) {
        Custom cst = new Custom();
        Log.i("GINGU", "MOSTRA PAG 1");
        LinearLayout ly = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(24, 0, 24, 0);
        ly.setLayoutParams(param);
        ly.setOrientation(LinearLayout.VERTICAL);

        Log.i("GINGU", "MOSTRA PAG 2");

        // The dialog is built but not yet shown, so buttons can be added to its custom layout
        // before dialogo.show() below.
        final Dialog dialogo = new MaterialStyledDialog.Builder(this)
                .setDescription(Utility.mem().getLbl("DESCRIPTIONREDIRECTSTRIPE"))
                .setTitle(Utility.mem().getLbl("STRIPEITEM"))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.done)
                .setHeaderColor(R.color.paypal)
                .withDarkerOverlay(true)
                .setCancelable(false)
                .setCustomView(ly, 0, 0, 0, 0)
                .build();

        for (int i = 0; i < carte.size(); i++) {

            final Button btnApple = new Button(this);
            btnApple.setText(cst.getCustomFont(Utility.mem().getLbl("Paga con carta") + " " + carte.get(i).brand + " **** " + carte.get(i).last4, true));
            btnApple.setAllCaps(false);
            btnApple.setTextSize(14);
            btnApple.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            btnApple.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            cst.setFontButton(btnApple, true, 18, true);
            ly.addView(btnApple);

            // The card is copied into a final local, so each listener keeps its own card rather
            // than the loop index.
            final Carta objCarta = carte.get(i);

            btnApple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice dialog closes and the sending progress dialog reappears while
                    // pagaInAutomatico waits for the charge.
                    dialogo.dismiss();

                    dialog.show();

                    pagaInAutomatico(objCarta.id, IDOrdine);
                }
            });
        }

        Log.i("GINGU", "MOSTRA PAG 3");
        final Button btnApple = new Button(this);
        if (carte.size() == 0) {
            btnApple.setText(cst.getCustomFont(Utility.mem().getLbl("PAYWITHSTRIPE"), true));
        } else {
            btnApple.setText(cst.getCustomFont(Utility.mem().getLbl("PAYWITHSTRIPEALTRA"), true));
        }

        btnApple.setAllCaps(false);
        btnApple.setTextSize(14);

        btnApple.setTextColor(Color.parseColor("#FFFFFF"));
        btnApple.getBackground().setColorFilter(Color.parseColor("#1565C0"), PorterDuff.Mode.MULTIPLY);
        cst.setFontButton(btnApple, true, 18, true);
        ly.addView(btnApple);

        dialogo.show();


        btnApple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRiparti = true;

                // With SAVECARDSTRIPE the indexCustomer page opens instead of the plain index
                // page; both receive the location and the order id.
                if (CityGram.getModulo("SAVECARDSTRIPE")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/stripesyf/public/indexCustomer.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + IDOrdine));
                    startActivity(browserIntent);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL + "admin/stripesyf/public/index.php?IDLocation=" + Utility.mem().location + "&IDOrdine=" + IDOrdine));
                    startActivity(browserIntent);
                }

                Utility.mem().ordine = new Ordine();
            }
        });
    }

    /**
     * Leaves the cart flow. On AXON the whole app restarts through triggerRebirth; elsewhere the
     * shared riavvolgi flag is set before the activity finishes.
     */
    private void riparti() {
        if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
            triggerRebirth(Utility.mem().ma);
        } else {
            Utility.mem().riavvolgi = true;
            finish();
        }
    }

    /**
     * Starts MainActivity as a new task, finishes the given context if it is an Activity, then
     * ends the process with exit(0). The restarted app therefore begins with fresh static state.
     */
    public static void triggerRebirth(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    /**
     * Parses the payment types and keeps those the current order may use. A type with Contanti "2"
     * is disabled when the user's credit is zero or less, and disabled types are dropped.
     * Convention menus keep only Contanti "0". Otherwise, Delivery "1" goes to delivery orders and
     * Delivery "0" to takeaway or contactless. Any type goes to orders with no type outside
     * contactless, and Delivery "2" to business orders. Outside conventions, orders with weighed
     * items drop Contanti "0". A type that fails to parse is skipped.
     */
    private void fillPagamenti(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    TipoPagamento pagamento = new TipoPagamento();
                    pagamento.loadData(jsonArray, i);

                    // On AXON, a type with Contanti "1" and Delivery "0" becomes the order's
                    // payment type; if several qualify, the last one read wins.
                    if (pagamento.Contanti.equals("1") && pagamento.Delivery.equals("0")) {
                        if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                            Utility.mem().ordine.payType = pagamento;
                        }
                    }

                    // Utility.mem().u is read here, so it must be set before the reply arrives;
                    // onCreate sets it for kiosks.
                    if (pagamento.Contanti.equals("2") && Utility.mem().u.credito <= 0) {
                        pagamento.abilitato = "0";
                    }

                    Log.i("GINGU TP","RIS:"+Utility.mem().currentOrderType);
                    Log.i("GINGU TP","RIS:"+Utility.mem().currentTipoMenu);
                    Log.i("GINGU TP","RIS:"+pagamento.Delivery);
                    if (pagamento.abilitato.equals("1")) {

                        if (Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) {
                            if (pagamento.Contanti.equals("0")) {
                                tipiPagamento.add(pagamento);
                            }
                        } else {
                            //se il tipo di pagamento è ok
                            if (Utility.mem().currentOrderType.equals("DELIVERY") && pagamento.Delivery.equals("1")) {
                                //se è Delivery e ho il pagamento abilitato alle consegne
                                if (!(Utility.mem().ordine.getRichiedePesata().equals("1") && pagamento.Contanti.equals("0"))) {
                                    tipiPagamento.add(pagamento);
                                }
                            } else {
                                if ((Utility.mem().currentOrderType.equals("TAKEAWAY") || Utility.mem().currentTipoMenu.equals("CONTACTLESS")) && pagamento.Delivery.equals("0")) {
                                    //se è TakeAway e  il pagamento ora è richiedibile anche su take away
                                    if (!(Utility.mem().ordine.getRichiedePesata().equals("1") && pagamento.Contanti.equals("0"))) {
                                        // With the DRIVETAKEAWAY menu, only the first type kept is
                                        // renamed with the DRIVETAKEAWAYPAYMENT label.
                                        if (tipiPagamento.size() == 0 && Utility.mem().currentOtherTypeMenu.equals("DRIVETAKEAWAY")) {
                                            pagamento.nome = Utility.mem().getLbl("DRIVETAKEAWAYPAYMENT");
                                        }
                                        tipiPagamento.add(pagamento);
                                    }

                                    // A contactless order with no order type takes this type as
                                    // its payment, even if the weighed-items rule kept it out of
                                    // the list; the last matching type wins.
                                    if (Utility.mem().currentOrderType.equals("") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) {
                                        Utility.mem().ordine.payType = pagamento;
                                    }
                                } else if (Utility.mem().currentOrderType.equals("") && !Utility.mem().currentTipoMenu.equals("CONTACTLESS")) {
                                    //se il pagamento non è onlyTA ---> lo prendiamo sempre
                                    if (!(Utility.mem().ordine.getRichiedePesata().equals("1") && pagamento.Contanti.equals("0"))) {
                                        tipiPagamento.add(pagamento);
                                    }
                                } else if (Utility.mem().currentOrderType.equals("BUSINESS")) {
                                    if (pagamento.Delivery.equals("2")) {
                                        if (!(Utility.mem().ordine.getRichiedePesata().equals("1") && pagamento.Contanti.equals("0"))) {
                                            tipiPagamento.add(pagamento);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
                }
            }

            Log.i("GINUG", "QUI ARRIVOOO");
            ListView lst = (ListView) findViewById(R.id.listTipoPagamento);
            // The adapter receives the same list object, so clicked positions map directly to
            // tipiPagamento entries.
            lst.setAdapter(new TipoPagamentoAdapter(this, tipiPagamento, 100, R.layout.tipopagamento_list_layout));
            lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.i("GINGU", "CLICCATOOO");
                    // The clicked type becomes the order's payment type, then the total is refreshed.
                    TipoPagamento tipoPagamento = tipiPagamento.get(i);
                    Utility.mem().ordine.payType = tipoPagamento;
                    refreshTotalPrice();
                }
            });
        } catch (Exception JSONe) {
            Log.i("ERRORE JsonARRAY", JSONe.getMessage());
        }
        // Runs even after a parse failure, so the address views still match the payment state.
        mostraOMeno();
    }

    /**
     * Fills the labels and the address, wires the send button and the address field's focus and
     * click handlers, hides the notes under NESSUNANOTA, then applies colours and fonts through
     * customizzami.
     */
    private void initView() {
        ((TextView) findViewById(R.id.txtConsegnaA)).setText(Utility.mem().getLbl("CONSEGNAA"));
        EditText edtAddress = (EditText) findViewById(R.id.edtAddress);
        // With LIDO and a contactless menu, the address field shows extraData2 and is locked.
        // Otherwise it starts with the logged user's address, so a logged user must exist at this
        // point.
        if (CityGram.getModulo("LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) {
            edtAddress.setText(Utility.mem().extraData2);
            edtAddress.setEnabled(false);
        } else edtAddress.setText(Utility.mem().getUserLogged(this).address);
        ((TextView) findViewById(R.id.txtPag)).setText(Utility.mem().getLbl("PAGAMENTO"));
        Button bttEnd = (Button) findViewById(R.id.bttFinisciTutto);
        bttEnd.setText(Utility.mem().getLbl("PROCEDI"));
        bttEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOrdine();
            }
        });
        edtAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus reruns the geofence check with the edited address. Gaining focus
                // marks the check as pending, so the order cannot be sent with a half-typed
                // address.
                if (!hasFocus) {
                    startCheckGeofence();
                } else {
                    //resetto il calcolo
                    if (CityGram.getModulo("GEOFENCE") == true || CityGram.getModulo("GEOFENCERANGE")) {
                        calculatingGeofence = true;
                    }
                }
            }
        });

        // Under GEOFENCE the field is not focusable; a tap opens the address search, and onResume
        // writes its result back.
        if (CityGram.getModulo("GEOFENCE")) {
            edtAddress.setFocusable(false);
            edtAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cambiaIndirizzo();
                }
            });
        }

        if (CityGram.getModulo("NESSUNANOTA")) {
            findViewById(R.id.txtNote).setVisibility(View.INVISIBLE);
            findViewById(R.id.edtNote).setVisibility(View.INVISIBLE);

            // The notes get zero height as well as being invisible, so they take no space in the
            // layout.
            ViewGroup.LayoutParams params = findViewById(R.id.txtNote).getLayoutParams();
            params.height = 0;
            findViewById(R.id.txtNote).setLayoutParams(params);


            ViewGroup.LayoutParams params2 = findViewById(R.id.edtNote).getLayoutParams();
            params2.height = 0;
            findViewById(R.id.edtNote).setLayoutParams(params2);
        }

        customizzami();
    }

    /**
     * Opens the address search, unless an agreement address is locked in under CONVENZIONI;
     * riavvolgi is cleared before the search starts.
     */
    private void cambiaIndirizzo() {
        if (CityGram.getModulo("CONVENZIONI")) {
            if (!Utility.mem().ordine.indirizzoConvenzione.equals("")) {
                return;
            }
        }
        Utility.mem().riavvolgi = false;
        startActivity(new Intent(getApplicationContext(), SearchAddressActivity.class));
    }

    /**
     * Validates the order in a fixed sequence and stops at the first failure with a message. The
     * checks are: kiosk name on AXON, pending geofence check, zone and delivery-point minimums,
     * payment type, credit, delivery point, address and served area. It then puts the user and
     * address on the order and sends it, going through the cutlery dialog first when
     * RICHIEDIPOSATE is on.
     */
    private void doOrdine() {
        Log.i("GINGU", "SI 1");

        if (Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
            if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
             if (((EditText) findViewById(R.id.edtNote)).getText().toString().trim().equals("")) {
                 Utility.mem().showError(Utility.mem().getLbl("ERRORNOMENOTEKIOSK"), LastStepCartActivity.this);
                 return;
             }
            }

        }


        // While a check is pending, clearing the address focus fires the focus listener, which
        // starts the check again; the user presses the button again once it ends.
        if (calculatingGeofence) {
            Button bttEnd = (Button) findViewById(R.id.bttFinisciTutto);
            ((EditText) findViewById(R.id.edtAddress)).clearFocus();
            bttEnd.requestFocus();
            return;
        }

        // For delivery orders, a zone or delivery point whose minimum exceeds the subtotal blocks
        // the order. For example, a minimum of 15.00 with a subtotal of 12.00 shows
        // IMPORTOMINIMOZONA with [IMPORTO] replaced by the formatted 15.00.
        Log.i("GINGU", "SI 2");

        //controllo zona
        if (Utility.mem().ordine != null && Utility.mem().ordine.zona != null && Utility.mem().ordine.zona.ImportoMinZona > Utility.mem().ordine.calcolaPrice(false, false) && Utility.mem().currentOrderType.equals("DELIVERY")) {
            Utility.mem().showError(Utility.mem().getLbl("IMPORTOMINIMOZONA").replace("[IMPORTO]", Utility.getPriceFormat(Utility.mem().ordine.zona.ImportoMinZona)), LastStepCartActivity.this);
            return;
        }

        if (Utility.mem().ordine != null && Utility.mem().ordine.puntoConsegna != null && Utility.mem().ordine.puntoConsegna.importoMinimo > Utility.mem().ordine.calcolaPrice(false, false) && Utility.mem().currentOrderType.equals("DELIVERY")) {
            Utility.mem().showError(Utility.mem().getLbl("IMPORTOMINIMOZONA").replace("[IMPORTO]", Utility.getPriceFormat(Utility.mem().ordine.puntoConsegna.importoMinimo)), LastStepCartActivity.this);
            return;
        }

        // A zero total with no chosen type gets a placeholder type, so the order can still be
        // sent. Delivery orders get id "0" with Delivery "1"; all others get id "-1" with Delivery
        // "0". Both have Contanti "1" and no extra charge.
        if (Utility.mem().ordine.payType == null && Utility.mem().ordine.calcolaPrice(true, true) == 0) {
            //se non esiste un tipo pagamento forzo quello a 0
            TipoPagamento pagamento = new TipoPagamento();
            if (Utility.mem().currentOrderType.equals("DELIVERY")) {
                pagamento.id = "0";
                pagamento.Contanti = "1";
                pagamento.Delivery = "1";
                pagamento.extra = 0.0;
                pagamento.nome = "Niente da Pagare - ORDINE DELIVERY";
            } else {
                pagamento.id = "-1";
                pagamento.Contanti = "1";
                pagamento.Delivery = "0";
                pagamento.extra = 0.0;
                pagamento.nome = "Niente da Pagare - ORDINE TAKE AWAY";
            }

            Utility.mem().ordine.payType = pagamento;
        }

        if (Utility.mem().ordine.payType == null) {
            Utility.mem().showError(Utility.mem().getLbl("ERRORNOPAGAMENTO"), this);
            return;
        }

        // A type with Contanti "2" is refused whenever the total is above zero, and the message
        // shows the user's credit.
        if (Utility.mem().ordine.payType.Contanti.equals("2") && Utility.mem().ordine.calcolaPrice(true, true) > 0) {
            Utility.mem().showError(Utility.mem().getLbl("ERRCREDITONONSUFF").replace("[CREDITO]", Utility.getPriceFormat(Utility.mem().u.credito)), this);
            return;
        }
        Log.i("GINGU", "SI 3");
        // When a delivery point is required and none is set, the city button is clicked on the
        // user's behalf and sending stops. This opens the city list or, under GEOFENCE, the
        // address search.
        if (Utility.mem().punticonsegna != null && (Utility.mem().punticonsegna.size() > 1 || CityGram.getModulo("GEOFENCE") == true) && (Utility.mem().ordine.puntoConsegna == null || Utility.mem().ordine.puntoConsegna.id.equals("")) && Utility.mem().ordine.payType.Delivery.equals("1") && CityGram.getModulo("GEOFENCERANGE")==false) {
            ((Button) findViewById(R.id.bttSelCitta)).performClick();
            return;
        }
        Log.i("GINGU", "SI 4");
        EditText edtAddress = (EditText) findViewById(R.id.edtAddress);
        // An empty address blocks only types with Delivery "1", and never for payment type id "3"
        // or for convention menus.
        if (edtAddress.getText().toString().trim().equals("") && !Utility.mem().ordine.payType.id.equals("3") && !Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) {
            //se indirizzo vuoto
            if (Utility.mem().ordine.payType.Delivery.equals("1")) {
                //e pagamento delivery
                Utility.mem().showError(Utility.mem().getLbl("ERRINDIRIZZODICONSEGNA"), this);
                return;
            }
        }

        Log.i("GINGU", "SI 5");

        // Under GEOFENCE, a delivery type needs a zone from checkGeofence; under GEOFENCERANGE, it
        // needs posizioneGestita from the radius test. Convention menus are exempt from both
        // checks.
        if (CityGram.getModulo("GEOFENCE") == true) {
            if (Utility.mem().ordine.zona == null && Utility.mem().ordine.payType.Delivery.equals("1") && !Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) {
                Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONGESTITA"), this);
                return;
            }
        }

        Log.i("GINGU", "SI 6");

        if (posizioneGestita == false && CityGram.getModulo("GEOFENCERANGE") == true) {
            if (Utility.mem().ordine.payType.Delivery.equals("1") && !Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) {
                Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONGESTITA"), this);
                return;
            }
        }

        // In LIDO contactless mode or kiosk mode, the logged user, or a blank User when there is
        // none, goes on the order. Otherwise the typed address is first written into the logged
        // user.
        if ((CityGram.getModulo("LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) || (Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))) {
            Utility.mem().ordine.utente = Utility.mem().getUserLogged(this);
            if (Utility.mem().ordine.utente == null) {
                Utility.mem().ordine.utente = new User();
            }
        } else {
            //setto il nuovo indirizzo
            Utility.mem().getUserLogged(this).address = edtAddress.getText().toString();

            Utility.mem().ordine.utente = Utility.mem().getUserLogged(this);
        }



        EditText edtNote = (EditText) findViewById(R.id.edtNote);

        // Kiosk orders store "Kiosk" and the address field text in the shared extra data fields.
        if (Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
            Utility.mem().extraData1 = "Kiosk";
            Utility.mem().extraData2 = ""+edtAddress.getText();

            Utility.mem().extraData3 = ""+edtAddress.getText();
        }


        if (CityGram.getModulo("RICHIEDIPOSATE")) {
            showRichiediPosate();
        } else {
            Custom cst = new Custom();
            // The progress dialog is created before inviaOra so that ordineFatto can hide it.
            dialog = ProgressDialog.show(LastStepCartActivity.this, "", cst.getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."), false), true);
            Utility.mem().ordine.inviaOra(this, edtNote.getText().toString());
        }
    }

    /**
     * Asks whether cutlery is wanted. The positive button (NOPOSATE) sends the order with the
     * plain notes. The negative button (SIPOSATE) requires a valid count and appends it to the
     * notes. An invalid count opens a new dialog with an empty field.
     */
    private void showRichiediPosate() {
        final Custom cst = new Custom();

        LinearLayout ly = new LinearLayout(LastStepCartActivity.this);
        ly.setOrientation(LinearLayout.VERTICAL);


        final TextView lblMsg = new TextView(this);
        lblMsg.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
        final EditText txt = new EditText(this);
        txt.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each change of the text checks the count, which must be between 1 and the number of
        // food items. Text that is not a number leaves okPosate false.
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("GINGU", s.toString());

                okPosate = false;
                try {
                    Integer quantiPosate = Integer.parseInt(s.toString());
                    // Example with 3 food items: "2" is accepted, while "0" or "4" shows
                    // POSATENONVALIDE naming 3. Text that is not a number leaves quantePosate as
                    // it was.
                    if (quantiPosate > 0 && quantiPosate <= Utility.mem().ordine.getNumFoodPietanze()) {
                        quantePosate = quantiPosate.toString();
                        lblMsg.setText(Utility.mem().getLbl(""));
                        okPosate = true;
                    } else {
                        lblMsg.setText(cst.getCustomFont(Utility.mem().getLbl("POSATENONVALIDE").replace("[QUANTE]", "" + Utility.mem().ordine.getNumFoodPietanze()), false));
                        quantePosate = "";
                        okPosate = false;
                    }
                } catch (Exception ex) {
                    Log.i("GINGU", ex.getMessage());
                }
            }
        });
        txt.setHint(Utility.mem().getLbl("SCRIVINUMPOSATE") + "...");

        ly.addView(lblMsg);
        ly.addView(txt);

        new MaterialStyledDialog.Builder(LastStepCartActivity.this)
                .setDescription(cst.getCustomFont(Utility.mem().getLbl("BODYRICHIEDIPOSATE"), false))
                .setTitle(cst.getCustomFont(Utility.mem().getLbl("TITLERICHIEDIPOSATE"), true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(Color.parseColor(Utility.mem().ColorTabBar))
                .withDarkerOverlay(true)
                .setCancelable(false)
                .setCustomView(ly, 20, 10, 20, 10)
                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("NOPOSATE"), true))
                .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("SIPOSATE"), true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        Log.i("GINGU", "POSATE:" + okPosate);
                        if (okPosate==false) {
                            lblMsg.setText(cst.getCustomFont(Utility.mem().getLbl("CORREGGIPOSATE"), false));
                            showRichiediPosate();
                        } else {

                            lblMsg.setText("");

                            Custom cst = new Custom();
                            LastStepCartActivity.this.dialog = ProgressDialog.show(LastStepCartActivity.this, "", cst.getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."), false), true);

                            String note = ((EditText) findViewById(R.id.edtNote)).getText().toString();
                            // With a count of 2, the notes "Ring twice" become "Ring twice - "
                            // followed by the RICHIESTAPOSATE label and ": 2".
                            if (!quantePosate.equals("")) {
                                note += " - "+ Utility.mem().getLbl("RICHIESTAPOSATE")+": "+quantePosate;
                            }
                            Log.i("GINGU","NOTE POSATE:"+note);
                            Utility.mem().ordine.inviaOra(LastStepCartActivity.this, note);
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        lblMsg.setText("");

                        Custom cst = new Custom();
                        LastStepCartActivity.this.dialog = ProgressDialog.show(LastStepCartActivity.this, "", cst.getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."), false), true);
                        EditText edtNote = (EditText) findViewById(R.id.edtNote);
                        Log.i("GINGU","VADO ORDINE");
                        Utility.mem().ordine.inviaOra(LastStepCartActivity.this, edtNote.getText().toString());
                    }
                })
                .show();
    }

    /**
     * Applies the theme colours from Utility.mem() to the status bar, action bar, buttons and
     * texts, and sets the labels. With no order type, it hides the city and payment views with
     * GONE. Every colour string must be one that Color.parseColor accepts, or it throws.
     */
    private void customizzami() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        ((Button) findViewById(R.id.bttFinisciTutto)).setTextColor(Color.parseColor(Utility.mem().ColorBg));
        ((Button) findViewById(R.id.bttFinisciTutto)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((TextView) findViewById(R.id.txtConsegnaA)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtConsegna)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtAttesa)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtNote)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtNote)).setText(Utility.mem().getLbl("NOTE"));
        ((TextView) findViewById(R.id.txtNote)).setHint(Utility.mem().getLbl("DETTAGLIONOTE"));
        ((TextView) findViewById(R.id.txtNote)).setHintTextColor(Color.parseColor("#eeeeee"));

        ((TextView) findViewById(R.id.txtPag)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView) findViewById(R.id.txtTotali)).setTextColor(Color.parseColor(Utility.mem().ColorText));

        // With weighed items, the total label gets a small starred note that matches the "*"
        // refreshTotalPrice appends to the amount.
        if (Utility.mem().ordine.getRichiedePesata().equals("1")) {
            ((TextView) findViewById(R.id.txtTotali)).setText(Html.fromHtml(Utility.mem().getLbl("TOTDAPAGARE") + "<br/><small>*" + Utility.mem().getLbl("TOTALERICHIEDEPESATA") + "</small>"));
        } else {
            ((TextView) findViewById(R.id.txtTotali)).setText(Utility.mem().getLbl("TOTDAPAGARE"));
        }

        ((TextView) findViewById(R.id.txtPriceTotal)).setTextColor(Color.parseColor(Utility.mem().ColorPrice));

        if (Utility.mem().currentOrderType.equals("")) {
            Log.i("GINGU", "NASCONDO CITTA");
            findViewById(R.id.bttSelCitta).setVisibility(View.GONE);
            findViewById(R.id.txtConsegnaA).setVisibility(View.GONE);
            findViewById(R.id.txtPag).setVisibility(View.GONE);
            findViewById(R.id.listTipoPagamento).setVisibility(View.GONE);
        }


        Custom cst = new Custom();
        cst.setFontButton((Button) findViewById(R.id.bttFinisciTutto), true, 24, true);
        cst.setFontButton((Button) findViewById(R.id.bttRichiediFattura), true, 24, true);

        cst.setFontText((TextView) findViewById(R.id.txtConsegna), true, 16);
        cst.setFontText((TextView) findViewById(R.id.txtConsegnaA), true, 18);
        cst.setFontText((TextView) findViewById(R.id.txtAttesa), false, 18);
        cst.setFontText((TextView) findViewById(R.id.txtNote), false, 18);
        cst.setFontText((TextView) findViewById(R.id.txtPag), true, 18);
        cst.setFontText((TextView) findViewById(R.id.txtTotali), false, 22);
        cst.setFontText((TextView) findViewById(R.id.txtPriceTotal), false, 22);

        cst.setCustomActionBar(getSupportActionBar());

        if (Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
            if (getResources().getString(R.string.kioskType)!=null && getResources().getString(R.string.kioskType).equals("AXON")) {
                ((TextView) findViewById(R.id.txtNote)).setText(Utility.mem().getLbl("NOTEKIOSK"));
            }
        }

    }

    /**
     * Builds the kiosk receipt as formatted ESC/POS text. It contains a header with the order code
     * and kiosk order type, the date and time, the name from the notes field, one entry per dish
     * with its variations, and the total. On an error it shows an alert and returns the text built
     * so far, which is null if the failure came first.
     */
    public String getDataToPrint(EscPosPrinter printer) {
        String risultato = null;
        try {
          // [C], [L] and [R] are the library's centre, left and right alignment tags; the
          // bracketed upper-case words are placeholders that are replaced below.
          String ORDER_FORMAT = "[C]\n[C]<font size='big'>ORDINE [CODICE]</font>\n[C]<font size='medium'>[TIPOORDINEKIOSK]</font>\n";
          String Dettaglio = "[L]\n"+
                    "[C][DATAORA]\n"+
                    "[C]\n"+
                    "[C]=====================================\n"+
                    "[L]Nome: <u><font color='bg-black' size='big'>[NOTE]</font></u>\n" +
                    "[C]=====================================\n"+
                    "[ORDINE]"+
                    "[C]=====================================\n"+
                    "[R]<font size='big'>TOTALE</font> :[R]<font size='big'>[TOTALEDAPAGARE]</font>\n"+
                    "[L]<font size='big'>Vai in cassa per il pagamento ed attendi il tuo turno</font>\n"+
                    "[L] \n"+
                    "[L]\n";

            risultato = ORDER_FORMAT+Dettaglio;

            // Date and time as day-month-year with seconds, in the Italian locale.
            String format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ITALIAN).format(new Date());
            risultato = risultato.replace("[DATAORA]", format);
            risultato = risultato.replace("[TIPOORDINEKIOSK]", Utility.mem().typeOrdineKiosk);
            risultato = risultato.replace("[CODICE]", currentIdOrdine);
            // Removes characters outside letters, marks, digits, punctuation, separators, format
            // and surrogate code units, and whitespace, so symbols such as "€" or "+" are dropped.
            // For example, "Mario +1" prints as "Mario 1". The spaces on both sides pad the
            // underlined name.
            String notes = " "+((EditText) findViewById(R.id.edtNote)).getText().toString().replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","")+" ";
            risultato = risultato.replace("[NOTE]", notes);

            Double totale = Utility.mem().ordine.calcolaPrice(true,true);
            // The euro sign in the formatted total is replaced by EUR.
            risultato = risultato.replace("[TOTALEDAPAGARE]", Utility.getPriceFormat(totale).replace("€","EUR"));


            String Ordine = "";
            // Each dish becomes "[L]", then its quantity and "x ", then its bold name ending in a
            // newline, followed by its variations aligned right.
            for (int i = 0; i<Utility.mem().ordine.pietanze.size(); i++) {
                String singolo = "[L][QUANT] [NOMEPIETANZA] [VARIAZIONI]";
                singolo = singolo.replace("[QUANT]",Utility.mem().ordine.pietanze.get(i).quantita+"x ");
                singolo = singolo.replace("[NOMEPIETANZA]","<b>" + Utility.mem().ordine.pietanze.get(i).value.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","")+"</b>\n");

                String SingolVariaz = "";
                // The exclusive variation, when present, is printed first as an added item.
                if (Utility.mem().ordine.pietanze.get(i).variazioneEsclusiva!=null) {
                    SingolVariaz += "[R]+ " + Utility.mem().ordine.pietanze.get(i).variazioneEsclusiva.nome+"\n";
                }

                for (int x = 0; x<Utility.mem().ordine.pietanze.get(i).variazioni.size(); x++) {
                    // A base ingredient that is not active prints as removed ("- name"); every
                    // other variation prints as added ("+ name").
                    if (Utility.mem().ordine.pietanze.get(i).variazioni.get(x).diBase==true && Utility.mem().ordine.pietanze.get(i).variazioni.get(x).active==false) {
                        SingolVariaz += "[R]- " + Utility.mem().ordine.pietanze.get(i).variazioni.get(x).nome.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","") + "\n";
                    } else {
                        SingolVariaz += "[R]+ " + Utility.mem().ordine.pietanze.get(i).variazioni.get(x).nome.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]","") + "\n";
                    }
                }

                // Without variations the placeholder becomes a newline, which leaves a blank line
                // after the dish.
                if (SingolVariaz.equals("")) {
                    singolo = singolo.replace("[VARIAZIONI]", "\n");
                } else {
                    singolo = singolo.replace("[VARIAZIONI]", SingolVariaz);
                }

                Ordine += singolo;
            }

            risultato = risultato.replace("[ORDINE]", Ordine);
        }catch (Exception ex){
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(LastStepCartActivity.this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("ERROR 4 :"+ex.getMessage());
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        return risultato;
    }

    /**
     * Starts kiosk printing. It stores the order id for the receipt, registers usbReceiver, then
     * requests permission for each USB printer whose device name matches the configured one.
     * Printing happens in the receiver once the grant arrives. If no device matches, nothing is
     * printed and no message appears.
     */
    private void stampaKiosk(String idOrdine) {

        currentIdOrdine = idOrdine;

        Log.i("GINGU", "STAMPO KIOSK");
        try{
            UsbPrintersConnections printers = new UsbPrintersConnections(LastStepCartActivity.this);
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // The PendingIntent carries ACTION_USB_PERMISSION, the same action usbReceiver's
            // filter listens for.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(LastStepCartActivity.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(usbReceiver, filter);

            // The device name comes from the USBPRINTERKIOSK label; a value that is empty or equal
            // to the key itself falls back to a fixed device path.
            String PrinterName = Utility.mem().getLbl("USBPRINTERKIOSK");
            if (PrinterName.equals("") || PrinterName.equals("USBPRINTERKIOSK")) {
                PrinterName = "/dev/bus/usb/002/009";
            }

            for (int i = 0; i < printers.getList().length; i++) {
                if (printers.getList()[i].getDevice().getDeviceName().equals(PrinterName))  {
                        usbManager.requestPermission(printers.getList()[i].getDevice(), permissionIntent);
                }
            }


        }catch (Exception e){
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(LastStepCartActivity.this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("error:"+e.getMessage());
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }
}
