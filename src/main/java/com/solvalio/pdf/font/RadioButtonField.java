/*
 * Radio button group field that takes its behaviour from CheckBoxField and changes only the flags
 * used at creation and the type name.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.geom.Rectangle2D;

/**
 * Radio button group: a button field with the radio flag whose widgets have distinct on states;
 * its value is the on state of the selected widget, or "Off".
 */
public class RadioButtonField extends CheckBoxField {
	/** Radio (1 << 15) and NoToggleToOff (1 << 14) field flags. */
	public static final int RADIO_FLAGS = (1 << 15) | (1 << 14);

	public RadioButtonField(AcroForm form, FormField parent, PdfDictionary dict, PdfResources dr, int objNum, int gen, NamedDestinations dests) throws PDFException {
		super(form, parent, dict, dr, objNum, gen, dests);
	}

	/** Creates a radio button group with one widget at rect, or from fieldDict when it is given. */
	public static RadioButtonField create(AcroForm form, FormField parent, PdfDictionary fieldDict, String name, Rectangle2D rect, double pageHeight, int rotation) throws PDFException {
		// RADIO_FLAGS is 32768 + 16384 = 49152, so a group created here has both the radio and
		// NoToggleToOff flags set.
		return new RadioButtonField(form, parent, buttonDict(fieldDict, name, rect, pageHeight, rotation, RADIO_FLAGS), form.getResources(), 0, 0, form.getNamedDestinations());
	}

	@Override
	public String getTypeName() {
		// Overrides the name inherited from CheckBoxField.
		return "RadioButtonGroup"; //$NON-NLS-1$
	}
}
