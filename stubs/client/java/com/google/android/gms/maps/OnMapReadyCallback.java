// Stand-in for the Google Maps renderer (com.google.android.gms.maps), whose host service is
// absent here: a plain view that shows each marker as a small icon. Written from the app's
// callers; only the members they use.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
