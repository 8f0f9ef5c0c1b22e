package org.belrarix.empresi.mobile.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Utility Class for dealing with network connectivity
 * static methods to check connectivity and display
 * dialog involving user Settings app to enable connectivity
 */
public class NetworkConnectionUtils {

    public static final String URL = "https://outbreak-reports.example/services/ws/emai";
    public static final String NAME_SPACE = "http://remote.services.outbreak-reports.example/";

    /**
     * checks that there is a connected active network and that
     * either the mobile or the wifi network is connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // An active connection alone is not enough: only a mobile or wifi link counts, so a
            // connection of any other type returns false.
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mobile != null && mobile.isConnected())
                || (wifi != null && wifi.isConnected())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a context that can show a dialog. Enable opens the general system Settings screen and
     * does not wait for a result, so callers must check connectivity again afterwards.
     */
    public static void enableConnectionDialog(Context context) {

        new AlertDialog.Builder(context)
            .setTitle("No internet connection!")
            .setMessage("Would you like to enable to continue?")
            .setPositiveButton("Enable", (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_SETTINGS)))
            .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
            .create()
            .show();
    }
}
