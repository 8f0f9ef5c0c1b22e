// Stand-in for Google Play services' fused location API (com.google.android.gms.location),
// whose host service is absent here; it hands on to the platform's LocationManager.
// Written from the app's callers; only the members they use.
package com.google.android.gms.location;

/**
 * The requests whose settings are to be checked. The check here only asks whether a provider
 * is enabled, so the requests themselves are not kept.
 */
public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
