/*
 * Serializable map marker: name, description, a point string and separate lat and lon strings,
 * plus an integer screen position that callers set.
 */
package com.Beltemex.model;

import java.io.Serializable;

public class OVPlacemark implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	/**
	 * Held apart from lat and lon; setting one does not update the others, so writers must keep
	 * them in step.
	 */
	private String point = "";
	private String description = "";
	private String lat = "";
	private String lon = "";

	// screen position in pixels
	private int xx = 0;
	private int yy = 0;

	public OVPlacemark() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public int getXx() {
		return xx;
	}

	public void setXx(int xx) {
		this.xx = xx;
	}

	public int getYy() {
		return yy;
	}

	public void setYy(int yy) {
		this.yy = yy;
	}

}
