/*
 * Declares how a combo box widget gives the form field it belongs to.
 */
package com.solvalio.pdf.markup;

import com.solvalio.pdf.font.ComboBoxField;

/**
 * The widget of a combo box field.
 */
public interface ComboBoxAnnot {
	ComboBoxField getFormField();
}
