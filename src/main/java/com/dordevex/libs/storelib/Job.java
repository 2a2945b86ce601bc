/*
 * Holds one job posting as nine strings that only the constructor sets. The fields are private and
 * there are no setters, so an instance does not change once built. The constructor stores each
 * argument as given, with no checks, and JobDetail reads the values through storeData.currentJob.
 */
package com.dordevex.libs.storelib;

public class Job {
	
	
	private String id;
	private String position;
	private String place;
	private String expierydate;
	private String shortdescription;
	private String longdescription;
	private String storenumber;
	private String county;
	private String requirements;
	
	public Job(String id, String position, String place, String expierydate, String shortdescription,
			   String longdescription, String storenumber, String county, String requirements){
		this.id=id;
		this.position=position;
		this.place=place;
		this.expierydate=expierydate;
		this.shortdescription=shortdescription;
		this.longdescription=longdescription;
		this.storenumber=storenumber;
		this.county=county;
		this.requirements=requirements;

	             
    }

	public String getPosition() {
		return position;
	}

	public String getPlace() {
		return place;
	}

	/**
	 * JobDetail shows only the first ten characters of this value and throws on one shorter than
	 * ten.
	 */
	public String getExpieryDate() {
		return expierydate;
	}

	public String getShortDescription() {
		return shortdescription;
	}
	
	public String getLongDescription() {
		return longdescription;
	}
	
	public String getStoreNumber() {
		return storenumber;
	}
	
	public String getCounty() {
		return county;
	}
	
	public String getRequirements() {
		return requirements;
	}
}
