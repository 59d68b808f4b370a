package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.security.CryptContext;

/**
 * An entry of the cross reference table: how to get the object of one reference.
 */
public interface ObjectEntry2 {
	/**
	 * Checks that the object can be read; throws when it cannot.
	 */
	void preload(XrefParser xrefParser, PdfRef ref) throws PDFException;

	/**
	 * The object, with its strings and streams decrypted.
	 */
	PdfObject getObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException;

	/**
	 * The object, decrypted except for the Contents of a signature.
	 */
	PdfObject fetchObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException;

	/**
	 * The object, with its strings decrypted one by one.
	 */
	PdfObject resolveObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException;
}
