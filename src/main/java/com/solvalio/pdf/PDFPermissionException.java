/*
 * Derives from PDFException, so code that catches PDFException also catches it. It carries only a
 * message.
 */
package com.solvalio.pdf;

/**
 * Thrown when the document's permissions do not allow the requested operation.
 */
public class PDFPermissionException extends PDFException {
	public PDFPermissionException(String message) {
		super(message);
	}
}
