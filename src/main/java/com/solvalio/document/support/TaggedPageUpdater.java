/*
 * Flushes a page, then gives it structure tab order when the catalog has a structure tree and the
 * page has annotations.
 */
package com.solvalio.document.support;

import com.solvalio.document.PdfDocument;
import com.solvalio.document.Page;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;

/**
 * Updates a page before saving as PlainPageUpdater does; in a document with a structure tree a
 * page with annotations also gets the structure tab order (Tabs /S) when it names none.
 */
public class TaggedPageUpdater implements PageUpdater {
	private PdfDictionary catalog;

	public TaggedPageUpdater(PdfDocument document, PdfDictionary catalog) {
		this.catalog = catalog;
	}

	public void update(Page page) throws PDFException {
		// Flushing comes first, so the dictionary checked below is the one that will be saved.
		page.flush();
		PdfDictionary dict = page.getPageDict();
		// A Tabs entry that is already present is never overwritten. A missing, empty or non-array
		// Annots leaves the page unchanged.
		if (catalog.getResolved("StructTreeRoot") != null && dict.getResolved("Tabs") == null
				&& dict.getResolved("Annots") instanceof PdfArray && ((PdfArray) dict.getResolved("Annots")).size() > 0)
			dict.put("Tabs", new PdfName("S"));
	}
}
