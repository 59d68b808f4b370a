/*
 * Carries one change to a document, passed to IDocumentListener.documentChanged. The fields are
 * set only by the constructors and have no setters.
 */
package com.solvalio.pdf;

import com.solvalio.document.PdfDocument;

/**
 * A change to a document. The type says what changed (for example 3 a page was inserted, 4 a page
 * was removed, 7 the security changed, 14 a file was embedded); the page index is -1 when the
 * change is not about one page. Data holds what the change is about, if anything.
 */
public class DocumentEvent {
	private PdfDocument document;
	private int type;
	private int pageIndex;
	private Object data;

	/**
	 * Leaves data null, for changes that carry nothing beyond the type and page index.
	 */
	public DocumentEvent(PdfDocument document, int type, int pageIndex) {
		this(document, type, pageIndex, null);
	}

	public DocumentEvent(PdfDocument document, int type, int pageIndex, Object data) {
		this.document = document;
		this.type = type;
		this.pageIndex = pageIndex;
		this.data = data;
	}

	public PdfDocument getDocument() {
		return document;
	}

	public int getType() {
		return type;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Object getData() {
		return data;
	}
}
