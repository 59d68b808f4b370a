package com.solvalio.pdf.annotation.ui;

/**
 * A component that edits a form field in a viewer.
 */
public interface FieldEditor {
	/** Ends editing and commits what was typed. */
	void stopEditing();
}
