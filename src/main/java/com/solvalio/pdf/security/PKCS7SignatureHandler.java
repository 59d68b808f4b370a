/*
 * Checks a CMS signature through the base class, then checks any timestamp token in the signer's
 * unsigned attributes. That token counts as trusted only if it verifies with its own certificate,
 * stamps the signature value and that certificate is trusted at the stamp time.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;

/**
 * A signature of the adbe.pkcs7.detached or adbe.pkcs7.sha1 kind. A timestamp token in its
 * unsigned attributes is checked too.
 */
public class PKCS7SignatureHandler extends CMSSignatureValidity {

	public PKCS7SignatureHandler(byte[] contents, Vector<ByteRange> byteRanges, PdfObject signTime, PdfDictionary dss) throws PDFException {
		super(contents, byteRanges, signTime, dss);
	}

	/**
	 * The timestamp token of the signature, or null.
	 */
	public TimeStampToken getTimestampToken() {
		SignerInformation signer = getSignerInformation();
		if (signer == null || signer.getUnsignedAttributes() == null)
			return null;
		// Only the first value of the signature timestamp attribute is read.
		Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		if (attribute == null)
			return null;
		try {
			// A value that does not parse as a timestamp token gives null.
			return new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Besides the signature, a timestamp token counts as trusted when it is signed by a trusted
	 * authority and stamps the signature value.
	 */
	@Override
	public SignatureValidity validate() {
		SignatureValidity validity = super.validate();
		TimeStampToken token = getTimestampToken();
		if (token != null) {
			try {
				// The TSA certificate is the one in the token that matches its signer ID. If there
				// is none, next throws and the catch marks the timestamp as not trusted.
				X509CertificateHolder tsa = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
				X509Certificate cert = new JcaX509CertificateConverter().getCertificate(tsa);
				token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
				String digestName = token.getTimeStampInfo().getMessageImprintAlgOID().getId();
				// The digest named by the token is taken over the signature bytes of the signer,
				// not over the signed data. A lookup failure also ends in the catch.
				byte[] imprint = MessageDigest.getInstance(digestName).digest(getSignerInformation().getSignature());
				// Trust is checked at the generation time of the token. Without a token, the
				// timestamp flag is left unchanged.
				validity.setTSTrustedChain(Arrays.areEqual(imprint, token.getTimeStampInfo().getMessageImprintDigest())
						&& SignatureRegistry.isTrusted(new X509Certificate[] { cert }, token.getTimeStampInfo().getGenTime()));
			} catch (Exception e) {
				validity.setTSTrustedChain(false);
			}
		}
		return validity;
	}
}
