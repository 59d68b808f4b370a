/*
 * Supplies what the linearized writer takes from a document: trailer, catalog, page dictionaries
 * in order, and optional encryption and signature, either of which may be null.
 */
package com.solvalio.writer;

import com.solvalio.document.sign.SignatureHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.security.CryptContext;

import java.util.List;

/**
 * The document a linearized file is written from.
 */
public interface DocumentSource {
	/**
	 * The trailer from which the catalog and the rest are reached.
	 */
	PdfDictionary getTrailer();

	PdfDictionary getCatalog() throws PDFException;

	/**
	 * The page dictionaries in page order; each is an indirect object.
	 */
	List<PdfDictionary> getPageDictionaries();

	/**
	 * The encryption the output is written with, or null.
	 */
	CryptContext getEncryption();

	/**
	 * The signature dictionary to sign once the file is written, or null.
	 */
	SignatureHandler getSignatureField();
}
