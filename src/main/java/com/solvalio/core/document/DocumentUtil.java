/*
 * Gives form code two lookups per document: demo status and the document's object table.
 */
package com.solvalio.core.document;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.core.CoreLicense;
import com.solvalio.pdf.parser.XrefParser;

/**
 * Document helpers for the form code: the licence state and the object table of a document.
 */
public final class DocumentUtil {
	private DocumentUtil() {
	}

	/**
	 * Whether the library runs in demo mode for the document: true unless a licence key was
	 * activated (PdfDocument.activate).
	 */
	public static boolean isDemo(BaseDocument document) {
		// Depends only on the static CoreLicense state, so the document passed in does not change
		// the answer.
		return !CoreLicense.isLicensed();
	}

	public static XrefParser getXrefParser(BaseDocument document) {
		return document.getParser();
	}
}
