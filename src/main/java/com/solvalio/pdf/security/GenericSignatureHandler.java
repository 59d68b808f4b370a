/*
 * Always fails, naming the Filter and SubFilter in the exception message.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;

/**
 * A signature of a kind that cannot be checked; it reports itself as failed.
 */
public class GenericSignatureHandler extends FailedSignatureValidity {

	public GenericSignatureHandler(String filter, String subFilter) {
		super(new PDFException("Unsupported signature type: " + filter + " " + subFilter));
	}
}
