/*
 * Declares a combo or list box whose options are two parallel vectors, export values and display
 * values. Selection and setValue work in export values, and getDisplayValue and getExportValue
 * translate between the lists by position.
 */
package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;

import java.util.Vector;

/**
 * A combo box or list box field. Values are export values; display values are matched by index.
 */
public interface IChoiceField extends FormNode {
	boolean isCombo();

	boolean isEdit();

	boolean isMultiSelect();

	boolean isSpellChecked();

	Vector<String> getDisplayValues();

	Vector<String> getExportValues();

	Vector<String> getSelectedValues();

	void setOptions(Vector<String> exportValues, Vector<String> displayValues);

	String getValue();

	void setValue(String value) throws PDFException;

	void setValues(Vector<String> values) throws PDFException;

	String getDisplayValue(String exportValue);

	String getExportValue(String displayValue);
}
