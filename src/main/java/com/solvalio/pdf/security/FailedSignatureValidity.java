/*
 * Serves as the signature handler for a signature whose contents could not be read. The
 * constructor fixes a failed, already-tested validity that carries the cause, and every validate,
 * revalidate and getValidity call returns that same object while the digest-feeding methods do
 * nothing.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.support.Localizer;

import java.security.cert.Certificate;

public class FailedSignatureValidity implements SignatureHandler {
	
	/**
	 * The validity text is overridden so it always reads as not valid, with the invalid-contents
	 * reason, whatever the setters record.
	 */
	private SignatureValidity validity = new SignatureValidity() {
		@Override
		public String getValidityText() {
			return Localizer.INSTANCE.getString("SignatureIsNotValid") + ":\n- " + Localizer.INSTANCE.getString("InvalidSignatureContents");
		}
	};
	
	public FailedSignatureValidity(Throwable e){
		validity.setValidSignatureObject(false);
		validity.setTested(true);
		validity.setException(e, Localizer.INSTANCE.getString("InvalidSignatureContents"));
	}
	
	@Override
	public void initialize() {
		// nothing to read: the result is fixed
	}

	@Override
	public void update(byte[] data, long position, int length) {
		// no digest is made
	}

	@Override
	public void complete() {
		// nothing to check
	}

	@Override
	public SignatureValidity validate() {
		return validity;
	}
	
	@Override
	public SignatureValidity validate(byte[] signedData, int endNonsignatureEnd, int signatureStart) {
		return validity;
	}
	
	@Override
	public SignatureValidity getValidity() {
		return validity;
	}
	
	@Override
	public SignatureValidity revalidate() {
		return validity;
	}
	
	@Override
	public Certificate[] getSignerCertificates() {
		return null;
	}
}
