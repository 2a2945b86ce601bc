package com.dordevex.libs.storelib;

import android.text.Html;

public class Item {     
    private String itemNumber;
    private String itemText1;
    private String itemText2;
	private String itemDescription;
	private String price;
	private String imageLink;
	private int    wished;
	private String reserved ;
	private String reservedby ;
	private String pdfLink;
	private String mediaLink;
	private String externalLink;
	private String externalLinkImage;
	private String itemInfo1 ;
	private String itemInfo2 ;
	private String itemInfo3 ;
	private String filter1 ;
	private String filter2 ;
	private String grouping ;
	private int priority;
	private int sortorder;
	private int grouppriority;
	private int groupsortorder;
	private String groupimage ;
	private String fromdate ;
	private String todate;
	private String normalprice;
	private String bubbletext ;
	private String bubbleimage ;
 	
	/**
	 * Basic constructor. pdfLink, mediaLink and the external links stay null, and the description
	 * keeps any HTML. imageLink, itemDescription and itemText2 must be non-null or a
	 * NullPointerException is thrown.
	 */
	public Item(String itemNumber, String itemText1, String itemText2, String itemDescription, String price, String imageLink) {
		this.itemNumber = itemNumber ;
		this.itemText1 = itemText1 ;
		this.itemText2 = itemText2 ;
		this.price = price ;
		this.imageLink = imageLink.replace("http://", "") ;
		this.wished = 0 ;
		this.pdfLink = null ;
		this.mediaLink = null ;
		this.externalLink = null ;
		this.externalLinkImage = null ;
		this.itemInfo1 = null ;
		this.itemInfo2 = null ;
		this.itemInfo3 = null ;
		this.filter1 = null ;
		this.filter2 = null ;
		
		// Both length checks always run. For example, description "" with itemText2 "Red chair"
		// gives "Red chair", but itemText2 "Cup" (3 characters) keeps the empty description.
		if ((itemDescription.length() < 3) & (itemText2.length() > 3)) {
			this.itemDescription = itemText2 ;
		} else {
			this.itemDescription = itemDescription ;
		}
	}
	
	/**
	 * price, itemDescription, itemText2, imageLink and all four link parameters are dereferenced,
	 * so null for any of them throws NullPointerException.
	 */
	public Item(String itemNumber, String itemText1, String itemText2, String itemDescription, String price, String imageLink,
			    int wished, String pdfLink, String mediaLink, String externalLink, String externalLinkImage, 
			    String itemInfo1, String itemInfo2, String itemInfo3, String filter1, String filter2) {
		this.itemNumber = itemNumber ;
		this.itemText1 = itemText1 ;
		this.itemText2 = itemText2 ;
		// Tabs are removed anywhere in the text, so "\t199" becomes "199".
		this.price = price.replace("\t", "") ;
		this.imageLink = imageLink.replace("http://", "") ;
		this.wished = wished ;
		this.pdfLink = pdfLink.replace("http://", "") ;
		this.mediaLink = mediaLink.replace("http://", "") ;
		this.externalLink = externalLink.replace("http://", "") ;
		this.externalLinkImage = externalLinkImage.replace("http://", "") ;
		this.itemInfo1 = itemInfo1 ;
		this.itemInfo2 = itemInfo2 ;
		this.itemInfo3 = itemInfo3 ;
		this.filter1 = filter1 ;
		this.filter2 = filter2 ;
		if ((itemDescription.length() < 3) & (itemText2.length() > 3)) {
			this.itemDescription = itemText2 ;
		} else {
			// Tags are removed with a regex first, then Html.fromHtml turns entities such as &amp;
			// into plain characters.
			this.itemDescription = itemDescription.replaceAll("<(.|\n)*?>", ""); ;
			this.itemDescription = Html.fromHtml(this.itemDescription).toString() ; // Strip away html formating.
		}	
		// Tested after the scheme is removed, so only a value that is exactly "null" becomes
		// empty. externalLink and externalLinkImage keep such a value.
		if (this.pdfLink.equals("null")) {
			this.pdfLink = "" ;
		}
		if (this.mediaLink.equals("null")) {
			this.mediaLink = "" ;
		}		
	}
	

	/**
	 * Full constructor. It normalises links, price and description the same way as the previous
	 * one and stores the grouping, priority, date, bubble and wished values as given.
	 */
	public Item(String itemNumber, String itemText1, String itemText2, String itemDescription, 
				String price, String imageLink, String pdfLink, 
			    String mediaLink, String externalLink, String externalLinkImage, 
			    String itemInfo1, String itemInfo2, String itemInfo3, String filter1, String filter2,
			    int priority,int sortorder,String grouping,int grouppriority, int groupsortorder,
			    String groupimage, String fromdate, String todate, String normalprice, 
			    String bubbletext, String bubbleimage, int wished) {
		this.itemNumber = itemNumber ;
		this.itemText1 = itemText1 ;
		this.itemText2 = itemText2 ;
		this.price = price.replace("\t", "") ;
		this.imageLink = imageLink.replace("http://", "") ;
		this.pdfLink = pdfLink.replace("http://", "") ;
		this.mediaLink = mediaLink.replace("http://", "") ;
		this.externalLink = externalLink.replace("http://", "") ;
		this.externalLinkImage = externalLinkImage.replace("http://", "") ;
		this.itemInfo1 = itemInfo1 ;
		this.itemInfo2 = itemInfo2 ;
		this.itemInfo3 = itemInfo3 ;
		this.filter1 = filter1 ;
		this.filter2 = filter2 ;
		
		this.priority = priority ;
		this.sortorder = sortorder ;
		this.grouping = grouping ;
		this.grouppriority = grouppriority ;
		this.groupsortorder = groupsortorder ;
		this.groupimage = groupimage ;
		this.fromdate = fromdate ;
		this.todate = todate ;
		this.normalprice = normalprice ;
		this.bubbletext = bubbletext ;
		this.bubbleimage = bubbleimage ;
		this.wished = wished ;
		
		if ((itemDescription.length() < 3) & (itemText2.length() > 3)) {
			this.itemDescription = itemText2 ;
		} else {
			this.itemDescription = itemDescription.replaceAll("<(.|\n)*?>", ""); ;
			this.itemDescription = Html.fromHtml(this.itemDescription).toString() ; // Strip away html formating.
		}	
		if (this.pdfLink.equals("null")) {
			this.pdfLink = "" ;
		}
		if (this.mediaLink.equals("null")) {
			this.mediaLink = "" ;
		}
	}

	/**
	 * Copies each field reference without normalising again. The shared strings are immutable, and
	 * wished is an int, so setWished on one item leaves the other unchanged.
	 */
	public Item (Item copyItem) {
		itemNumber = copyItem.itemNumber ;
		itemText1  = copyItem.itemText1 ;
		itemText2  = copyItem.itemText2 ;
		itemDescription = copyItem.itemDescription ;
		price = copyItem.price ;
		imageLink = copyItem.imageLink ;
		wished = copyItem.wished ;
		pdfLink = copyItem.pdfLink ;
		mediaLink = copyItem.mediaLink ;
		externalLink = copyItem.externalLink ;
		externalLinkImage = copyItem.externalLinkImage ;
		
		itemInfo1 = copyItem.itemInfo1 ;
		itemInfo2 = copyItem.itemInfo2 ;
		itemInfo3 = copyItem.itemInfo3 ;
		filter1 = copyItem.filter1 ;
		filter2 = copyItem.filter2 ;
		
		priority = copyItem.priority ;
		sortorder = copyItem.sortorder ;
		grouping = copyItem.grouping ;
		grouppriority = copyItem.grouppriority ;
		groupsortorder = copyItem.groupsortorder ;
		groupimage = copyItem.groupimage ;
		fromdate = copyItem.fromdate ;
		todate = copyItem.todate ;
		normalprice = copyItem.normalprice ;
		bubbletext = copyItem.bubbletext ;
		bubbleimage = copyItem.bubbleimage ;
	}
	public String getItemNumber() {
		return itemNumber;
	}
	public String getItemText1() {
		return itemText1;
	}
	public String getItemText2() {
		return itemText2;
	}
	public String getItemDescription() {
		return itemDescription;
	}
	public String getPrice() {
		return price;
	}
	public String getImageLink() {
		return imageLink ;
	}
	public int getWished() {
		return wished ;
	}
	
	
	public String getReserved() {
		return reserved ;
	}
	
	public String getReservedBy() {
		return reservedby ;
	}
	
	/**
	 * Null for items from the basic constructor, and "" where the server sent "null", so callers
	 * see both forms.
	 */
	public String getPDFLink() {
		return pdfLink ;
	}
	
	public String getMediaLink() {
		return mediaLink;
	}

	public String getExternalLink() {
		return externalLink;
	}
	
	public String getExternalLinkImage() {
		return externalLinkImage;
	}

	public void setWished(int i) { 
		wished = i;
	}
	
	public String getItemInfo1() {
		return itemInfo1 ;
	}
	
	public String getItemInfo2() {
		return itemInfo2 ;
	}
	
	public String getItemInfo3() {
		return itemInfo3 ;
	}
	
	public String getFilter1() {
		return filter1 ;
	}
	
	public String getFilter2() {
		return filter2 ;
	}

	public String getGrouping() {
		return grouping ;
	}
	public int getPriority() {
		return priority ;
	}
	
	public int getSortOrder() {
		return sortorder ;
	}
	
	public int getGroupPriority() {
		return grouppriority ;
	}
	
	public int getGroupSortOrder() {
		return groupsortorder ;
	}
	
	public String getGroupImage() {
		return groupimage ;
	}
	public String getNormalPrice() {
		return normalprice ;
	}
	public String getFromDate() {
		return fromdate ;
	}
	public String getToDate() {
		return todate ;
	}
	public String getBubbleText() {
		return bubbletext ;
	}
	public String getBubbleImage() {
		return bubbleimage ;
	}
	
}
