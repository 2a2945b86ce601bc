/*
 * Holds one user comment with every field fixed at construction. CommentListAdaptor reads its id,
 * author name, creation time, text and like count.
 */
package com.dordevex.libs.storelib;

public class Comment {
	private String commentid;
	private String datatype;
	private String id1;
	private String id2;
	private String name;
	private String created;
	private String email;
	private String header;
	private String comment;
	private String reports;
	/**
	 * The like count chooses the row's label: above zero it shows the count, otherwise an
	 * invitation to be first.
	 */
	private int likes;

	// Constructor

	  public Comment(String commentid, String datatype, String id1, String id2, String name, String created, String email, String header, String comment, String reports, int likes) {
		  this.commentid = commentid;
		  this.datatype = datatype;
		  this.id1 = id1;
		  this.id2 = id2;
		  this.name = name;
		  this.created = created;
		  this.email = email;
		  this.header = header;
		  this.comment = comment;
		  this.reports = reports;
		  this.likes = likes;
	  }

	  // Getters

		public String getCommentID() {
			return commentid;
		}
		public String getName() {
			return name;
		}
		public String getCreated() {
			return created;
		}
		public String getComment() {
			return comment;
		}
		public int getLikes() {
			return likes;
		}
}
