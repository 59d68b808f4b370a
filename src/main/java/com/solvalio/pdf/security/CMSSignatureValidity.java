/*
 * Checks a CMS signature over the signed byte ranges of a PDF. start parses Contents into
 * CMSSignedData, takes the first signer and returns a digest stream for that signer's algorithm.
 * validate gives a final answer only once the base class marks the data completed. It then checks
 * the digest, the signer's signature and the certificate chain, and records each result in the
 * shared signatureValidity. A detached signature is verified against the computed digest, and an
 * encapsulated one by comparing its content with that digest.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Arrays;

/**
 * A CMS (PKCS#7) signature: detached over the byte ranges, or (adbe.pkcs7.sha1) over their SHA-1
 * digest held in the signature.
 */
public class CMSSignatureValidity extends RangeSignatureHandler {
	protected byte[] contents;
	/** The document security store, whose certificates help build the chain; may be null. */
	protected PdfDictionary dss;
	/**
	 * Stays null until start has parsed the signature; until then getSignerInformation returns
	 * null.
	 */
	protected CMSSignedData signedData;
	private ContentInfo signature;
	private DigestCalculator digest;
	/**
	 * Digest of the byte ranges, taken from the calculator once and kept for later validate calls;
	 * start clears it for a new run.
	 */
	private byte[] rangeDigest;

	public CMSSignatureValidity(byte[] contents, Vector<ByteRange> byteRanges, PdfObject signTime, PdfDictionary dss) throws PDFException {
		super(byteRanges, signTime);
		this.contents = contents;
		this.dss = dss;
	}

	@Override
	protected OutputStream start() throws Exception {
		rangeDigest = null;
		// Contents is padded with zeros after the signature
		ASN1InputStream in = new ASN1InputStream(contents);
		// readObject takes only the first DER object, so the padding after it is never parsed.
		signature = ContentInfo.getInstance(in.readObject());
		in.close();
		signedData = new CMSSignedData(signature);
		SignerInformation signer = getSignerInformation();
		if (signer == null)
			throw new PDFException("The signature has no signer.");
		// Uses the digest algorithm the signer declares, so the ranges are hashed the way the
		// signer hashed them.
		digest = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(signer.getDigestAlgOID())));
		return digest.getOutputStream();
	}

	@Override
	public SignatureValidity validate() {
		// Before all ranges are digested, or after a failure, the result so far is returned
		// unchanged.
		if (!completed || signatureValidity.getException() != null)
			return signatureValidity;
		try {
			if (rangeDigest == null)
				rangeDigest = digest.getDigest();
			SignerInformation signer = getSignerInformation();
			// The first certificate that matches the signer's identifier; if there is none, next()
			// throws and the catch below turns that into a failure.
			X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
			// No signed content means a detached signature: the CMS data is rebuilt with the range
			// digest as the signer's precomputed hash, so verify checks the signed digest against
			// it.
			if (signedData.getSignedContent() == null) {
				Map<String, byte[]> hashes = new HashMap<String, byte[]>();
				hashes.put(signer.getDigestAlgOID(), rangeDigest);
				signer = new CMSSignedData(hashes, signature).getSignerInfos().get(signer.getSID());
			} else {
				// The signed content is the digest of the byte ranges.
				signatureValidity.setValidDigest(Arrays.areEqual((byte[]) signedData.getSignedContent().getContent(), rangeDigest));
			}
			try {
				// verify checks both the digest and the signature value; a digest mismatch is
				// recorded as an invalid digest rather than as a failure.
				signatureValidity.setValidSignatureObject(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			} catch (CMSSignerDigestMismatchException e) {
				signatureValidity.setValidDigest(false);
			}
			// Trust is judged at signDate, which comes from the base class.
			signatureValidity.setTrustedChain(SignatureRegistry.isTrusted(getSignerCertificates(), signDate));
			signatureValidity.setTested(true);
		} catch (Throwable e) {
			fail(e);
		}
		return signatureValidity;
	}

	/**
	 * The signature algorithm, for example SHA256WITHRSA; null before the signature is read.
	 */
	public String getHandlerName() {
		SignerInformation signer = getSignerInformation();
		// The name is built from the signer's digest algorithm and signature algorithm
		// identifiers.
		return signer == null ? null
				: new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(signer.getDigestAlgorithmID(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(signer.getEncryptionAlgOID())));
	}

	/**
	 * The first signer, or null.
	 */
	protected SignerInformation getSignerInformation() {
		if (signedData == null || signedData.getSignerInfos().size() == 0)
			return null;
		// Only the first signer is ever used, even when the data holds several.
		return signedData.getSignerInfos().getSigners().iterator().next();
	}

	public Certificate[] getSignerCertificates() {
		SignerInformation signer = getSignerInformation();
		if (signer == null)
			return null;
		try {
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
			List<X509Certificate> pool = new ArrayList<X509Certificate>();
			// getMatches(null) returns every certificate in the CMS data, and these seed the pool
			// for chain building.
			Collection<?> all = signedData.getCertificates().getMatches(null);
			for (Iterator<?> it = all.iterator(); it.hasNext();)
				pool.add(converter.getCertificate((X509CertificateHolder) it.next()));
			PdfArray certs = dss == null ? null : (PdfArray) dss.getResolved("Certs");
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// Certificates from the document security store join the pool, each parsed as X.509
			// from its decoded stream.
			for (int i = 0; certs != null && i < certs.size(); i++)
				pool.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(((PdfStream) certs.getResolved(i)).getDecodedData())));
			X509CertificateHolder signerCert = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
			return SignatureRegistry.buildChain(converter.getCertificate(signerCert), pool);
		} catch (Exception e) {
			return null;
		}
	}
}
