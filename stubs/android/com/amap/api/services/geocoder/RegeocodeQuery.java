// Stand-in for the AMap search SDK (com.amap.api.services; its reverse geocoding needs AMap's web service): only the members this app calls.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/** A reverse geocoding request: the point, the search radius in metres and the coordinate type. */
public final class RegeocodeQuery {
    final LatLonPoint point;

    /**
     * radius and latLonType are ignored in this stub.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }
}
