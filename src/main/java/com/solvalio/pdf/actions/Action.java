/*
 * Base of all action types: each subclass names its S type, and the shared next field links one
 * action to the one that follows.
 */
package com.solvalio.pdf.actions;

/**
 * A PDF action. Actions form a chain through Next.
 */
public abstract class Action {
	private Action next;

	/**
	 * The action type as written in the S entry.
	 */
	public abstract String getTypeName();

	public Action getNext() {
		return next;
	}

	public void setNext(Action next) {
		this.next = next;
	}
}
