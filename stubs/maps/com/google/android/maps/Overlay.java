// Stand-in for the Google Maps v1 add-on (no tiles), written for this project's build.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over a MapView that may react to touches. Does nothing by default. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Called for a tap on the map; return true if handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /** Called for every touch event on the map; return true to consume it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
