/*
 * Declares an editable text field node: its plain and rich text values and how each is set, plus
 * its multiline and rich text modes and maximum length.
 */
package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;

/**
 * A text field whose value can be edited.
 */
public interface EditableTextField extends FormNode {
	String getValue();

	/** The rich text value (RV), or null outside rich text mode. */
	String getRichTextValue();

	boolean isMultiline();

	boolean isRichText();

	/** Sets the value as a user edit: keystroke and validate scripts run first. */
	void setUserValue(String value) throws PDFException;

	void setRichValue(String value) throws PDFException;

	int getMaxLength();

	void setMaxLength(int length);
}
