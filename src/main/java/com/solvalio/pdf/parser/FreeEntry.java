/*
 * Entry for a free object number: preloading it fails, while every way of getting its object
 * returns null without an error.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.security.CryptContext;

/**
 * An entry for a free object number: a reference to it resolves to null.
 */
public class FreeEntry implements ObjectEntry2 {
	public void preload(XrefParser xrefParser, PdfRef ref) throws PDFException {
		// Preload is the only place where a reference to a free number is reported, because
		// getting the object never throws.
		throw new PDFException("Reference to a free object: " + ref);
	}

	public PdfObject getObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) {
		return null;
	}

	public PdfObject fetchObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) {
		return null;
	}

	public PdfObject resolveObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) {
		return null;
	}
}
