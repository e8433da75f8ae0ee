// Stand-in for the AMap search SDK (com.amap.api.services; its reverse geocoding needs AMap's web service): only the members this app calls.
package com.amap.api.services.geocoder;

/** The administrative area a point lies in. */
public final class RegeocodeAddress {
    private final String province;
    private final String city;
    private final String district;

    RegeocodeAddress(String province, String city, String district) {
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
