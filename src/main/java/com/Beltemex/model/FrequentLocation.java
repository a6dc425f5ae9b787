/*
 * Place name with latitude and longitude as strings; the class offers no setters, so its own code
 * leaves all three empty.
 */
package com.Beltemex.model;

public class FrequentLocation {

	private String location = "";
	private String lat = "";
	private String lon = "";

	public FrequentLocation() {
	}

	public String getLocation() {
		return location;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

}
