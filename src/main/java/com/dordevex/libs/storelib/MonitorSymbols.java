/*
 * Read-only holder that pairs a result-from key with the color, symbol and short description to
 * show for it; the constructor sets all four values, and only getters read them.
 */
package com.dordevex.libs.storelib;

public class MonitorSymbols {
	private String resultfrom;
	private String color;
	private String symbol;
	private String shortdescription;
 
	/**
	 * Result from, Color, Symbol, ShortDescription 
	 */
	public MonitorSymbols(String resultfrom, String color, String symbol, String shortdescription){
		this.resultfrom = resultfrom;
		this.color = color;
		this.symbol = symbol;
		this.shortdescription = shortdescription;
	 }

	public String getResultFrom(){
	   	return resultfrom;
	}

	public String getColor(){
	   	return color;
	}
	public String getSymbol(){
		return symbol;
	}

	public String getShortDescription(){
		return shortdescription;
	}


}
