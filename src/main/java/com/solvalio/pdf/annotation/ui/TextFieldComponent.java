package com.solvalio.pdf.annotation.ui;

/**
 * The viewer component of a text field.
 */
public interface TextFieldComponent {
	/** Called when the field's actions (format, keystroke, ...) changed. */
	void actionsChanged();

	/** Shows the field's current value and flags again. */
	void refreshComponent();
}
