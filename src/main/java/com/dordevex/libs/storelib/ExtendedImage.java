/*
 * Holds one image entry: its file path, header, teaser, body text, creation value and place, map
 * coordinates, and the email, name and category attached to it. Every value is set once in the
 * constructor and only read through getters. Longitude and latitude are boxed Double, so either
 * can be null, and unboxing a null one throws NullPointerException.
 */
package com.dordevex.libs.storelib;

public class ExtendedImage {
private String filePath;

private String header;
private String teaser;
private String content;
private String created;
private String place;

private Double longitude;
private Double latitude;

private String email;
private String name;
private String category;

/**
 * Takes longitude before latitude, so callers must pass the coordinates in that order.
 */
public ExtendedImage
	(String filePath,
	 String header,
	 String teaser,
	 String content,
	 String created,
	 String place,
	 Double longitude,
	 Double latitude,
	 String email,
	 String name,
	 String category) {
	
	this.filePath = filePath;
	this.header = header;
	this.teaser = teaser;
	this.content = content;
	this.created = created;
	this.place = place;
	this.longitude = longitude;
	this.latitude = latitude;
	this.email = email;
	this.name = name;
	this.category = category;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public String getHeader() {
		return header;
	}
	
	public String getTeaser() {
		return teaser;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getCreated() {
		return created;
	}
	
	public String getPlace() {
		return place;
	}
	
	public Double getLongitude() {
		return longitude;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getName() {
		return name;
	}
	
	public String getCategory() {
		return category;
	}
}
