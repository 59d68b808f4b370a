/*
 * Clears leftovers of a removed form from the catalog: first the NeedsRendering entry, then the
 * XFA check through NameTreeUtil.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Removes what belongs to a form from the catalog once the AcroForm entry is gone: the
 * NeedsRendering flag and the XFA check script that XFA forms put in the JavaScript names.
 */
public class AcroFormRemover {
	public static void remove(PdfDictionary catalog) throws PDFException {
		catalog.removeIgnoreCase("NeedsRendering");
		NameTreeUtil.removeXfaCheck(catalog);
	}
}
