/*
 * Holds a value in memory in place of a table entry: resolving returns the held value, getXref is
 * always null, and equality is identity, so two detached references to the same value stay
 * distinct keys.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.XrefParser;

/**
 * A reference to a value that belongs to no document yet. When the container that holds it is
 * added to a document, the value is registered there as a new indirect object.
 */
public class DetachedRef extends PdfRef {
	private PdfObject value;

	public DetachedRef(PdfObject value) {
		super(null, 0, 0);
		this.value = value;
		// The container's parent becomes this reference, so its markModified climbs to here and,
		// finding getXref null, stores nothing.
		if (value instanceof DirectValue)
			((DirectValue) value).setParent(this);
	}

	@Override
	public PdfObject resolve() throws PDFException {
		// A held reference is resolved further; an empty holder gives null.
		return value == null ? null : value.resolve();
	}

	@Override
	public PdfObject resolveLoaded() throws PDFException {
		return resolve();
	}

	@Override
	public PdfObject resolveNew() throws PDFException {
		return resolve();
	}

	@Override
	public boolean isCached() {
		return value != null;
	}

	@Override
	public void set(PdfObject value) {
		this.value = value;
	}

	@Override
	public XrefParser getXref() {
		return null;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object o) {
		return o == this;
	}

	@Override
	public boolean isEqualTo(PdfObject obj) {
		return obj == this;
	}
}
