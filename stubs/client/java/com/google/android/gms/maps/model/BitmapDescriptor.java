// Stand-in for the Google Maps model classes (com.google.android.gms.maps.model), whose host
// service is absent here. Written from the app's callers; only the members they use.
package com.google.android.gms.maps.model;

/** An icon given as a drawable resource of the app. */
public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
