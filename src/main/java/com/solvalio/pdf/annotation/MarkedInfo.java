/*
 * Immutable record of one marked state: who set it, when, and whether it is on; the values are
 * stored as given, nulls included.
 */
package com.solvalio.pdf.annotation;

import java.util.Date;

/**
 * Whether an annotation is marked, from its reply in the "Marked" state model.
 */
public class MarkedInfo {
	private final Date date;
	private final String author;
	private final boolean marked;

	public MarkedInfo(Date date, String author, boolean marked) {
		this.date = date;
		this.author = author;
		this.marked = marked;
	}

	public Date getDate() {
		return date;
	}

	public String getAuthor() {
		return author;
	}

	public boolean isMarked() {
		return marked;
	}
}
