/*
 * Holds one monitor notification setting. Subtype, place and the central flag are fixed at
 * construction, while limit and on/off state can be changed later. A changed flag, false at start,
 * lets callers mark edited entries.
 */
package com.dordevex.libs.storelib;

public class MonitorNotification {
	private String subtype;
	private String place;
	private String limit;
	private String onoff;
	/**
	 * central and changed have package visibility, so same-package code can read or set them
	 * without the accessors.
	 */
	boolean central;
	boolean changed;
	
	/**
	 * Which monitor items
	 * @param subtype, place, limit, onoff, central 
	 */
	public MonitorNotification(String subtype, String place, String limit, String onoff, boolean central){
		this.subtype = subtype;
		this.place = place;
		this.limit = limit;
		this.onoff = onoff;
		this.central = central;
		changed = false;
		
	 }

	public String getSubType(){
	   	return subtype;
	}

	public String getPlace(){
	   	return place;
	}
	public String getLimit(){
		return limit;
	}
	/**
	 * Neither setter touches changed; callers flag the edit themselves through setChanged.
	 */
	public void setLimit(String newlimit){
		limit = newlimit;
	}

	public String getOnOff(){
		return onoff;
	}
	public void setOnOff(String newonoff){
		onoff = newonoff;
	}
	public boolean isCentral(){
		return central;
	}
	public boolean isChanged(){
		return changed;
	}
	public void setChanged(boolean newchanged){
		changed = newchanged;
	}
}
