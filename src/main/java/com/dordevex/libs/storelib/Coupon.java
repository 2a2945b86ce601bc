/*
 * Holds one coupon: its path, full-size and thumbnail bitmaps, a link type and link, two text
 * fields and extra information. Every value is set in the constructor and read through getters,
 * and there are no setters. The Coupons gallery draws the getCoupon bitmap for each entry.
 */
package com.dordevex.libs.storelib;

import android.graphics.Bitmap;

public class Coupon {
private String couponPath;
private Bitmap coupon;
private Bitmap couponThumbnail;
private String linktype;
private String link;
private String text1;
private String text2;
private String extrainfo;

public Coupon
	(String couponPath,
	 Bitmap coupon,
	 Bitmap couponThumbnail,
	 String linktype,
	 String link,
	 String text1,
	 String text2,
	 String extrainfo) {
	
	this.couponPath = couponPath;
	this.coupon = coupon;
	this.couponThumbnail = couponThumbnail;
	this.linktype = linktype;
	this.link = link;
	this.text1 = text1;
	this.text2 = text2;
	this.extrainfo = extrainfo;
	}
	
	public String getCouponPath() {
		return couponPath;
	}
	
	public Bitmap getCoupon() {
		return coupon;
	}
	
	public Bitmap getCouponThumbnail() {
		return couponThumbnail;
	}
	
	public String getLinkType() {
		return linktype;
	}
	
	public String getLink() {
		return link;
	}
	
	public String getText1() {
		return text1;
	}
	
	public String getText2() {
		return text2;
	}
	
	public String getExtraInfo() {
		return extrainfo;
	}
}
