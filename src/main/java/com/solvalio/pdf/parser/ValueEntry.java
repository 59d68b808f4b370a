/*
 * Returns the held object unchanged from all three getters; nothing is read or decrypted, and
 * preloading cannot fail.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.security.CryptContext;

/**
 * An entry for an object held in memory: one that was added or changed.
 */
public class ValueEntry implements ObjectEntry2 {
	private PdfObject value;

	/**
	 * value may be null; the getters then return null as FreeEntry does, but preload does not
	 * throw.
	 */
	public ValueEntry(PdfObject value) {
		this.value = value;
	}

	public PdfObject getValue() {
		return value;
	}

	public void preload(XrefParser xrefParser, PdfRef ref) {
		// the value is in memory already
	}

	public PdfObject getObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) {
		return value;
	}

	public PdfObject fetchObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) {
		return value;
	}

	public PdfObject resolveObject(XrefParser xrefParser, CryptContext cryptContext, PdfRef ref) {
		return value;
	}
}
