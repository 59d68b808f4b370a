/*
 * Gives documents a read-only page. All reading, rendering and printing come from PageInfo, and
 * adding an annotation always fails with a PDFException.
 */
package com.solvalio.catalog;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * The page a BaseDocument makes when its subclass does not make its own: it can be read, rendered
 * and printed, but not edited (editing pages is what document.Page adds).
 */
public class DefaultPage extends PageInfo {
	/**
	 * pageIndex is not kept; the index comes from the document's page list when asked for.
	 */
	public DefaultPage(BaseDocument doc, PageTreeWalker walker, PdfDictionary pageDict, int pageIndex) throws PDFException {
		super(doc, pageDict, walker);
	}

	@Override
	public void addAnnotation(AnnotationPaintable annotation) throws PDFException {
		throw new PDFException("The pages of this document cannot be edited.");
	}
}
