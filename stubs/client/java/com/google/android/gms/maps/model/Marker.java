// Stand-in for the Google Maps model classes (com.google.android.gms.maps.model), whose host
// service is absent here. Written from the app's callers; only the members they use.
package com.google.android.gms.maps.model;

/** A marker made by GoogleMap.addMarker; the tag is the app's own object. */
public class Marker {

    private final LatLng position;
    private Object tag;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
