// Stand-in for the viewer host (not part of this library): the viewer's controller, with the
// members that opening an attached PDF calls.
package com.solvalio.viewer;

import com.solvalio.pdf.source.PDFSource;

public class ViewerController {
	private final DocumentHandler documentHandler = new DocumentHandler();

	public DocumentHandler getDocumentHandler() {
		return documentHandler;
	}

	public void handleError(String message, Throwable t) {
		System.err.println(message + ": " + t);
	}

	public static class DocumentHandler {
		private PDFSource opened;

		public void openDoc(PDFSource source) {
			opened = source;
		}
	}
}
