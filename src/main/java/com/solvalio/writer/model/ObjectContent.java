/*
 * Holds the value written for a layout object; subclasses such as RemappableContent reach the
 * protected field to rewrite its references.
 */
package com.solvalio.writer.model;

import com.solvalio.pdf.objects.PdfObject;

/**
 * The value written as an indirect object of the linearized file.
 */
public class ObjectContent {
	protected PdfObject object;

	public ObjectContent(PdfObject object) {
		this.object = object;
	}

	public PdfObject getObject() {
		return object;
	}
}
