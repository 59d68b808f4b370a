package com.solvalio.pdf.security;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.permissions.EncryptionMethod;

/**
 * The security handler of an encrypted document: it checks the password and gives the cipher
 * for its strings and streams.
 */
public class CryptContext {
	private PdfDictionary encryptDictionary;
	private EncryptionAlgorithm algorithm;

	public CryptContext(PdfDictionary encryptDictionary, IPassword password, byte[] documentId) throws PDFException {
		this.encryptDictionary = encryptDictionary;
		throw new UnsupportedOperationException("Opening encrypted documents comes with issue 9");
	}

	public CryptContext(String userPassword, String ownerPassword, EncryptionMethod permissions, byte[] documentId, int keyLength) throws PDFException {
		this(userPassword, ownerPassword, permissions, documentId, keyLength, null, null);
	}

	public CryptContext(String userPassword, String ownerPassword, EncryptionMethod permissions, byte[] documentId, int keyLength,
			CryptContext current, String currentPassword) throws PDFException {
		throw new UnsupportedOperationException("Encrypting documents comes with issue 9");
	}

	public PdfDictionary getEncryptDictionary() {
		return encryptDictionary;
	}

	public EncryptionAlgorithm getAlgorithm() {
		return algorithm;
	}
}
