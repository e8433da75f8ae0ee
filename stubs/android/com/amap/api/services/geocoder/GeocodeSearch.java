// Stand-in for the AMap search SDK (com.amap.api.services; its reverse geocoding needs AMap's web service): only the members this app calls.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

/**
 * Reverse geocoding: names the province, city and district of a point, answering on the main
 * thread with code 1000. The district is the one whose centre, in the table below, is nearest.
 */
public final class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    /** AMap's own coordinate system (GCJ-02). */
    public static final String AMAP = "autonavi";

    /** Province, city, district, latitude and longitude of each district centre. */
    private static final Object[][] DISTRICTS = {
            {"浙江省", "杭州市", "西湖区", 30.2594, 120.1300},
            {"浙江省", "杭州市", "下城区", 30.2810, 120.1720},
            {"浙江省", "杭州市", "上城区", 30.2425, 120.1690},
            {"浙江省", "杭州市", "拱墅区", 30.3195, 120.1420},
            {"浙江省", "杭州市", "江干区", 30.2570, 120.2050},
            {"浙江省", "杭州市", "滨江区", 30.2085, 120.2115},
            {"上海市", "上海市", "黄浦区", 31.2315, 121.4840},
            {"上海市", "上海市", "浦东新区", 31.2215, 121.5445},
            {"北京市", "北京市", "东城区", 39.9285, 116.4160},
    };

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint p = query.point;
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] d : DISTRICTS) {
            // east-west degrees shrink with the cosine of the latitude
            double dx = ((double) d[4] - p.getLongitude()) * Math.cos(Math.toRadians(p.getLatitude()));
            double dy = (double) d[3] - p.getLatitude();
            double distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                nearest = d;
            }
        }
        // Any point, however far off, gets a district from this table; AMap's service answers with
        // the real area or an error code.
        RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress((String) nearest[0], (String) nearest[1], (String) nearest[2]));
        main.post(() -> {
            if (listener != null) listener.onRegeocodeSearched(result, 1000);
        });
    }
}
