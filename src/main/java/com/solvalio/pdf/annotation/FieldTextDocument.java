/*
 * A Swing text Document for a rich text field that also maps each run's font source to a PDF font
 * entry in the given resources and returns the field's layout settings.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontSource;
import com.solvalio.pdf.font.cache.PDFFont;
import com.solvalio.pdf.objects.PdfDictionary;

import javax.swing.text.Document;

/**
 * The document of a rich text field being written: it resolves the fonts of its runs to PDF
 * fonts and gives the field's layout.
 */
public interface FieldTextDocument extends Document {
	/** The PDF font for a font source, added to the given resources; null when there is none. */
	PDFFont resolveFont(FontSource source, PdfDictionary resources) throws PDFException;

	FieldStyledDocument getStyledDocument();
}
