/*
 * Serializable price record for one part of a journey, between a departure and an arrival place
 * and stop name. It keeps single and return prices, with and without reduction, as display text,
 * plus number, type and remark, which only have setters.
 */
package com.Beltemex.model;

import java.io.Serializable;

public class Fare implements Serializable {

	private static final long serialVersionUID = 1L;

	private String departureplace = "";
	private String departurename = "";
	private String arrivalplace = "";
	private String arrivalname = "";
	private String number = "";
	private String type = "";
	/**
	 * Prices stay text as received, shown in the costs screen as e.g. € 1,74 with a decimal comma;
	 * nothing here parses them.
	 */
	private String price = "";
	/**
	 * Trailing underscore because return is a Java keyword; it may stay empty, as the tram part in
	 * the costs test shows no return price.
	 */
	private String return_ = "";
	private String pricelow = "";
	private String returnlow = "";
	private String remark = "";

	public Fare() {
	}

	public String getDepartureplace() {
		return departureplace;
	}

	public void setDepartureplace(String departureplace) {
		this.departureplace = departureplace;
	}

	public String getDeparturename() {
		return departurename;
	}

	public void setDeparturename(String departurename) {
		this.departurename = departurename;
	}

	public String getArrivalplace() {
		return arrivalplace;
	}

	public void setArrivalplace(String arrivalplace) {
		this.arrivalplace = arrivalplace;
	}

	public String getArrivalname() {
		return arrivalname;
	}

	public void setArrivalname(String arrivalname) {
		this.arrivalname = arrivalname;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getReturn_() {
		return return_;
	}

	public void setReturn_(String return_) {
		this.return_ = return_;
	}

	public String getPricelow() {
		return pricelow;
	}

	public void setPricelow(String pricelow) {
		this.pricelow = pricelow;
	}

	public String getReturnlow() {
		return returnlow;
	}

	public void setReturnlow(String returnlow) {
		this.returnlow = returnlow;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
