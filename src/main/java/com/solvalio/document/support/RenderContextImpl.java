/*
 * Wraps a BaseDocument so code that needs the document context can reach it through getDocument.
 */
package com.solvalio.document.support;

import com.solvalio.catalog.BaseDocument;

/**
 * The document-level context of a document: the context in which its pages and annotations are
 * shown and edited.
 */
public class RenderContextImpl {
	private BaseDocument document;

	public RenderContextImpl(BaseDocument document) {
		this.document = document;
	}

	public BaseDocument getDocument() {
		return document;
	}
}
