/*
 * Holds everything a signing step needs. One of two constructors fills it and setters then adjust
 * it. Key material is either given directly or taken from a KeyStore entry. The appearance and
 * dictionary options start at PKCS#7, no certification, permission level 2 and no lock. Getters
 * return the stored objects themselves, so the key and the chain array are shared with the caller.
 */
package com.solvalio.pdf;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * What a signature is made with and how it looks: the private key and certificate chain of the
 * signer, the format, the texts of the signature dictionary, whether it certifies the document,
 * and the text shown in the signature field.
 */
public class SigningInformation {
	/** A PKCS#7 detached signature (adbe.pkcs7.detached). */
	public static final int FORMAT_PKCS7 = 0;
	/** A PAdES signature (ETSI.CAdES.detached). */
	public static final int FORMAT_PADES = 1;

	private PrivateKey privateKey;
	private Certificate[] certificateChain;
	/**
	 * Starts as FORMAT_PKCS7; setFormat stores any int without checking it against the two
	 * constants.
	 */
	private int format = FORMAT_PKCS7;
	private String reason;
	private String location;
	private String contactInfo;
	private String signatureAppearance;
	private boolean certifyingSignature;
	/**
	 * Stays 2 until setCertifyingSignature changes it, and that setter stores the level even when
	 * certifying is false.
	 */
	private int certificationPermissions = 2;
	private boolean lockDocument;

	/**
	 * @param certificateChain
	 *            the signer's certificate first
	 */
	public SigningInformation(PrivateKey privateKey, Certificate[] certificateChain) {
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
	}

	/**
	 * Takes the key and certificate chain of the given alias of a key store.
	 */
	public SigningInformation(KeyStore keyStore, String alias, String password) throws PDFException {
		try {
			// Inside the try so that every failure becomes a PDFException. A null password throws
			// NullPointerException here, a key that is not private (such as a secret key) fails
			// the cast, and a store that was never loaded makes getKey throw KeyStoreException.
			privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
			certificateChain = keyStore.getCertificateChain(alias);
		} catch (Exception e) {
			throw new PDFException("Cannot read the signing key: " + e.getMessage(), e);
		}
		// getKey returns null for an unknown alias and getCertificateChain returns null when the
		// alias has no chain, so both results are checked once the try has passed.
		if (privateKey == null || certificateChain == null)
			throw new PDFException("No signing key under alias " + alias);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public int getFormat() {
		return format;
	}

	/**
	 * @param format
	 *            FORMAT_PKCS7 or FORMAT_PADES
	 */
	public void setFormat(int format) {
		this.format = format;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * The text shown in the signature field; null shows the signer, the date and the reason.
	 */
	public String getSignatureAppearance() {
		return signatureAppearance;
	}

	public void setSignatureAppearance(String signatureAppearance) {
		this.signatureAppearance = signatureAppearance;
	}

	public boolean isCertifyingSignature() {
		return certifyingSignature;
	}

	/**
	 * Makes the signature certify the document, allowing afterwards the changes of the given
	 * level: 1 none, 2 filling in forms and signing, 3 also annotating.
	 */
	public void setCertifyingSignature(boolean certifyingSignature, int permissions) {
		this.certifyingSignature = certifyingSignature;
		this.certificationPermissions = permissions;
	}

	public int getCertificationPermissions() {
		return certificationPermissions;
	}

	/**
	 * Whether the signature field locks the whole document when it has no lock of its own.
	 */
	public boolean isLockDocument() {
		return lockDocument;
	}

	public void setLockDocument(boolean lockDocument) {
		this.lockDocument = lockDocument;
	}
}
