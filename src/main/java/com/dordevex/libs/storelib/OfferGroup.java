/*
 * Holds one offer group: its name, priority, sort order, image, dates, item count and bubble text.
 * The constructor turns todate into day.month.year text, or into an empty string for the literal
 * "null". As a result getToDate returns display text, while fromdate is kept as given.
 */
package com.dordevex.libs.storelib;

public class OfferGroup {
	private String text;
	private String fromdate;
	private String todate;
	private int numofitems;
	private int priority;
	private int sortorder;
	private String image;
	private String bubbletext;

	/**
	 * grouping name, priority, sortorder, imagename
	 * @param text, priority, sortorder, image, todate, numofitems, bubble 
	 */
	public OfferGroup(String text, int priority, int sortorder, String image, String fromdate, String todate, int numofitems, String bubbletext){
		this.text = text;
		this.priority = priority;
		this.sortorder = sortorder;
		this.image = image;
		this.fromdate = fromdate;
		this.todate = todate;
		this.numofitems = numofitems;
		this.bubbletext = bubbletext;
		
		// todate must be non-null and, unless it is "null", at least 10 characters shaped
		// YYYY-MM-DD...; characters 8-9, 5-6 and 0-3 are joined with dots, and a shorter string
		// throws StringIndexOutOfBoundsException.
		if (this.todate.equals("null")) this.todate ="";
		else this.todate = this.todate.substring(8, 10)+"."+this.todate.substring(5, 7)+"."+this.todate.substring(0, 4);

	 }

	public String getText(){
	   	return text;
	}

	public int getPriority(){
	   	return priority;
	}

	public int getSortOrder(){
	   	return sortorder;
	}

	public String getImage(){
		return image;
	}
	
	public String getToDate(){
		return todate;
	}
	
	public String getFromDate(){
		return fromdate;
	}

	public int getNumOfItems(){
		return numofitems;
	}
	
	public String getBubbleText(){
		return bubbletext;
	}

}
