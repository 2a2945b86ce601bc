/*
 * Holds one advice article's seven strings, adjusting three of them in the constructor.
 */
package com.dordevex.libs.storelib;

public class Advice {

	StoreData storeData = StoreData.getSingletonObject();

	private String id;
	private String header;
	private String imagelink;
	private String teaser;
	private String text;
	private String category;
	private String type;
	
	public Advice(String id, String header, String imagelink, String teaser, String text, String category, String type) {
		this.id = id;
		this.header = header;
		this.imagelink = imagelink.replace("http://", "");
		this.teaser = teaser;
		// Each percent sign becomes the entity &#37;.
		this.text = text.replace("%", "&#37;");
		// Stores the category name that AdviceCategories.update mapped to this id; an id missing
		// from that map gives null.
		this.category = storeData.adviceCategoriesMap.get(category);
		this.type = type;
	}
	public String getAdviceID() {
		return id;
	}
	public String getHeader() {
		return header;
	}
	public String getImageLink() {
		return imagelink;
	}
	public String getTeaser() {
		return teaser;
	}
	public String getText() {
		return text;
	}
	public String getCategory() {
		return category;
	}
	public String getType() {
		return type;
	}
	
}
