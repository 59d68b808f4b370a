/*
 * Collects the bytes written to its output stream in one MessageDigest and reports them with the
 * matching algorithm identifier. Each getDigest call resets the digest for the next certificate.
 */
package com.solvalio.pdf.security;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.io.OutputStreamFactory;
import org.bouncycastle.operator.DigestCalculator;

/**
 * The SHA-1 digest of a certificate, as an ESS signing-certificate attribute holds it.
 */
public class ESSCertDigestCalculator implements DigestCalculator {
	private AlgorithmIdentifier algorithm;
	private MessageDigest digest;

	public ESSCertDigestCalculator() {
		this(OIWObjectIdentifiers.idSHA1, "SHA-1");
	}

	/**
	 * A missing digest algorithm becomes an unchecked IllegalStateException.
	 */
	protected ESSCertDigestCalculator(ASN1ObjectIdentifier oid, String name) {
		algorithm = new AlgorithmIdentifier(oid);
		try {
			digest = MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithm;
	}

	public OutputStream getOutputStream() {
		// Every stream it returns feeds the same digest.
		return OutputStreamFactory.createStream(digest);
	}

	public byte[] getDigest() {
		return digest.digest();
	}
}
