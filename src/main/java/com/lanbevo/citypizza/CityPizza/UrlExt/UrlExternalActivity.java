/*
 * Loads the URL passed in the intent into a WebView and registers itself as the current screen on
 * resume.
 */
package com.lanbevo.citypizza.CityPizza.UrlExt;

import android.os.Bundle;
import android.provider.AlarmClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

/** Shows the page whose URL comes in AlarmClock.EXTRA_MESSAGE. */
public class UrlExternalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_external);
        WebView page = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        page.setWebViewClient(new WebViewClient());
        page.loadUrl(getIntent().getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.mem().crt = this;
    }
}
