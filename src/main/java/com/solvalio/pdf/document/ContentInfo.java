/*
 * Answers form questions about a document by searching its AcroForm's field lists for a text
 * field; a document without a form has none.
 */
package com.solvalio.pdf.document;

import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.font.TextFormField;

import java.util.Vector;

/**
 * What a document contains, as far as its form is concerned.
 */
public class ContentInfo {
	private AcroForm form;

	public ContentInfo(AcroForm form) {
		this.form = form;
	}

	/**
	 * Whether the form has a text field: among all its fields when allLevels is true, among the
	 * top-level fields otherwise.
	 */
	public boolean hasTextFields(boolean allLevels) {
		if (form == null)
			return false;
		Vector<?> fields = allLevels ? form.getFieldNodes() : form.getFields();
		// A null list counts as no fields.
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i) instanceof TextFormField)
					return true;
			}
		}
		return false;
	}
}
