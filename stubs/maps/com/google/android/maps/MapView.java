// Stand-in for the Google Maps v1 add-on (no tiles), written for this project's build.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map without tiles: it keeps a centre, a zoom level and a satellite flag, draws a plain
 * background with its overlays on top, places child views at GeoPoints, and passes touches to
 * its overlays. Positions use Web Mercator with 256-pixel tiles, the centre at the view's middle.
 */
public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int BACKGROUND = 0xFFEAE6DF;

    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private final int touchSlop;

    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;
    private boolean satellite;
    private float downX;
    private float downY;
    private boolean maybeTap;

    /** For XML layouts. An android:apiKey attribute is allowed but not needed. */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    /** The live overlay list; overlays are drawn first to last, touched last to first. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** Projection for the current centre, zoom level and size. */
    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /** Used by MapController: sets centre and (clamped) zoom level, then re-lays out children. */
    void moveTo(GeoPoint newCenter, int newZoom) {
        if (newCenter != null) {
            center = newCenter;
        }
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Puts each child's alignment point on its LayoutParams point (pixel 0,0 if it has none). */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point at = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int alignment = 0;
            at.set(0, 0);
            ViewGroup.LayoutParams p = child.getLayoutParams();
            if (p instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) p;
                alignment = lp.alignment;
                if (lp.point != null) {
                    projection.toPixels(lp.point, at);
                }
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = at.x;
            int top = at.y;
            int horizontal = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                left -= w / 2;
            } else if (horizontal == Gravity.RIGHT) {
                left -= w;
            }
            int vertical = alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (vertical == Gravity.CENTER_VERTICAL) {
                top -= h / 2;
            } else if (vertical == Gravity.BOTTOM) {
                top -= h;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    /**
     * Gives every event to the overlays (last added first) until one consumes it. A release close
     * to its press that no overlay consumed is a tap: the overlays' onTap(GeoPoint, MapView) are
     * called, last added first, until one returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            maybeTap = true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (Math.abs(event.getX() - downX) > touchSlop
                    || Math.abs(event.getY() - downY) > touchSlop) {
                maybeTap = false;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            maybeTap = false;
        }
        Overlay[] snapshot = overlays.toArray(new Overlay[0]);
        boolean consumed = false;
        for (int i = snapshot.length - 1; i >= 0 && !consumed; i--) {
            consumed = snapshot[i].onTouchEvent(event, this);
        }
        if (action == MotionEvent.ACTION_UP && maybeTap && !consumed) {
            GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = snapshot.length - 1; i >= 0; i--) {
                if (snapshot[i].onTap(tapped, this)) {
                    break;
                }
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            maybeTap = false;
        }
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, 0);
    }

    /** World-pixel position {x, y} of a point at a zoom level (256 * 2^zoom pixels around). */
    static double[] toWorld(GeoPoint p, int zoom) {
        double size = 256.0 * Math.pow(2, zoom);
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6));
        double lon = p.getLongitudeE6() / 1E6;
        double sin = Math.sin(Math.toRadians(lat));
        double x = (lon + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[] {x, y};
    }

    /** The point at a world-pixel position, longitude wrapped into [-180, 180). */
    static GeoPoint fromWorld(double x, double y, int zoom) {
        double size = 256.0 * Math.pow(2, zoom);
        double lon = x / size * 360.0 - 180.0;
        lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    /** Reads the view's current centre, zoom level and size on every call. */
    private class MercatorProjection implements Projection {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double size = 256.0 * Math.pow(2, zoomLevel);
            double[] p = toWorld(in, zoomLevel);
            double[] c = toWorld(center, zoomLevel);
            double dx = p[0] - c[0];
            // Use the copy of the world nearest the centre.
            if (dx > size / 2) {
                dx -= size;
            } else if (dx < -size / 2) {
                dx += size;
            }
            out.x = (int) Math.round(dx) + getWidth() / 2;
            out.y = (int) Math.round(p[1] - c[1]) + getHeight() / 2;
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double[] c = toWorld(center, zoomLevel);
            return fromWorld(c[0] + (x - getWidth() / 2), c[1] + (y - getHeight() / 2), zoomLevel);
        }
    }

    /**
     * Places a child view at a GeoPoint. The alignment (android.view.Gravity bits) says which
     * point of the child sits on the projected GeoPoint; 0 means its top-left corner.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** The child's bottom centre sits on the point. */
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
