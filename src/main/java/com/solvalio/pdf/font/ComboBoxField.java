/*
 * Represents a combo box, a choice field with the combo flag set, and builds a fresh widget
 * dictionary for choice fields. Reading and changing the value rely on ChoiceField methods, to
 * which getSelectedValue, getDisplayText and the script setter delegate.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.support.PdfUtils;

import java.awt.geom.Rectangle2D;

/**
 * Combo box: a choice field with the combo flag, showing one selected value.
 */
public class ComboBoxField extends ChoiceField {
	/**
	 * 1 << 17 is 131072, the 18th bit of Ff counting from 1.
	 */
	public static final int COMBO_FLAG = 1 << 17;

	public ComboBoxField(AcroForm form, FormField parent, PdfDictionary dict, PdfResources dr, int objNum, int gen, NamedDestinations dests) throws PDFException {
		super(form, parent, dict, dr, objNum, gen, dests);
	}

	/** Creates a combo box with one widget at rect, or from fieldDict when it is given. */
	public static ComboBoxField create(AcroForm form, FormField parent, PdfDictionary fieldDict, String name, Rectangle2D rect, double pageHeight, int rotation) throws PDFException {
		// choiceDict gets COMBO_FLAG so that a new dictionary is marked as a combo box; a given
		// fieldDict keeps its own flags.
		return new ComboBoxField(form, parent, choiceDict(fieldDict, name, rect, pageHeight, rotation, COMBO_FLAG), form.getResources(), 0, 0, form.getNamedDestinations());
	}

	/** A new widget dictionary of a choice field with no options, unless fieldDict is given. */
	static PdfDictionary choiceDict(PdfDictionary fieldDict, String name, Rectangle2D rect, double pageHeight, int rotation, int flags) {
		// A given fieldDict is returned unchanged. A new one gets the widget entries, a Helvetica
		// 12 default appearance and an empty Opt array, so the field starts with no options.
		if (fieldDict == null) {
			fieldDict = new PdfDictionary();
			FormField.initWidget(fieldDict, name, FIELD_TYPE, rect, pageHeight, new PdfDictionary(), rotation, "/Helvetica 12 Tf 0 g"); //$NON-NLS-1$
			if (rect.getX() == 0 && rect.getY() == 0 && rect.getWidth() == 0 && rect.getHeight() == 0)
				fieldDict.put("Rect", PdfUtils.toPdfArray(rect)); //$NON-NLS-1$
			fieldDict.put("Opt", new PdfArray()); //$NON-NLS-1$
			if (flags != 0)
				fieldDict.put("Ff", new PdfInteger(flags)); //$NON-NLS-1$
		}
		return fieldDict;
	}

	@Override
	public String getTypeName() {
		return "ComboBox"; //$NON-NLS-1$
	}

	/** The selected export value, or null. */
	public String getSelectedValue() {
		return getValue();
	}

	/** The text shown for an export value. */
	public String getDisplayText(String exportValue) {
		return getDisplayValue(exportValue);
	}

	@Override
	protected void setValueFromScript(Object value) throws PDFException {
		// Unlike CheckBoxField, a null script value is passed on as null rather than mapped to a
		// state; other values are converted with QJSUtil.toString.
		applyValue(value == null ? null : QJSUtil.toString(value), false, true);
	}
}
