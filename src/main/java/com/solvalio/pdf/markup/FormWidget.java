/*
 * Declares the operations on a form field's widget that other code relies on: reading and changing
 * its field and its look, rebuilding its appearance from the field value, and how a viewer shows,
 * aligns and focuses it.
 */
package com.solvalio.pdf.markup;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.FormNode;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * The widget annotation of a form field: its field, look (MK entries) and appearance.
 */
public interface FormWidget {
	/** False when the document does not permit the widget to be used. */
	boolean isValid();

	FormNode getAnnotation();

	void setAnnotation(FormNode field);

	Color getBackground();

	void setBackground(Color c);

	String getCaption();

	void setCaption(String caption);

	/** Builds the appearance from the field value. */
	void updateAppearance2() throws PDFException;

	boolean isVisible();

	/** The editor component of the widget's component in a viewer, or null. */
	JComponent getComponent2();

	/** The alignment of the widget, else of its field. */
	int resolveAlignment();

	void setFocus(boolean focus);
}
