/*
 * Turns on a document's JavaScript on demand through one static method. It acts only on a
 * BaseDocument that has no engine yet and whose JavaScript was not switched off.
 */
package com.solvalio.pdf.support;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.PdfDocument;

/**
 * Makes the JavaScript engine of a document ready before field scripts run.
 */
public final class ScriptEnvironment {
	private ScriptEnvironment() {
	}

	/**
	 * Starts JavaScript for the document if it has no engine yet and scripts are allowed for it,
	 * unless JavaScript was switched off on it.
	 */
	public static void prepare(PdfDocument document) throws PDFException {
		// The instanceof test guards the casts. Once an engine exists, later calls do nothing.
		if (document instanceof BaseDocument && ((BaseDocument) document).getJavaScriptEngine() == null
				&& !((BaseDocument) document).isJavaScriptSwitchedOff())
			((BaseDocument) document).enableJavaScriptIfAllowed();
	}
}
