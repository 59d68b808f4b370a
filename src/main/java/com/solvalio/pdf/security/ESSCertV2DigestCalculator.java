/*
 * Only swaps the algorithm: SHA-256 with its NIST identifier instead of SHA-1.
 */
package com.solvalio.pdf.security;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

/**
 * The SHA-256 digest of a certificate, as an ESS signing-certificate-v2 attribute holds it by
 * default.
 */
public class ESSCertV2DigestCalculator extends ESSCertDigestCalculator {

	public ESSCertV2DigestCalculator() {
		super(NISTObjectIdentifiers.id_sha256, "SHA-256");
	}
}
