// Stand-in for Google Play services' fused location API (com.google.android.gms.location),
// whose host service is absent here; it hands on to the platform's LocationManager.
// Written from the app's callers; only the members they use.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location updates from the platform's enabled GPS and network providers. Each fix reaches the
 * callback as a LocationResult on the given looper (the main looper when null). The newest last
 * known fix of those providers, if any, is delivered first, posted to that looper. Callers must
 * hold a location permission, as with the platform.
 */
public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> registrations =
            new HashMap<LocationCallback, List<LocationListener>>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean anyProviderEnabled(LocationManager locationManager) {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /** Registering a callback again replaces its earlier registration. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        final List<LocationListener> listeners = new ArrayList<LocationListener>();
        registrations.put(callback, listeners);

        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.isProviderEnabled(provider)) {
                continue;
            }
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    deliver(callback, listeners, location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
            listeners.add(listener);
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        if (newest != null) {
            final Location first = newest;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    deliver(callback, listeners, first);
                }
            });
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners = registrations.remove(callback);
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }
    }

    /** Delivers only while this registration is still the callback's current one. */
    private void deliver(LocationCallback callback, List<LocationListener> listeners, Location location) {
        if (registrations.get(callback) == listeners) {
            callback.onLocationResult(new LocationResult(location));
        }
    }
}
