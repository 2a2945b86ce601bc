/*
 * Value object for one store: contact details, opening hours, county, coordinates and two filter
 * strings are fixed at construction. Only the distance and the sorted flag can change afterwards,
 * through their setters, with defaults of 0 and false.
 */
package com.dordevex.libs.storelib;

public class Store {
	private Float distanceSortOrder;
	private String id = "";
	private String name = "";
	private String adr = "";
	private String phone = "";
	private String openingHours = "";
	private String openingHours2 = "";
	private String county = "";
	private Float distance = 0f;
	private Double longitude = 0d;
	private Double latitude = 0d;
	private String format = "";
	private String filter1 = "";
	private String filter2 = "";
	private boolean sorted;

	/**
	 * County is upper-cased, so lookups on it see one case. A format given as the literal text
	 * "null" is stored as an empty string. Both steps call methods on their arguments, so a null
	 * county or format throws NullPointerException.
	 */
	public Store(String inid, String inname, String inadr, String inphone, String inopeningHours, String inopeningHours2, String incounty, Double inlongitude,
			Double inlatitude, String informat, String infilter1,
			String infilter2) {
		id = inid;
		name = inname;
		adr = inadr;
		phone = inphone;
		openingHours = inopeningHours;
		openingHours2 = inopeningHours2;
		county = incounty.toUpperCase();
		distance = 0f;
		longitude = inlongitude;
		latitude = inlatitude;
		if (informat.equals("null")) {
			format = "";
		} else {
			format = informat;
		}
		filter1 = infilter1;
		filter2 = infilter2;
		sorted = false;
	}

	public String getStoreID() {
		return id;
	}

	public String getStoreName() {
		return name;
	}

	public String getAdress() {
		return adr;
	}

	public String getPhone() {
		return phone;
	}

	public String getOpeningHours() {
		return openingHours;
	}

	public String getOpeningHours2() {
		return openingHours2;
	}

	public String getCounty() {
		return county;
	}

	public Float getDistance() {
		return distance;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public String getFormat() {
		return format;
	}

	public String getFilter1() {
		return filter1;
	}

	public String getFilter2() {
		return filter2;
	}

	public boolean getSorted() {
		return sorted;
	}

	/**
	 * Stores the value as given; nothing here computes it from the coordinates.
	 */
	public void setDistance(Float dist) {
		distance = dist;
	}

	public void setSorted(boolean sort) {
		sorted = sort;
	}

}
