/*
 * Shows a read-only HTML rendering of one Outbreak passed in the intent, produced by HtmlGenerator
 * and loaded into a WebView. The language is normalised to en, fr or es, with "en" for anything
 * else. onCreate reads the saved language preference, but onResume overwrites it with the "lang"
 * extra before rendering, so the extra decides the output.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.services.HtmlGenerator;
import org.belrarix.empresi.mobile.model.dt.Outbreak;

public class OverviewActivity extends AppCompatActivity {


	private Outbreak outbreak;
	private WebView webview;
    private String lang;

	Resources mResources;

    private static final String LOG_TAG = "OverviewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starter must put an Outbreak under this key; getExtras must not be null.
        outbreak = (Outbreak)getIntent().getExtras().get("org.belrarix.empresi.android.Outbreak");
        setContentView(R.layout.outbreak_overview);

        webview = (WebView)findViewById(R.id.webview);
        SharedPreferences prefs = getSharedPreferences(MainMenuActivity.SHARE_PREFERENCE_FILE_KEY,Activity.MODE_PRIVATE);

        // This value is replaced in onResume before any rendering, so it only reaches the log.
        lang = prefs.getString(MainMenuActivity.LANGUAGE_KEY, MainMenuActivity.LANGUAGE_DEFAULT);
        Log.d(LOG_TAG, "The language taken in onCreate is: " + lang);
        if (lang.equals("en")){
            lang = "en";
        } else if( lang.equals("fr")) {
            lang = "fr";
        } else if (lang.equals("es")) {
            lang = "es";
        } else {
            lang = "en";
        }

        Resources res = getResources();

        boolean isTablet = res.getBoolean(R.bool.isTablet);

        setTitle(getString(R.string.event_overview));

	}

	@Override
    protected void onResume() {
        super.onResume();
        // The "lang" extra must be present, as lang.equals is called on it; OutbreaksListActivity
        // sets it when opening this screen.
        lang = getIntent().getExtras().getString("lang");
        Log.d(LOG_TAG, "The language taken in onResume is: " + lang);
        if (lang.equals("en")){
            lang = "en";
        } else if( lang.equals("fr")) {
            lang = "fr";
        } else if (lang.equals("es")) {
            lang = "es";
        } else {
            lang = "en";
        }
        HtmlGenerator generator = new HtmlGenerator();
        // The HTML is rebuilt on every resume; a null base URL loads it as UTF-8 text/html.
        String html = generator.convertToHtml(outbreak, lang, this.getBaseContext());
        webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

}
