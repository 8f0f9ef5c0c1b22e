// Stand-in for the Google Maps model classes (com.google.android.gms.maps.model), whose host
// service is absent here. Written from the app's callers; only the members they use.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
