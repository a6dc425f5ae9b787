/*
 * Serializable journey option: departure and arrival date and time, number of interchanges, the
 * first and last stop with name, coordinates and x/y text, and three lists: transport modes, legs
 * as Route objects and fares. Lists start empty, not null, so an answer with no modes or fares
 * still yields empty lists, as AdviceTest's parser test checks. Setters keep the caller's list
 * itself, so later edits to it show here.
 */
package com.Beltemex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Solution implements Serializable {

	private static final long serialVersionUID = 1L;

	private String departuredate = "";
	private String departuretime = "";
	private String arrivaldate = "";
	private String arrivaltime = "";
	/**
	 * Kept as text; the summary screen shows the count, e.g. "1 transfer".
	 */
	private String interchanges = "";
	private String fromstopname = "";
	private String fromstoplat = "";
	private String fromstoplon = "";
	private String fromstopx = "";
	private String fromstopy = "";
	private String tostopname = "";
	private String tostoplat = "";
	private String tostoplon = "";
	private String tostopx = "";
	private String tostopy = "";
	/**
	 * Mode names, one per entry; an empty modes element in the answer leaves this list empty.
	 */
	private ArrayList<String> modes = new ArrayList<String>();
	/**
	 * Each Route lists its stops; a stop may carry only a walk time, as in the parser test.
	 */
	private ArrayList<Route> routes = new ArrayList<Route>();
	/**
	 * One Fare per priced part; the costs test expects two for a tram-then-train journey.
	 */
	private ArrayList<Fare> fares = new ArrayList<Fare>();

	public Solution() {
	}

	public String getDeparturedate() {
		return departuredate;
	}

	public void setDeparturedate(String departuredate) {
		this.departuredate = departuredate;
	}

	public String getDeparturetime() {
		return departuretime;
	}

	public void setDeparturetime(String departuretime) {
		this.departuretime = departuretime;
	}

	public String getArrivaldate() {
		return arrivaldate;
	}

	public void setArrivaldate(String arrivaldate) {
		this.arrivaldate = arrivaldate;
	}

	public String getArrivaltime() {
		return arrivaltime;
	}

	public void setArrivaltime(String arrivaltime) {
		this.arrivaltime = arrivaltime;
	}

	public String getInterchanges() {
		return interchanges;
	}

	public void setInterchanges(String interchanges) {
		this.interchanges = interchanges;
	}

	public void setFromstopname(String fromstopname) {
		this.fromstopname = fromstopname;
	}

	public void setFromstoplat(String fromstoplat) {
		this.fromstoplat = fromstoplat;
	}

	public void setFromstoplon(String fromstoplon) {
		this.fromstoplon = fromstoplon;
	}

	public void setFromstopx(String fromstopx) {
		this.fromstopx = fromstopx;
	}

	public void setFromstopy(String fromstopy) {
		this.fromstopy = fromstopy;
	}

	public void setTostopname(String tostopname) {
		this.tostopname = tostopname;
	}

	public void setTostoplat(String tostoplat) {
		this.tostoplat = tostoplat;
	}

	public void setTostoplon(String tostoplon) {
		this.tostoplon = tostoplon;
	}

	public void setTostopx(String tostopx) {
		this.tostopx = tostopx;
	}

	public void setTostopy(String tostopy) {
		this.tostopy = tostopy;
	}

	public ArrayList<String> getModes() {
		return modes;
	}

	public void setModes(ArrayList<String> modes) {
		this.modes = modes;
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public void setRoutes(ArrayList<Route> routes) {
		this.routes = routes;
	}

	public ArrayList<Fare> getFares() {
		return fares;
	}

	public void setFares(ArrayList<Fare> fares) {
		this.fares = fares;
	}

}
