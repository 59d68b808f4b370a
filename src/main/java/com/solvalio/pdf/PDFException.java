/*
 * The checked exception used across the library. The two-argument form keeps the underlying cause.
 */
package com.solvalio.pdf;

/**
 * Signals an error while reading, interpreting or writing a PDF document.
 */
public class PDFException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFException(String message) {
		super(message);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
