/*
 * Static value comparison of two font dictionaries: the same object, or both null, counts as
 * equal, and exactly one null never does.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Compares font dictionaries by value.
 */
public class DictionaryComparer {

	public static boolean isEqual(PdfDictionary a, PdfDictionary b) throws PDFException {
		if (a == b) {
			return true;
		}
		return a != null && b != null && a.equalsValue(b);
	}
}
