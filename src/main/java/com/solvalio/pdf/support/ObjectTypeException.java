/*
 * Defines a PDFException with a fixed message; PageLabels catches it and rethrows it wrapped.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;

/**
 * Signals a PDF value of another type than the one expected.
 */
public class ObjectTypeException extends PDFException {
	private static final long serialVersionUID = 1L;

	public ObjectTypeException() {
		super("Unexpected object type");
	}
}
