// Stand-in for Google Play services' fused location API (com.google.android.gms.location),
// whose host service is absent here; it hands on to the platform's LocationManager.
// Written from the app's callers; only the members they use.
package com.google.android.gms.location;

/**
 * How often updates are wanted. Only the interval is handed on to the platform (as its
 * minimum time between updates); the priority is recorded and not used.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60000;
    long fastestInterval = 60000;
    int priority = PRIORITY_HIGH_ACCURACY;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
