package com.solvalio.pdf.annotation.ui;

/**
 * The viewer component of a rich text field.
 */
public interface RichTextComponent {
	/** Follows the field's read-only flag. */
	void updateEditable();

	/** Shows the field's current rich value again. */
	void refreshComponent();
}
