// Stand-in for the Google Maps v1 add-on (no tiles), written for this project's build.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** One marker of an ItemizedOverlay: a point, a title, a snippet and an optional marker. */
public class OverlayItem {
    private final GeoPoint point;
    private final String title;
    private final String snippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Sets this item's own marker; null means the overlay's default marker is used. */
    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    /** This item's own marker, or null if none was set. The state bits are ignored. */
    public Drawable getMarker(int stateBitset) {
        return marker;
    }
}
