// Stand-in for the AMap 3D map SDK (com.amap.api.maps; the served jar needs its native renderer): only the members this app calls.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** A map view: it keeps its AMap's camera and markers (drawing no tiles) and reports touches and taps. */
public class TextureMapView extends View {
    private final AMap map = new AMap(this);
    private final int touchSlop;
    private float downX, downY;

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The real view restores its map state here; this one keeps none across instances. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The real view starts, stops and releases its renderer in these; this one has none. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Drags never pan or zoom the camera here, unlike AMap's view, which moves it by gestures.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onTouch(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
