package com.ralvivo.android.urlife.Trans;

import java.util.ArrayList;
import java.util.List;

/**
 * One bus stop of the bus-stop source: position, stop id, transport type, name and the routes
 * that stop there.
 */
public class BSInfo {
	private double lat;
	private double lng;
	private String sid;
	private String type;
	private String name;
	List<Routes> routes = new ArrayList<Routes>();

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Routes> getRoutes() {
		return routes;
	}
}
