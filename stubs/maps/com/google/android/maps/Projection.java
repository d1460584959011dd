// Stand-in for the Google Maps v1 add-on (no tiles), written for this project's build.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between GeoPoints and pixel positions within a MapView. */
public interface Projection {
    /**
     * Pixel position of {@code in} relative to the view's top-left corner. Fills {@code out}
     * (or a new Point when it is null) and returns it.
     */
    Point toPixels(GeoPoint in, Point out);

    /** The GeoPoint under pixel (x, y) of the view. */
    GeoPoint fromPixels(int x, int y);
}
