/*
 * Starts MainMenuActivity in several ways and checks what it sets up: the database file and its
 * tables, the visible buttons and the language spinner, device registration in the activity's
 * SharedPreferences, sign-out, the settings screen and the update checks. The language choice
 * persists across new menu instances and changes the texts. The server field supplies the app root
 * and the registration ids it received.
 */
package org.belrarix.empresi.mobile.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.view.menu.MenuView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrarix.empresi.mobile.android.activities.AppUpdatesActivity;
import org.belrarix.empresi.mobile.android.activities.EMAiLoginActivity;
import org.belrarix.empresi.mobile.android.activities.MainMenuActivity;
import org.belrarix.empresi.mobile.android.activities.OverviewSettingsActivity;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.DatabaseManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTestCase {

    @Test
    public void launcherOpensTheMainMenuOnTheDatabaseOfTheAssetScript() throws Exception {
        // Uses the Intent the package manager returns for launching the app, as a start from the
        // home screen would.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();

        // After the first start the database file must exist at DATABASE_NAME, holding both named
        // tables; the cursor is closed once counted.
        assertTrue(new File(DatabaseManager.DATABASE_NAME).isFile());
        Cursor tables = App.getDatabaseManager().execSQL(
                "select name from sqlite_master where type='table' and name in ('ei_outbreak','ei_attachment')", null);
        assertEquals(2, tables.getCount());
        tables.close();
        for (int id : new int[] {R.id.btn_new_outbreak, R.id.btn_edit_draft, R.id.btn_sent_outbreaks, R.id.btn_map,
                R.id.btn_disease_cards, R.id.btn_graph, R.id.btn_update, R.id.btn_settings}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        Spinner languages = menu.findViewById(R.id.spLanguage);
        // Three languages are offered, and English is selected by default.
        assertEquals(3, languages.getCount());
        assertEquals("English", languages.getSelectedItem().toString());

        // Not signed in: a button that needs a user, and the action bar's Sign in, lead to the sign-in.
        click(menu, R.id.btn_new_outbreak);
        next(menu, EMAiLoginActivity.class);
        click(menu, R.id.action_logout);
        next(menu, EMAiLoginActivity.class);
    }

    @Test
    public void firstStartRegistersTheDeviceWithTheServer() throws Exception {
        // a start whose registration can't reach the server keeps no id, so the next start registers again
        SharedPreferences ids = RuntimeEnvironment.getApplication().getSharedPreferences(MainMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        List<String> written = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener record = (changed, key) -> written.add(changed.getString(key, null));
        ids.registerOnSharedPreferenceChangeListener(record);
        setAppRoot("http://127.0.0.1:1/");
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Nothing is expected to answer on port 1 of the loopback address, so the start's second
        // write is an empty id.
        waitFor(() -> written.size() == 2);
        assertEquals("", written.get(1));

        // Against the test server, the id stored under PROPERTY_REG_ID must be the only id the
        // server registered.
        setAppRoot(server.getAppRoot());
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        waitFor(() -> !server.getRegisteredIds().isEmpty());
        String stored = ids.getString(MainMenuActivity.PROPERTY_REG_ID, "");
        assertEquals(Collections.singletonList(stored), server.getRegisteredIds());
    }

    @Test
    public void signOutFromTheMenuAfterConfirmation() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        // Idling lets the action bar build its item views before the logout item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem logout = ((MenuView.ItemView) menu.findViewById(R.id.action_logout)).getItemData();
        assertEquals("Sign out", logout.getTitle().toString());

        click(menu, R.id.action_logout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to sign out?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After confirmation the item reads Sign in again, the signed-in flag is false, and the
        // menu finishes and opens EMAiLoginActivity.
        assertEquals("Sign in", logout.getTitle().toString());
        assertFalse(menu.getSharedPreferences(menu.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean(menu.getString(R.string.is_user_signed_in), true));
        assertTrue(menu.isFinishing());
        next(menu, EMAiLoginActivity.class);
    }

    @Test
    public void frenchFromTheLanguageSpinnerChangesTheMenuTexts() throws Exception {
        // Selection 1 is French; idling lets the activity apply it before the texts are read.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ((Spinner) menu.findViewById(R.id.spLanguage)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nouveau foyer", ((Button) menu.findViewById(R.id.btn_new_outbreak)).getText().toString());
        assertEquals("Paramètres", ((Button) menu.findViewById(R.id.btn_settings)).getText().toString());
        assertEquals("Fiches des maladies", ((Button) menu.findViewById(R.id.btn_disease_cards)).getText().toString());
        assertEquals("Langue", ((TextView) menu.findViewById(R.id.txtLanguage)).getText().toString());
        click(menu, R.id.btn_new_outbreak);
        EMAiLoginActivity login = next(menu, EMAiLoginActivity.class);
        assertEquals("Mot de passe", ((EditText) login.findViewById(R.id.etUserPassword)).getHint().toString());

        // The choice is kept: the next main menu opens in French.
        MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Spinner languages = again.findViewById(R.id.spLanguage);
        assertEquals(1, languages.getSelectedItemPosition());
        languages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New outbreak", ((Button) again.findViewById(R.id.btn_new_outbreak)).getText().toString());
    }

    @Test
    public void settingsShowTheSignedInUsersValues() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        click(menu, R.id.btn_settings);
        OverviewSettingsActivity settings = next(menu, OverviewSettingsActivity.class);
        // Each settings field shows the signed-in DVO's values and the server's app root.
        assertEquals(DVO, text(settings.findViewById(R.id.userId)));
        assertEquals(DVO_PASSWORD, text(settings.findViewById(R.id.password)));
        assertEquals(server.getAppRoot(), text(settings.findViewById(R.id.faoAppRoot)));
        assertEquals("06/05/2024 12:00", text(settings.findViewById(R.id.appVerDate)));
        assertEquals("20/05/2024 10:30", text(settings.findViewById(R.id.dbVerDate)));
    }

    @Test
    public void updateScreenLoadsTheStorePage() throws Exception {
        MainMenuActivity menu = signIn(DVO, DVO_PASSWORD);
        click(menu, R.id.btn_update);
        AppUpdatesActivity updates = next(menu, AppUpdatesActivity.class);
        WebView page = updates.findViewById(R.id.update_webview);
        assertEquals("https://play.google.com/store/apps/details?id=org.belrarix.empresi.mobile.android",
                shadowOf(page).getLastLoadedUrl());

        // the version check runs off the UI thread: a newer app is offered, then a newer database is loaded
        App.getDatabaseManager().getSqlDb().execSQL("update dlf_app_settings set app_version = '202401010000'");
        App.getInstance().loadPreferences();
        new Thread(menu::checkForUpdate).start();
        waitFor(() -> latestDialogSays(menu.getString(R.string.upgrade_available)));
        // With the app version raised and db_version older, the check asks about the database
        // upgrade instead; accepting it loads the database whose version then reads back.
        App.getDatabaseManager().getSqlDb().execSQL("update dlf_app_settings set app_version = '202405061200', db_version = '202401010000'");
        App.getInstance().loadPreferences();
        new Thread(menu::checkForUpdate).start();
        waitFor(() -> latestDialogSays(menu.getString(R.string.database_upgrade)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(menu.getString(R.string.upgrade_successful));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("202405201030", App.getInstance().preferences.dbVersion);
    }

    /**
     * True only once a showing alert carries exactly this message; false while no alert exists.
     */
    private static boolean latestDialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
    }

    private static String text(View view) {
        return ((EditText) view).getText().toString();
    }
}
