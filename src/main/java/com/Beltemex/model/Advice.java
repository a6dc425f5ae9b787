/*
 * Serializable journey request and its answer: from, to and via places with their coordinates as
 * strings, date and time text, and the list of Solution options found. getSolution yields the
 * option to show, preferring one chosen through setSolution over the first in the list. Equality
 * and hashing look only at the three place names, so advices for one route at different times
 * count as equal, which lets a list of saved routes group them.
 */
package com.Beltemex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Advice implements Serializable {

	/**
	 * Saved advices are stored through Java serialization; a stored stream whose class descriptor
	 * carries a different UID cannot be read back, which
	 * AdviceTest.saveKeepsSavedRoutesItCannotRead builds on purpose.
	 */
	private static final long serialVersionUID = 1L;

	private String fromPlace = "";
	private String toPlace = "";
	private String viaplace = "";
	private String fromlat = "";
	private String fromlon = "";
	private String tolat = "";
	private String tolon = "";
	private String vialat = "";
	private String vialon = "";
	private String date = "";
	private String fromstreet = "";
	private String fromhouse = "";
	private String tostreet = "";
	private String tohouse = "";
	private String tox = "";
	private String toy = "";
	private String tijd = "";
	private String hour = "";
	private ArrayList<Solution> solutions = new ArrayList<Solution>();
	// the solution chosen explicitly; null means the first of solutions
	private Solution solution = null;

	public Advice() {
	}

	public String getFromPlace() {
		return fromPlace;
	}

	public void setFromPlace(String fromPlace) {
		this.fromPlace = fromPlace;
	}

	public String getToPlace() {
		return toPlace;
	}

	public void setToPlace(String toPlace) {
		this.toPlace = toPlace;
	}

	public String getViaplace() {
		return viaplace;
	}

	public void setViaplace(String viaplace) {
		this.viaplace = viaplace;
	}

	public String getFromlat() {
		return fromlat;
	}

	public void setFromLat(String fromlat) {
		this.fromlat = fromlat;
	}

	public String getFromlon() {
		return fromlon;
	}

	public void setFromLon(String fromlon) {
		this.fromlon = fromlon;
	}

	public String getTolat() {
		return tolat;
	}

	public void setToLat(String tolat) {
		this.tolat = tolat;
	}

	public String getTolon() {
		return tolon;
	}

	public void setToLon(String tolon) {
		this.tolon = tolon;
	}

	public String getVialat() {
		return vialat;
	}

	public void setVialat(String vialat) {
		this.vialat = vialat;
	}

	public String getVialon() {
		return vialon;
	}

	public void setVialon(String vialon) {
		this.vialon = vialon;
	}

	// ddMMyyyy
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setFromstreet(String fromstreet) {
		this.fromstreet = fromstreet;
	}

	public void setFromhouse(String fromhouse) {
		this.fromhouse = fromhouse;
	}

	public void setTostreet(String tostreet) {
		this.tostreet = tostreet;
	}

	public void setTohouse(String tohouse) {
		this.tohouse = tohouse;
	}

	public void setTox(String tox) {
		this.tox = tox;
	}

	public void setToy(String toy) {
		this.toy = toy;
	}

	// HHmm
	public void setTijd(String tijd) {
		this.tijd = tijd;
	}

	// HHmm
	public void setHour(String hour) {
		this.hour = hour;
	}

	public ArrayList<Solution> getSolutions() {
		return solutions;
	}

	public void setSolutions(ArrayList<Solution> solutions) {
		this.solutions = solutions;
	}

	/**
	 * With no explicit choice and solutions [A, B] this returns A; an empty or null list gives
	 * null, so callers must check.
	 */
	public Solution getSolution() {
		if (solution != null)
			return solution;
		if (solutions != null && !solutions.isEmpty())
			return solutions.get(0);
		return null;
	}

	public void setSolution(Solution solution) {
		this.solution = solution;
	}

	/**
	 * Normalizes a place for comparison: null counts as empty, so a null via matches an empty via,
	 * and " Utrecht" matches "utrecht".
	 */
	private static String key(String s) {
		if (s == null)
			return "";
		return s.trim().toLowerCase();
	}

	// the same route: from, to and via place, trimmed and ignoring case
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Advice))
			return false;
		Advice other = (Advice) o;
		return key(fromPlace).equals(key(other.fromPlace))
				&& key(toPlace).equals(key(other.toPlace))
				&& key(viaplace).equals(key(other.viaplace));
	}

	/**
	 * Hashes the same normalized keys that equals compares, so equal advices land in the same
	 * bucket; changing one of the two without the other breaks HashMap and HashSet lookups.
	 */
	@Override
	public int hashCode() {
		int h = key(fromPlace).hashCode();
		h = 31 * h + key(toPlace).hashCode();
		h = 31 * h + key(viaplace).hashCode();
		return h;
	}

}
