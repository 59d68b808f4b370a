/*
 * Called once for each page just before it prints, with the document and the page's index.
 */
package com.solvalio.pdf;

import com.solvalio.catalog.BaseDocument;

/**
 * Told about each page just before it is printed.
 */
public interface PrintListener {
	public void pagePrinting(BaseDocument document, int pageIndex);
}
