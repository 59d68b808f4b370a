/*
 * Contract for on-screen editors of fields and annotations: it gives access to the edited document
 * and its change listener, plus a reload hook.
 */
package com.solvalio.pdf.actions;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.IDocumentListener;

/**
 * A Swing component that edits a form field or annotation on screen.
 */
public interface FieldComponentEditor {
	/**
	 * The listener told about changes the editor makes to the document.
	 */
	public IDocumentListener getDocumentListener();

	public PdfDocument getDocument();

	/**
	 * Reloads the editor from its annotation after the annotation changed.
	 */
	public void updateFromAnnotation();
}
