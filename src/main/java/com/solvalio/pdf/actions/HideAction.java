/*
 * Stores the names of form fields to hide or show, and the flag that chooses which; the given
 * vector is kept, not copied.
 */
package com.solvalio.pdf.actions;

import java.util.Vector;

/**
 * Hides or shows the named form fields.
 */
public class HideAction extends Action {
	private Vector<String> fieldNames;
	private boolean hidden;

	public HideAction(Vector<String> fieldNames, boolean hidden) {
		this.fieldNames = fieldNames;
		this.hidden = hidden;
	}

	public Vector<String> getFieldNames() {
		return fieldNames;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public String getTypeName() {
		return "Hide";
	}
}
