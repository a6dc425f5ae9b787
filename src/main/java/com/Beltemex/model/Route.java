/*
 * One leg of a Solution as a list of Stop entries; getStops returns the live list, so callers'
 * additions change this route, and setStops takes the caller's list itself.
 */
package com.Beltemex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Route implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Stop> stops = new ArrayList<Stop>();

	public Route() {
	}

	public ArrayList<Stop> getStops() {
		return stops;
	}

	public void setStops(ArrayList<Stop> stops) {
		this.stops = stops;
	}

}
