// Stand-in for the Google Maps v1 add-on (no tiles), written for this project's build.
package com.google.android.maps;

/** Moves and zooms one MapView. Changes take effect at once (there is no animation). */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point, mapView.getZoomLevel());
    }

    /** Same as setCenter: the map jumps to the point. */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Sets the zoom level, clamped to the map's range, and returns the level now in effect. */
    public int setZoom(int zoomLevel) {
        mapView.moveTo(mapView.getMapCenter(), zoomLevel);
        return mapView.getZoomLevel();
    }

    /** Zooms in one level around the centre; false if already at the maximum. */
    public boolean zoomIn() {
        int before = mapView.getZoomLevel();
        return setZoom(before + 1) != before;
    }

    /** Zooms out one level around the centre; false if already at the minimum. */
    public boolean zoomOut() {
        int before = mapView.getZoomLevel();
        return setZoom(before - 1) != before;
    }

    /**
     * Zooms in one level keeping the place under pixel (x, y) at that pixel; false if already at
     * the maximum.
     */
    public boolean zoomInFixing(int x, int y) {
        int before = mapView.getZoomLevel();
        if (before >= mapView.getMaxZoomLevel()) {
            return false;
        }
        GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
        int after = before + 1;
        // The fixed place lies (x - w/2, y - h/2) pixels from the new centre at the new level.
        double[] world = MapView.toWorld(fixed, after);
        double cx = world[0] - (x - mapView.getWidth() / 2);
        double cy = world[1] - (y - mapView.getHeight() / 2);
        mapView.moveTo(MapView.fromWorld(cx, cy, after), after);
        return true;
    }
}
