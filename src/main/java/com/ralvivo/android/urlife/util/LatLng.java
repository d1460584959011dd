package com.ralvivo.android.urlife.util;

/**
 * A latitude/longitude pair in degrees that can be moved by a distance in metres.
 */
public class LatLng {

	private static final double EARTH_RADIUS = 6378137;

	private double lat;
	private double lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * The point moved latMeter metres north and lngMeter metres east (negative values move
	 * south and west).
	 */
	public LatLng getLatLngFromMeter(double latMeter, double lngMeter) {
		double dLat = Math.toDegrees(latMeter / EARTH_RADIUS);
		double dLng = Math.toDegrees(lngMeter / (EARTH_RADIUS * Math.cos(Math.toRadians(lat))));
		return new LatLng(lat + dLat, lng + dLng);
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
