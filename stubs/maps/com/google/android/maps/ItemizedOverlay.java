// Stand-in for the Google Maps v1 add-on (no tiles), written for this project's build.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An overlay of markers. Subclasses supply the items through size() and createItem(i) and call
 * populate() after every change; each item is drawn with its own marker, or the default marker,
 * at its point, with the drawable's bounds taken relative to that point.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    // Replaced as a whole by populate(), so drawing and hit tests always see a complete list.
    private volatile List<Item> items = Collections.emptyList();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Re-reads size() and createItem(i) for every index. */
    protected final void populate() {
        int n = size();
        List<Item> fresh = new ArrayList<Item>(n);
        for (int i = 0; i < n; i++) {
            fresh.add(createItem(i));
        }
        items = fresh;
    }

    /** The item read at index i by the last populate(). */
    public final Item getItem(int i) {
        return items.get(i);
    }

    /** Puts the drawable's bottom centre on the point. Returns the drawable. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = width(d);
        int h = height(d);
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    /** Puts the drawable's centre on the point. Returns the drawable. */
    protected static Drawable boundCenter(Drawable d) {
        int w = width(d);
        int h = height(d);
        d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return d;
    }

    /** Called when the marker of item i is tapped; return true if handled. */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        List<Item> current = items;
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (Item item : current) {
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), p);
            int saved = canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Hit-tests the tap against each item's marker bounds at its projected point, topmost (last
     * drawn) first, and passes the first hit to onTap(index).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        List<Item> current = items;
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point at = new Point();
        for (int i = current.size() - 1; i >= 0; i--) {
            Item item = current.get(i);
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), at);
            // Edges count as hits, so a tap right on the anchor point hits a bottom-anchored marker.
            Rect b = marker.getBounds();
            int dx = tap.x - at.x;
            int dy = tap.y - at.y;
            if (dx >= b.left && dx <= b.right && dy >= b.top && dy <= b.bottom) {
                return onTap(i);
            }
        }
        return false;
    }

    // Intrinsic size, or the current bounds' size for drawables without one (e.g. ColorDrawable).
    private static int width(Drawable d) {
        int w = d.getIntrinsicWidth();
        return w >= 0 ? w : d.getBounds().width();
    }

    private static int height(Drawable d) {
        int h = d.getIntrinsicHeight();
        return h >= 0 ? h : d.getBounds().height();
    }

    private Drawable markerOf(Item item) {
        Drawable own = item.getMarker(0);
        return own != null ? own : defaultMarker;
    }
}
