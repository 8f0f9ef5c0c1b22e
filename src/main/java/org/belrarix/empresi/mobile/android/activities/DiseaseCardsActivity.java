/*
 * Shows a disease card page for the disease chosen in a combo. Once the layout is bound, selecting
 * an item loads a bundled HTML asset, named by that item's id, into a web view with JavaScript
 * enabled.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.obleria.droidlfv2.binding.Binder;
import com.obleria.droidlfv2.widgets.DataComboWidget;

import org.belrarix.empresi.mobile.android.R;

public class DiseaseCardsActivity extends AppCompatActivity {

    private DataComboWidget cmbDisease;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.str_dis_disease_cards));
        setContentView(R.layout.disease_card);
        // cmbDisease and webView are never assigned in this class, so this lookup must run before
        // webView is used on the next line.
        Binder.findComponents(this);
        webView.getSettings().setJavaScriptEnabled(true);
        Binder.registerListeners(this, null);
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void cmbDisease$onItemSelected() {
        String disease = cmbDisease.getSelectedItem().id;
        webView.loadUrl("file:///android_asset/dcards/" + disease + ".html");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
