/*
 * Collects the flags that a signature check sets and turns them into a verdict and a localized
 * report. Checks that can fail start true, while the tested, trust and appended flags start false,
 * so an untouched object reads as not verified. isValid combines tested, the three checks and the
 * absence of an exception. getValidityText lists every finding, one per line.
 */
package com.solvalio.pdf;

import com.solvalio.pdf.support.Localizer;

/**
 * The result of checking a signature. A signature is valid when it was checked, its signature
 * object verifies, the signed bytes are unchanged and its byte range covers the file up to the
 * signature. Content appended after signing and an untrusted certificate chain are reported but
 * leave it valid.
 */
public class SignatureValidity {
	private boolean tested;
	/**
	 * These start true, so only a check that fails needs to call its setter.
	 */
	private boolean validSignatureObject = true;
	private boolean validDigest = true;
	private boolean validByteRange = true;
	private boolean contentAppended;
	private boolean docReconstructed;
	private boolean trustedChain;
	/**
	 * Neither this nor validPadesCertificate feeds into isValid or the report text.
	 */
	private boolean tsTrustedChain;
	private boolean validPadesCertificate;
	private Throwable exception;
	private String exceptionMessage;

	public boolean isValid() {
		// For example, a tested signature with validDigest false is invalid even if everything
		// else passed. contentAppended and trustedChain never affect the result.
		return tested && validSignatureObject && validDigest && validByteRange && exception == null;
	}

	/**
	 * The result in words: valid or not, followed by one line for each finding.
	 */
	public String getValidityText() {
		Localizer l = Localizer.INSTANCE;
		// An untested signature gets only this message, with no findings.
		if (!tested)
			return l.getString("SignatureNotVerified");
		StringBuffer sb = new StringBuffer(l.getString(isValid() ? "SignatureIsValid" : "SignatureIsNotValid"));
		// keys and found are parallel arrays: found[i] decides whether message i is added.
		String[] keys = { "InvalidSignatureContents", "SignatureDoesNotVerify", "DocumentAltered", "InvalidByteRange",
				"ContentAppended", "DocumentReconstructed", "UntrustedCertificateChain" };
		// A failed signature object is listed only when no exception was recorded, so one failure
		// is not reported twice. trustedChain starts false, so a tested signature lists an
		// untrusted chain unless setTrustedChain(true) was called.
		boolean[] found = { exception != null, !validSignatureObject && exception == null, !validDigest, !validByteRange,
				contentAppended, docReconstructed, !trustedChain };
		// The first finding follows ":\n- " and later ones follow "\n- ". For example, a valid but
		// untrusted signature gives the valid text, then ":\n- ", then the untrusted text.
		String separator = ":\n- ";
		for (int i = 0; i < keys.length; i++) {
			if (found[i]) {
				// For the exception finding, the stored message replaces the localized text when
				// it is not null.
				sb.append(separator).append(i == 0 && exceptionMessage != null ? exceptionMessage : l.getString(keys[i]));
				separator = "\n- ";
			}
		}
		return sb.toString();
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	public boolean isValidSignatureObject() {
		return validSignatureObject;
	}

	public void setValidSignatureObject(boolean validSignatureObject) {
		this.validSignatureObject = validSignatureObject;
	}

	/**
	 * Whether the digest of the signed bytes matches the signed one.
	 */
	public boolean isValidDigest() {
		return validDigest;
	}

	public void setValidDigest(boolean validDigest) {
		this.validDigest = validDigest;
	}

	public boolean isValidByteRange() {
		return validByteRange;
	}

	public void setValidByteRange(boolean validByteRange) {
		this.validByteRange = validByteRange;
	}

	/**
	 * Whether the file goes on after the signed bytes, that is, it was changed after signing.
	 */
	public boolean isContentAppended() {
		return contentAppended;
	}

	public void setContentAppended(boolean contentAppended) {
		this.contentAppended = contentAppended;
	}

	public boolean isDocReconstructed() {
		return docReconstructed;
	}

	public void setDocReconstructed(boolean docReconstructed) {
		this.docReconstructed = docReconstructed;
	}

	public boolean isTrustedChain() {
		return trustedChain;
	}

	public void setTrustedChain(boolean trustedChain) {
		this.trustedChain = trustedChain;
	}

	public boolean isTSTrustedChain() {
		return tsTrustedChain;
	}

	public void setTSTrustedChain(boolean tsTrustedChain) {
		this.tsTrustedChain = tsTrustedChain;
	}

	/**
	 * Whether the signed signing-certificate attribute of a CAdES signature matches the signer.
	 */
	public boolean isValidPadesCertificate() {
		return validPadesCertificate;
	}

	public void setValidPadesCertificate(boolean validPadesCertificate) {
		this.validPadesCertificate = validPadesCertificate;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * message may be null; the report then falls back to the localized InvalidSignatureContents
	 * text.
	 */
	public void setException(Throwable exception, String message) {
		this.exception = exception;
		this.exceptionMessage = message;
	}
}
