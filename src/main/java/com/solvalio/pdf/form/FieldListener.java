/*
 * Callbacks a form field makes to its listeners on focus gain, focus loss and value change.
 */
package com.solvalio.pdf.form;

/**
 * Notified of focus and value changes of a form field.
 */
public interface FieldListener {
	void fieldFocusGained(FormNode field);

	void fieldFocusLost(FormNode field);

	void fieldValueChanged(FormNode field, Object oldValue, Object newValue);
}
