package com.ralvivo.android.urlife.Trans;

/**
 * One bus route at a stop: its id and its name (na).
 */
public class Routes {
	private String id;
	private String na;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNa() {
		return na;
	}

	public void setNa(String na) {
		this.na = na;
	}
}
