/*
 * Serializable train station with name, code and coordinate strings, ordered by distance from the
 * current location through Utils.compateDistance.
 */
package com.Beltemex.model;

import com.Beltemex.utils.Utils;

import java.io.Serializable;

public class Trainstation implements Serializable, Comparable<Trainstation> {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String code = "";
	private String lat = "";
	private String lon = "";

	public Trainstation() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	// nearest to Globals.geoPoint first
	public int compareTo(Trainstation other) {
		// Two one-way checks decide the order; when neither reports a difference the stations tie
		// at 0. The result depends on the shared Globals.geoPoint, so sorting the same list again
		// after a new fix can reorder it.
		if (Utils.compateDistance(lat, lon, other.getLat(), other.getLon()))
			return 1; // this one is farther away
		if (Utils.compateDistance(other.getLat(), other.getLon(), lat, lon))
			return -1; // the other one is farther away
		return 0;
	}

}
