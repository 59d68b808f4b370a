/*
 * A node in the outline tree. The tree is read from the root down with getChildren and grown with
 * addChild; actions describe what choosing an entry does.
 */
package com.solvalio.pdf;

import com.solvalio.pdf.actions.Action;

import java.util.List;

/**
 * An entry of the document outline (a bookmark), or the outline root.
 */
public interface Bookmark {
	/**
	 * The title; null for the root.
	 */
	public String getTitle();

	/**
	 * The items directly below this one.
	 */
	public List<Bookmark> getChildren();

	/**
	 * The actions run when the bookmark is chosen; a destination is given as a GoTo action.
	 */
	public List<Action> getActions();

	/**
	 * Adds an item with the title and action (may be null) after the other items of this one.
	 */
	public Bookmark addChild(String title, Action action) throws PDFException;
}
