/*
 * Serializable place: name, coordinates as decimal-degree strings, type, mode and a write-only
 * code; getGeoPoint converts the coordinates for the map.
 */
package com.Beltemex.model;

import java.io.Serializable;

import com.google.android.maps.GeoPoint;

public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private String location = "";
	private String lat = "";
	private String lon = "";
	private String type = "";
	private String mode = "";
	private String code = "";

	public Location() {
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public GeoPoint getGeoPoint() {
		// Scales degrees to integer microdegrees and truncates toward zero, e.g. "52.5" becomes
		// 52500000; the default empty lat or lon makes parseDouble throw NumberFormatException.
		return new GeoPoint((int) (Double.parseDouble(lat) * 1E6), (int) (Double.parseDouble(lon) * 1E6));
	}

}
