/*
 * Pairs an image's properties dictionary with its document; both are fixed at construction and
 * returned as given, with no checks or copies.
 */
package com.solvalio.render.props;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * The properties dictionary attached to an image XObject, with the document it belongs to.
 */
public class ImageProperties {
	private final PdfDictionary dictionary;
	private final BaseDocument document;

	public ImageProperties(PdfDictionary dictionary, BaseDocument document) {
		this.dictionary = dictionary;
		this.document = document;
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	public BaseDocument getDocument() {
		return document;
	}
}
