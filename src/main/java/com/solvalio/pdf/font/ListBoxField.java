/*
 * A choice field shown as a list box; its behaviour comes from ChoiceField, the factory builds the
 * dictionary through ComboBoxField.choiceDict, and script assignments are applied as a list of
 * values.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.geom.Rectangle2D;

/**
 * List box: a choice field without the combo flag; with the multi-select flag several values can
 * be selected.
 */
public class ListBoxField extends ChoiceField {
	public ListBoxField(AcroForm form, FormField parent, PdfDictionary dict, PdfResources dr, int objNum, int gen, NamedDestinations dests) throws PDFException {
		super(form, parent, dict, dr, objNum, gen, dests);
	}

	/** Creates a list box with one widget at rect, or from fieldDict when it is given. */
	public static ListBoxField create(AcroForm form, FormField parent, PdfDictionary fieldDict, String name, Rectangle2D rect, double pageHeight, int rotation) throws PDFException {
		// choiceDict builds the dictionary from fieldDict or from the name, rectangle, page height
		// and rotation; 0 is passed as its last argument, and resources and named destinations
		// come from the form.
		return new ListBoxField(form, parent, ComboBoxField.choiceDict(fieldDict, name, rect, pageHeight, rotation, 0), form.getResources(), 0, 0, form.getNamedDestinations());
	}

	@Override
	public String getTypeName() {
		return "List"; //$NON-NLS-1$
	}

	@Override
	protected void setValueFromScript(Object value) throws PDFException {
		// The script value is turned into a Vector by QJSUtil.getVector, so one or more entries
		// can be applied in a single applyValues call.
		applyValues(QJSUtil.getVector(value), false, true);
	}
}
