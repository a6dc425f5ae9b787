/*
 * Serializable holder for one named place: latitude and longitude kept as strings, an id and a
 * type, all starting empty rather than null. getMode reads the type, so the two always agree.
 */
package com.Beltemex;

import java.io.Serializable;

public class Cluster implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String lat = "";
	private String lon = "";
	private String id = "";
	private String type = "";

	public Cluster() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	// nothing sets a mode: like StopArea.getMode() it is the type
	public String getMode() {
		String mode = getType();
		// A type set to null reads back as the empty string here, though getType still returns
		// null.
		if (mode == null)
			mode = "";
		return mode;
	}

}
