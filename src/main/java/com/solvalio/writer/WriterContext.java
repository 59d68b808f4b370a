/*
 * Holds the trailer, pages, encryption and signature given at construction and returns them
 * unchanged; only the catalog is derived, by resolving the trailer's Root entry.
 */
package com.solvalio.writer;

import com.solvalio.document.sign.SignatureHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.security.CryptContext;

import java.util.List;

/**
 * A document given by its trailer and page dictionaries.
 */
public class WriterContext implements DocumentSource {
	private PdfDictionary trailer;
	private List<PdfDictionary> pages;
	private CryptContext encryption;
	private SignatureHandler signature;

	public WriterContext(PdfDictionary trailer, List<PdfDictionary> pages, CryptContext encryption, SignatureHandler signature) {
		this.trailer = trailer;
		// The list is kept by reference, so later changes by the caller show through
		// getPageDictionaries.
		this.pages = pages;
		this.encryption = encryption;
		this.signature = signature;
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}

	public PdfDictionary getCatalog() throws PDFException {
		// A Root that resolves to something other than a dictionary fails the cast with a
		// ClassCastException.
		return (PdfDictionary) trailer.getResolved("Root");
	}

	public List<PdfDictionary> getPageDictionaries() {
		return pages;
	}

	public CryptContext getEncryption() {
		return encryption;
	}

	public SignatureHandler getSignatureField() {
		return signature;
	}
}
