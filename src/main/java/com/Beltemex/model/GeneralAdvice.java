/*
 * Serializable value object for a travel advice: origin, via and destination place and street, a
 * date string and the list of Ov results. Every string field starts empty and the list starts as a
 * new empty list, so a fresh instance compares and hashes without null checks. equals and hashCode
 * use the same eight fields, so instances with equal content share a hash in hashed collections.
 */
package com.Beltemex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class GeneralAdvice implements Serializable {
	private static final long serialVersionUID = 7233884288119126699L;
	private String fromplace = "";
	private String fromstreet = "";
	private String viaplace = "";
	private String viastreet = "";
	private String toplace = "";
	private String tostreet = "";
	private String date = "";
	/**
	 * The list is returned and replaced by reference, so a caller that changes the list from
	 * getOvs changes this object and its equality.
	 */
	private ArrayList<Ov> ovs = new ArrayList<Ov>();

	public String getFromPlace() {
		return fromplace;
	}

	public void setFromplace(String plaats) {
		this.fromplace = plaats;
	}

	public String getFromStreet() {
		return fromstreet;
	}

	public void setFromstreet(String straat) {
		this.fromstreet = straat;
	}

	public String getViaPlace() {
		return viaplace;
	}

	public void setViaplace(String viaplace) {
		this.viaplace = viaplace;
	}

	public String getViaStreet() {
		return viastreet;
	}

	public void setViastreet(String viastreet) {
		this.viastreet = viastreet;
	}

	public String getToPlace() {
		return toplace;
	}

	public void setToplace(String naarplaats) {
		this.toplace = naarplaats;
	}

	public String getToStreet() {
		return tostreet;
	}

	public void setTostreet(String naarstraat) {
		this.tostreet = naarstraat;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String datum) {
		this.date = datum;
	}

	public ArrayList<Ov> getOvs() {
		return ovs;
	}

	public void setOvs(ArrayList<Ov> ovs) {
		this.ovs = ovs;
	}

	// vergelijk de interne content, niet de referenties
	@Override
	public boolean equals(Object o) {
		if (o instanceof GeneralAdvice) {
			GeneralAdvice other = (GeneralAdvice) o;
			// The ovs check uses ArrayList equality, so both lists need equal Ov objects in the
			// same order. Any field of this object set to null makes this line throw
			// NullPointerException.
			if ((this.getDate().equals(other.getDate()))
					&& (this.getFromPlace().equals(other.getFromPlace()))
					&& (this.getFromStreet().equals(other.getFromStreet())) 
					&& (this.getOvs().equals(other.getOvs())) 
					&& (this.getToPlace().equals(other.getToPlace()))
					&& (this.getToStreet().equals(other.getToStreet()))
					&& (this.getViaPlace().equals(other.getViaPlace())) 
					&& (this.getViaStreet().equals(other.getViaStreet()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(date, fromplace, fromstreet, ovs, toplace, tostreet, viaplace, viastreet);
	}

}
