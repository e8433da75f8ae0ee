// Stand-in for the AMap 3D map SDK (com.amap.api.maps; the served jar needs its native renderer): only the members this app calls.
package com.amap.api.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
