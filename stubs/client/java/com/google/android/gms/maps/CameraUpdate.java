// Stand-in for the Google Maps renderer (com.google.android.gms.maps), whose host service is
// absent here: a plain view that shows each marker as a small icon. Written from the app's
// callers; only the members they use.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a target and, when not null, a zoom. */
public class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
