/*
 * Declares the steps a signature check goes through: initialize once, update with the file's
 * bytes, then complete to finish the digest and check it. validate can check again without new
 * bytes, and the three-argument validate does all the steps over one byte array. getValidity,
 * revalidate and getSignerCertificates read the outcome.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.SignatureValidity;

import java.security.cert.Certificate;

/**
 * Checks one signature of a document. The bytes of the file are given in order between
 * initialize and complete; those in the signed byte ranges make the digest that is checked.
 */
public interface SignatureHandler {
	/**
	 * Reads the signature and starts over; a failure is kept in the validity.
	 */
	void initialize();

	/**
	 * Adds bytes read at the given position of the file.
	 */
	void update(byte[] data, long position, int length);

	/**
	 * Ends the digest and checks the signature.
	 */
	void complete();

	/**
	 * Checks the signature against the digest made so far.
	 */
	SignatureValidity validate();

	/**
	 * Checks the signature over the whole file in data, leaving out the signature that lies from
	 * firstEnd up to secondStart.
	 */
	SignatureValidity validate(byte[] data, int firstEnd, int secondStart);

	SignatureValidity getValidity();

	/**
	 * Checks the signature again, for example after the trusted certificates changed.
	 */
	SignatureValidity revalidate();

	/**
	 * The signer certificate first, followed by the certificates that issued it; null when there
	 * is none.
	 */
	Certificate[] getSignerCertificates();
}
