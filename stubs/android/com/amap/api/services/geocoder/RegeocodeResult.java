// Stand-in for the AMap search SDK (com.amap.api.services; its reverse geocoding needs AMap's web service): only the members this app calls.
package com.amap.api.services.geocoder;

/** The answer to a RegeocodeQuery. */
public final class RegeocodeResult {
    private final RegeocodeAddress address;

    RegeocodeResult(RegeocodeAddress address) {
        this.address = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }
}
