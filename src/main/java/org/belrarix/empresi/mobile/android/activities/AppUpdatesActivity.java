package org.belrarix.empresi.mobile.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.belrarix.empresi.mobile.android.R;

/**
 * This activity is responsible for navigating to Google play store to download app updates
 * from PlayStore.
 */
public class AppUpdatesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_updates);

        WebView webView=(WebView)findViewById(R.id.update_webview);
        String appUrl="https://play.google.com/store/apps/details?id="
                +"org.belrarix.empresi.mobile.android";

        webView.loadUrl(appUrl);
    }
}
