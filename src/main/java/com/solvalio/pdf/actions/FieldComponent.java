/*
 * Contract for a widget's Swing component: its interaction state, its appearance state name, its
 * tooltip and its redraw.
 */
package com.solvalio.pdf.actions;

/**
 * The Swing component of a form field widget.
 */
public interface FieldComponent {
	void setStateName(String stateName);

	boolean isPressed();

	boolean isRollover();

	boolean hasFocus();

	void updateToolTip();

	/** Shows the current state of the field again. */
	void refresh();
}
