/*
 * Scans one QR code with the camera, hands the decoded text back through shared memory and closes.
 * decodeSingle makes the callback fire once per scan. The scanner view is resumed and paused with
 * the activity, so the camera runs only while the screen is visible.
 */
package com.lanbevo.citypizza.CityPizza.QRCode;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

/**
 * The camera's QR scanner: a scanned code becomes extraData1 (with the location as extraData2),
 * which QRCodeActivity reads, and the scanner closes.
 */
public class SimpleScannerActivity extends AppCompatActivity implements BarcodeCallback {
    private DecoratedBarcodeView scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_scanner);
        scanner = (DecoratedBarcodeView) findViewById(R.id.scanner);
        scanner.setStatusText(Utility.mem().getLbl("INQUADRAQRCODE"));
        scanner.decodeSingle(this);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        Utility.mem().extraData1 = result.getText();
        // Stores the current location name beside the code, so the reader knows which location the
        // scan belongs to.
        Utility.mem().extraData2 = Utility.mem().locationName;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;
        // Pairs with pause in onPause.
        scanner.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }
}
