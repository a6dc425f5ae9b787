/*
 * Serializable stop on a Route: its type, place and stop name, times, platform, transport mode and
 * service, walking time and coordinates, all as text. It can also hold the View row that displays
 * it; that reference is transient, so a deserialized Stop has no view until setView is called
 * again.
 */
package com.Beltemex.model;

import android.view.View;

import java.io.Serializable;

public class Stop implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Matches the Globals TYPE_ values, e.g. departure, stop or arrival, as read from the type
	 * element of a stop.
	 */
	private String type = "";
	private String stopplace = "";
	private String stopname = "";
	private String stopid = "";
	private String arrivaltime = "";
	private String departuretime = "";
	private String platform = "";
	private String mode = "";
	private String modeid = "";
	private String companyname = "";
	private String servicename = "";
	private String serviceid = "";
	/**
	 * Minutes as text, e.g. "7" in the parser test.
	 */
	private String walktime = "";
	private String stopLat = "";
	private String stopLon = "";

	// the row shown for this stop; not serializable, so transient
	private transient View view = null;

	public Stop() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStopplace() {
		return stopplace;
	}

	public void setStopplace(String stopplace) {
		this.stopplace = stopplace;
	}

	public String getStopname() {
		return stopname;
	}

	public void setStopname(String stopname) {
		this.stopname = stopname;
	}

	public void setStopid(String stopid) {
		this.stopid = stopid;
	}

	public String getArrivaltime() {
		return arrivaltime;
	}

	public void setArrivaltime(String arrivaltime) {
		this.arrivaltime = arrivaltime;
	}

	public String getDeparturetime() {
		return departuretime;
	}

	public void setDeparturetime(String departuretime) {
		this.departuretime = departuretime;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getModeid() {
		return modeid;
	}

	public void setModeid(String modeid) {
		this.modeid = modeid;
	}

	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}

	public String getServicename() {
		return servicename;
	}

	public void setServicename(String servicename) {
		this.servicename = servicename;
	}

	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	public String getWalktime() {
		return walktime;
	}

	public void setWalktime(String walktime) {
		this.walktime = walktime;
	}

	public String getStopLat() {
		return stopLat;
	}

	public void setStopLat(String stopLat) {
		this.stopLat = stopLat;
	}

	public String getStopLon() {
		return stopLon;
	}

	public void setStopLon(String stopLon) {
		this.stopLon = stopLon;
	}

	/**
	 * Null on a new Stop and after deserialization, so callers must check before using it.
	 */
	public View getView() {
		return view;
	}

	/**
	 * Keeps a strong reference to the view; a Stop that outlives its screen keeps that view alive.
	 */
	public void setView(View view) {
		this.view = view;
	}

}
