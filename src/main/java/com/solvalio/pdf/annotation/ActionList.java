/*
 * Vector of actions that carries a modified flag set by its creator. Adding or removing elements
 * does not touch the flag, so whoever edits the list sets it.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.actions.Action;

import java.util.List;
import java.util.Vector;

/**
 * The actions of an annotation (its A entry and the Next chain), with a flag that tells whether
 * they changed since they were read, so the dictionary is rewritten only then.
 */
public class ActionList extends Vector<Action> {
	private static final long serialVersionUID = 1L;
	private boolean modified;

	public ActionList(List<? extends Action> actions, boolean modified) {
		// Copies the given actions, so later changes to the source list do not show here.
		super(actions);
		this.modified = modified;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
