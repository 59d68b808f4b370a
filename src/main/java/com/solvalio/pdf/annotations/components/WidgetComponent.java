package com.solvalio.pdf.annotations.components;

import javax.swing.JComponent;

/**
 * The component a viewer shows for a form field widget, with the editor it opens.
 */
public interface WidgetComponent {
	JComponent getEditorComponent();

	void setFocused(boolean focused);

	/** Repaints after the field's lock or value changed. */
	void updateRendering();

	String getWidgetId();

	void requestWidgetFocus();

	void setFocusState(boolean focused);
}
