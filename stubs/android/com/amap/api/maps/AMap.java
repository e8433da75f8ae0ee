// Stand-in for the AMap 3D map SDK (com.amap.api.maps; the served jar needs its native renderer): only the members this app calls.
package com.amap.api.maps;

import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a TextureMapView: its camera (centre and zoom) and markers. Touches go to the
 * touch listener; a tap goes to the click listener with the point's position (Web Mercator, 256 px
 * tiles).
 */
public final class AMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final View view;
    /**
     * Markers are only kept in this list and never drawn, unlike AMap, which renders them on the
     * map.
     */
    private final List<Marker> markers = new ArrayList<>();
    /** Beijing until moveCamera. */
    private LatLng target = new LatLng(39.90923, 116.397428);
    private float zoom = 10;
    private OnMapClickListener clickListener;
    private OnMapTouchListener touchListener;

    AMap(View view) {
        this.view = view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    void onTouch(MotionEvent event) {
        if (touchListener != null) touchListener.onTouch(event);
    }

    void onTap(float x, float y) {
        if (clickListener == null) return;
        double world = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(target.latitude));
        double px = (target.longitude + 180) / 360 * world + x - view.getWidth() / 2.0;
        double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + y - view.getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * py / world)));
        clickListener.onMapClick(new LatLng(lat, px / world * 360 - 180));
    }
}
