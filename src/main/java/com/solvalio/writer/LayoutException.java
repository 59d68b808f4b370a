/*
 * A PDFException raised when objects cannot be arranged for linearized output.
 */
package com.solvalio.writer;

import com.solvalio.pdf.PDFException;

/**
 * The objects of a document cannot be laid out for linearized output.
 */
public class LayoutException extends PDFException {
	public LayoutException(String message) {
		super(message);
	}
}
