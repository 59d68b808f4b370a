/*
 * Checks a PDF signature whose Contents hold a raw RSA signature over the SHA-1 digest of the
 * signed ranges. start() parses the Cert entry into certificates, takes the first as the signer,
 * builds its chain and prepares a verifying Signature whose stream the base class feeds.
 * validate() then checks the signature value once, and checks the chain's trust at the signing
 * time on every call.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfObject;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.jcajce.io.OutputStreamFactory;

/**
 * A signature of the adbe.x509.rsa_sha1 kind: an RSA signature of the SHA-1 digest of the byte
 * ranges, with the signer's certificates in the Cert entry.
 */
public class X509SignatureHandler extends RangeSignatureHandler {
	private PdfObject certObject;
	private byte[] contents;
	private X509Certificate[] chain;
	private Signature signature;
	/**
	 * The cached result of Signature.verify, null until computed; verify resets the Signature, so
	 * a second call would not see the digest again.
	 */
	private Boolean verified;

	public X509SignatureHandler(PdfObject cert, PdfObject signTime, byte[] contents, Vector<ByteRange> byteRanges) throws PDFException {
		super(byteRanges, signTime);
		this.certObject = cert;
		this.contents = contents;
	}

	@Override
	protected OutputStream start() throws Exception {
		verified = null;
		List<X509Certificate> pool = new ArrayList<X509Certificate>();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		PdfArray certs = new PdfArray();
		// A single certificate string is wrapped in an array, so both forms go through one loop.
		if (certObject instanceof PdfArray)
			certs = (PdfArray) certObject;
		else
			certs.add(certObject);
		for (int i = 0; i < certs.size(); i++)
			pool.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(((PdfByteString) certs.getResolved(i)).getBytes())));
		// The first certificate is the signer; an empty Cert entry makes get(0) throw, which
		// initialize records as a failure.
		chain = SignatureRegistry.buildChain(pool.get(0), pool);
		signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(chain[0].getPublicKey());
		return OutputStreamFactory.createStream(signature);
	}

	@Override
	public SignatureValidity validate() {
		if (!completed || signatureValidity.getException() != null)
			return signatureValidity;
		try {
			if (verified == null) {
				ASN1InputStream in = new ASN1InputStream(contents);
				// Contents is a DER octet string, and its octets are the RSA signature value.
				verified = Boolean.valueOf(signature.verify(ASN1OctetString.getInstance(in.readObject()).getOctets()));
				in.close();
			}
			signatureValidity.setValidSignatureObject(verified.booleanValue());
			// Trust is checked on every call, while the signature value is checked only once.
			signatureValidity.setTrustedChain(SignatureRegistry.isTrusted(chain, signDate));
			signatureValidity.setTested(true);
		} catch (Exception e) {
			fail(e);
		}
		return signatureValidity;
	}

	public Certificate[] getSignerCertificates() {
		return chain;
	}
}
