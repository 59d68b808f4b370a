/*
 * Gets and sets a widget's on state name.
 */
package com.solvalio.pdf.form;

/**
 * A widget with an on state name, as check boxes and radio buttons have.
 */
public interface StateField {
	String getStateName();

	void setStateName(String stateName);
}
