/*
 * Shows the stored application settings from the database's settings map. User id, password and
 * application root go into text fields as stored. The app and database version stamps are
 * rearranged by character position into a slash-and-colon form. The fields are filled once in
 * onCreate.
 */
package org.belrarix.empresi.mobile.android.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import java.util.Map;

import org.belrarix.empresi.mobile.android.R;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.application.AppPreferences;

public class OverviewSettingsActivity extends AppCompatActivity {
	private AppPreferences prefs;

    EditText appRoot;
    EditText userId;
    EditText password;
    EditText appVerDate;
    EditText dbVerDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(App.getInstance().getString(R.string.settings));

		prefs = App.getInstance().preferences;

        Resources res = getResources();

		setContentView(R.layout.application_settings);

        // Keys read here are user_id, password, app_root, app_version and db_version; a missing
        // text key just leaves its field empty.
        Map<String, String> settings = App.getDatabaseManager().getAppSettingsMap();

        userId = (EditText)findViewById(R.id.userId);
        userId.setText(settings.get("user_id"));

        password = (EditText)findViewById(R.id.password);
        password.setText(settings.get("password"));

        appRoot = (EditText)findViewById(R.id.faoAppRoot);
        appRoot.setText(settings.get("app_root"));

        appVerDate = (EditText)findViewById(R.id.appVerDate);
        dbVerDate = (EditText)findViewById(R.id.dbVerDate);

        String appVerDateRaw = settings.get("app_version");
        // Reorders characters by position: a value "012345678901" becomes "67/45/0123 89:01". The
        // stamp needs at least 12 characters, otherwise substring throws, and a missing key throws
        // NullPointerException.
        appVerDate.setText(appVerDateRaw.substring(6,8) + "/" + appVerDateRaw.substring(4,6) + "/" + appVerDateRaw.substring(0,4) +
                " " + appVerDateRaw.substring(8,10) + ":" + appVerDateRaw.substring(10,12));

        String dbVerDateRaw = settings.get("db_version");
        // Same reordering and length rule as the application stamp, applied to db_version.
        dbVerDate.setText(dbVerDateRaw.substring(6,8) + "/" + dbVerDateRaw.substring(4,6) + "/" + dbVerDateRaw.substring(0,4) +
                " " + dbVerDateRaw.substring(8,10) + ":" + dbVerDateRaw.substring(10,12));


        boolean isTablet = res.getBoolean(R.bool.isTablet);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    private void showHomeLogo() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
    }

}
