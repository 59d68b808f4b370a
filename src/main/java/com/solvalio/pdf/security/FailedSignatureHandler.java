/*
 * Always fails, with one fixed exception message; nothing is checked.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;

/**
 * The handler of a signature that the runtime cannot check, as when the cryptography library
 * fails to load; it reports itself as failed.
 */
public class FailedSignatureHandler extends FailedSignatureValidity {

	public FailedSignatureHandler() {
		super(new PDFException("The signature cannot be checked in this runtime."));
	}
}
