/*
 * Reports whether page stamping runs licensed by reading the global CoreLicense state.
 */
package com.solvalio.core.page;

import com.solvalio.core.CoreLicense;
import com.solvalio.pdf.document.PdfDocument;

/**
 * The licence check of page stamping.
 */
public class DocumentLicense {
	private DocumentLicense() {
	}

	/**
	 * True only when PdfDocument.activate accepted a key; otherwise the document is in demo mode.
	 */
	public static boolean isLicensed(PdfDocument doc) {
		// The doc argument is not read, so every document gets the same answer.
		return CoreLicense.isLicensed();
	}
}
