// Stand-in for the AMap search SDK (com.amap.api.services; its reverse geocoding needs AMap's web service): only the members this app calls.
package com.amap.api.services.geocoder;

/** The answer to a forward geocoding request, which this app never makes. */
public final class GeocodeResult {
}
