/*
 * Holds one user argument: its id, theme, author id, name and email, created value, header,
 * teaser, content, image, category, reports and like count. The constructor sets every field, and
 * only getters follow, so an instance cannot be changed after it is built.
 */
package com.dordevex.libs.storelib;

public class Argument {
	private String argumentid;
	private String theme;
	private String userid;
	private String name;
	private String email;
	private String created;
	private String header;
	private String teaser;
	private String content;
	private String image;
	private String category;
	/**
	 * Reports are kept as a string, while likes is the only numeric field.
	 */
	private String reports;
	private int likes;
	
	// Constructor

	  public Argument(String argumentid, String theme, String userid, String name, String email, String created, String header, String teaser, String content, String image, String category, String reports, int likes) {
		  // Values are stored exactly as passed, with no null or format checks, so any getter may
		  // return null.
		  this.argumentid = argumentid;
		  this.theme = theme;
		  this.userid = userid;
		  this.name = name;
		  this.email = email;
		  this.created = created;
		  this.header = header;
		  this.teaser = teaser;
		  this.content = content;
		  this.image = image; 
		  this.category = category;
		  this.reports = reports;
		  this.likes = likes;
	  }

	  // Getters
	
		public String getArgumentID() {
			return argumentid;
		}
		
		public String getTheme() {
			return theme;
		}
		
		public String getUserID() {
			return userid;
		}
		
		public String getName() {
			return name;
		}

		public String getEmail() {
			return email;
		}
		
		
		public String getCreated() {
			return created;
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

		public String getImage() {
			return image;
		}

		public String getCategory() {
			return category;
		}
		
		public String getReports() {
			return reports;
		}
		
		public int getLikes() {
			return likes;
		}

		
}
