/*
 * A single-method callback. The event's type and page index tell what changed.
 */
package com.solvalio.pdf;

/**
 * Receives the changes made to a document: pages added, moved or removed, layers, files,
 * security and so on.
 */
public interface IDocumentListener {
	public void documentChanged(DocumentEvent event);
}
