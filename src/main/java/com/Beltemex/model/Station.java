/*
 * Plain station record with name, id and coordinates as strings; the id can be set but not read,
 * and unlike Trainstation it is not Serializable.
 */
package com.Beltemex.model;

public class Station {

	private String name = "";
	private String id = "";
	private String lat = "";
	private String lon = "";

	public Station() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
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

}
