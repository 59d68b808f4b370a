/*
 * Callback interface whose single method carries no arguments, so a listener must read the field's
 * new state itself.
 */
package com.solvalio.pdf.font;

/**
 * Notified when the layout flags or the maximum length of a text field change.
 */
public interface TextFieldListener {
	void textFieldChanged();
}
