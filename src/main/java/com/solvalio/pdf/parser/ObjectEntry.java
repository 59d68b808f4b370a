/*
 * Maps the three ways of getting an object onto abstract reads that subclasses implement against
 * the document content. getObject goes to getEncryptedValues, fetchObject to
 * getEncryptedNonContents and resolveObject to getEncryptedStrings. Preloading only verifies the
 * header, so reading the object itself is left until it is asked for.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.security.CryptContext;

/**
 * An entry for an object that is read from the document content.
 */
public abstract class ObjectEntry implements ObjectEntry2 {
	/**
	 * Must throw when the object cannot be read, since preload reports unreadable objects only
	 * through it.
	 */
	public abstract void verifyHeader(XrefParser xrefParser, PdfRef ref) throws PDFException;

	public abstract PdfObject getEncryptedValues(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException;

	public abstract PdfObject getEncryptedStrings(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException;

	public abstract PdfObject getEncryptedNonContents(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException;

	public void preload(XrefParser xrefParser, PdfRef ref) throws PDFException {
		verifyHeader(xrefParser, ref);
	}

	public PdfObject getObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException {
		return getEncryptedValues(xrefParser, cryptContext, ref);
	}

	public PdfObject fetchObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException {
		return getEncryptedNonContents(xrefParser, cryptContext, ref);
	}

	/**
	 * Each getter only forwards, so the kind of decryption it gives depends entirely on the
	 * subclass's implementation of the matching abstract method.
	 */
	public PdfObject resolveObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) throws PDFException {
		return getEncryptedStrings(xrefParser, cryptContext, ref);
	}
}
