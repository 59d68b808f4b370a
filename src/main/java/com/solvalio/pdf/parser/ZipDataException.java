/*
 * Wraps a ZipException as a PDFException, keeping its message and the exception itself as the
 * cause.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;

import java.util.zip.ZipException;

/**
 * Signals damaged Flate data in a stream.
 */
public class ZipDataException extends PDFException {
	private static final long serialVersionUID = 1L;

	public ZipDataException(ZipException cause) {
		super(cause.getMessage(), cause);
	}
}
