/*
 * Wraps a catalog Collection dictionary and returns it unchanged; it adds no reading or editing of
 * its own.
 */
package com.solvalio.catalog;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A PDF portfolio: the catalog's Collection dictionary, which presents the embedded files.
 */
public class Portfolio {
	private PdfDictionary collection;

	public Portfolio(PdfDictionary collection) {
		this.collection = collection;
	}

	public PdfDictionary getDictionary() {
		return collection;
	}

}
