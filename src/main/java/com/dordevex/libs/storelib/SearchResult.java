/*
 * Immutable holder for one search hit: five strings set once in the constructor and read back
 * through getters. The constructor overwrites the empty-string defaults, so a null argument stays
 * null.
 */
package com.dordevex.libs.storelib;

public class SearchResult {
	private String datatype = "";
	private String datatype2 = "";
	private String id = "";
	private String text1 = "";
	private String text2 = "";

	public SearchResult(String datatype, String datatype2, String id, String text1, String text2) {
		this.datatype = datatype;
		this.datatype2 = datatype2;
 		this.id = id;
		this.text1 = text1;
		this.text2 = text2;
}

	public String getDataType() {
		return datatype;
	}
	public String getDataType2() {
		return datatype2;
	}
	public String getID() {
		return id;
	}
	public String getText1() {
		return text1;
	}
	public String getText2() {
		return text2;
	}
	
	
}
