// Stand-in for the AMap 3D map SDK (com.amap.api.maps; the served jar needs its native renderer): only the members this app calls.
package com.amap.api.maps.model;

/** A point the map holds; made by AMap.addMarker. */
public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** The markers here have no title or snippet, so their info window has nothing to show. */
    public void showInfoWindow() {
    }
}
