// Stand-in for Google Play services' ResolvableApiException (com.google.android.gms.common.api),
// whose host service is absent here. Written from the app's callers; only the members they use.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/**
 * A failure the user can fix in the system location settings.
 */
public class ResolvableApiException extends Exception {

    public ResolvableApiException(String message) {
        super(message);
    }

    /**
     * Opens the system location settings; the answer comes back to the activity's
     * onActivityResult under requestCode.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
