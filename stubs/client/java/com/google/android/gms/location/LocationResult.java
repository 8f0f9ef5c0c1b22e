// Stand-in for Google Play services' fused location API (com.google.android.gms.location),
// whose host service is absent here; it hands on to the platform's LocationManager.
// Written from the app's callers; only the members they use.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
