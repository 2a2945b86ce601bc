/*
 * Holds a county name and its store count; both are set in the constructor and read through
 * getters.
 */
package com.dordevex.libs.storelib;

public class County {
	private String countyname;
	private int numberofstores;
	
	public County(String countyname,
			int numberofstores) {
		super();
		this.countyname = countyname;
		this.numberofstores = numberofstores;
	}
	
	public String getCountyName() {
		return countyname;
	}
	
	public int getNumberofStores() {
		return numberofstores;
	}
}
