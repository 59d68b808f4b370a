/*
 * Gives classes in this package the page dictionary of a Page.
 */
package com.solvalio.document;

/**
 * Access to the page dictionary of a page from this package.
 */
class PageAccess {
	static com.solvalio.pdf.objects.PdfDictionary getPageDictionary(Page page) {
		return page.getPageDict();
	}
}
