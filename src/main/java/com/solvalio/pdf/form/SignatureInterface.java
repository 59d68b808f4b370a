/*
 * Declares a signature field: the signer name, date, location, reason and contact details of its
 * signature, whether it certifies the document and its validity, and removal of the signature.
 * String entries can be read and written by key, apart from the entries of the signature value
 * dictionary.
 */
package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;

import java.util.Date;

/**
 * A signature field and the values of its signature dictionary.
 */
public interface SignatureInterface extends FormNode {
	Date getSignDate();

	String getSignerName();

	String getLocation();

	String getReason();

	String getContactInfo();

	boolean isCertified();

	SignatureValidity getValidity();

	/** Removes the signature value; false when the field was not signed. */
	boolean clearSignature();

	void removeSignature() throws PDFException;

	void setStringEntry(String key, String value) throws PDFException;

	String getStringEntry(String key) throws PDFException;

	/** A string entry of the signature value dictionary. */
	String getStringValue(String key) throws PDFException;
}
