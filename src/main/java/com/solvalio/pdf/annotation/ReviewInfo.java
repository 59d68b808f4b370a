/*
 * Holds one immutable review entry: when it was made, who made it and the state it set. All three
 * are fixed by the constructor, exposed through getters, and not checked for null.
 */
package com.solvalio.pdf.annotation;

import java.util.Date;

/**
 * One review of an annotation: a reply in the "Review" state model.
 */
public class ReviewInfo {
	private final Date date;
	private final String author;
	private final String state;

	public ReviewInfo(Date date, String author, String state) {
		this.date = date;
		this.author = author;
		this.state = state;
	}

	public Date getDate() {
		return date;
	}

	public String getAuthor() {
		return author;
	}

	public String getState() {
		return state;
	}
}
