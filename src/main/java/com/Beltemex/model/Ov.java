/*
 * Serializable record of one travel option: arrival and departure time strings, interchange count,
 * travel time and modes as text, plus fast and best flags. The constructor sets every string to
 * empty and both flags to false, which lets equals call equals on the strings without null checks.
 * equals and hashCode cover the same seven fields.
 */
package com.Beltemex.model;

import java.io.Serializable;
import java.util.Objects;

public class Ov implements Serializable {

	private static final long serialVersionUID = -9112220329404718213L;
	private String arrivaltime;
	private String departuretime;
	private String interchanges;
	private String traveltime;
	private String modes;
	private boolean fast;
	private boolean best;

	public Ov() {
		arrivaltime = "";
		departuretime = "";
		interchanges = "";
		traveltime = "";
		modes = "";
		fast = false;
		best = false;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Ov) {
			Ov other = (Ov) o;
			// Each nested test calls equals on the other object's field, so a null string in the
			// argument throws NullPointerException instead of returning false. Any mismatch falls
			// through to false.
			if (other.arrivaltime.equals(this.arrivaltime)) {
				if (other.departuretime.equals(this.departuretime)) {
					if (other.interchanges.equals(this.interchanges)) {
						if (other.traveltime.equals(this.traveltime)) {
							if (other.modes.equals(this.modes)) {
								if (other.fast == this.fast) {
									if (other.best == this.best) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields and hashes exactly the fields that equals checks.
		return Objects.hash(arrivaltime, departuretime, interchanges, traveltime, modes, fast, best);
	}

	public boolean isFast() {
		return fast;
	}

	public void setFast(boolean fast) {
		this.fast = fast;
	}

	public boolean isBest() {
		return best;
	}

	public void setBest(boolean best) {
		this.best = best;
	}

	public String getArrivaltime() {
		return arrivaltime;
	}

	public void setArrivaltime(String aankomsttijd) {
		this.arrivaltime = aankomsttijd;
	}

	public String getDeparturetime() {
		return departuretime;
	}

	public void setDeparturetime(String vertrektijd) {
		this.departuretime = vertrektijd;
	}

	public String getInterchanges() {
		return interchanges;
	}

	public void setInterchanges(String overstappen) {
		this.interchanges = overstappen;
	}

	public String getTraveltime() {
		return traveltime;
	}

	public void setTraveltime(String reistijd) {
		this.traveltime = reistijd;
	}

	public String getModes() {
		return modes;
	}

	public void setModes(String vervoersmiddelen) {
		this.modes = vervoersmiddelen;
	}

}
