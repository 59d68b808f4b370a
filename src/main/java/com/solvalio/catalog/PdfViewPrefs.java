/*
 * Maps boolean preference keys onto entries of a viewer-preferences dictionary held by the
 * catalog; reads never create that dictionary, and the first write does.
 */
package com.solvalio.catalog;

import com.solvalio.pdf.DocumentViewPrefs;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

/**
 * Viewer preferences read from and written to the catalog's ViewerPreferences dictionary, which is
 * created when a preference is first set.
 */
public class PdfViewPrefs extends DocumentViewPrefs {
	private PdfDictionary catalog;
	private PdfDictionary prefs;

	public PdfViewPrefs(PdfDictionary catalog, PdfDictionary prefs) {
		this.catalog = catalog;
		this.prefs = prefs;
	}

	@Override
	public boolean getPreference(String key) throws PDFException {
		// With no dictionary the answer is false without a lookup; otherwise CharUtils.toBoolean
		// decides, with false as its fallback.
		return prefs != null && CharUtils.toBoolean(prefs.getResolved(key), false);
	}

	@Override
	public void setPreference(String key, boolean value) throws PDFException {
		if (prefs == null) {
			// The new dictionary is put into the catalog directly and kept in the field, so later
			// writes reuse it.
			prefs = new PdfDictionary();
			catalog.put("ViewerPreferences", prefs);
		}
		prefs.put(key, new PdfBoolean(value));
	}
}
