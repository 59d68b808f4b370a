/*
 * Prepares a page for saving by flushing it and does nothing else.
 */
package com.solvalio.document.support;

import com.solvalio.document.Page;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;

/**
 * Updates a page of an untagged document: the page writes its pending content into its
 * dictionary. The loader is the font loader of the document's writer.
 */
public class PlainPageUpdater implements PageUpdater {
	public PlainPageUpdater(FontLoader loader) {
	}

	public void update(Page page) throws PDFException {
		// Flushing writes the page's pending content into its dictionary.
		page.flush();
	}
}
