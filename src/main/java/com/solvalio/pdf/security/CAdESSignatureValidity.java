/*
 * Extends the CMS signature check with a test of the signed signing-certificate attribute. After
 * the inherited validation it digests the encoded signer certificate and compares the result with
 * the first certificate hash in that attribute, storing the outcome as the PAdES certificate flag.
 * The inherited CMS result stands whatever this extra test finds. Errors while reading the
 * certificate mark the signature object invalid and attach the exception.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.util.Diagnostics;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;

public class CAdESSignatureValidity extends CMSSignatureValidity {
	/**
	 * The attribute under this OID is parsed as a SigningCertificate and checked first; the V2 OID
	 * below is used only when this one is absent.
	 */
	private static final ASN1ObjectIdentifier CADES_OID = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.12"); //$NON-NLS-1$	
	private static final ASN1ObjectIdentifier CADES_V2_OID = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.47"); //$NON-NLS-1$
	
	public CAdESSignatureValidity(byte[] contents, Vector<ByteRange> signatureSet, PdfObject signatureObject, PdfDictionary sigDict) throws PDFException {
		super(contents, signatureSet, signatureObject, sigDict);
	}

	@Override
	public SignatureValidity validate() {
		SignatureValidity validity = super.validate();
		
		/*
		 * CAdES requires a x509 hash to be signed along with other signature attributes
		 */
		try {
			/*
			 * In-valid CAdES signatures are as valid as any other CMS signatures.
			 */
			validity.setValidPadesCertificate(checkSigningCertificateHash());
		} catch (CertificateEncodingException e) {
			// Unlike a hash mismatch, a reading error invalidates the signature object and keeps
			// the exception for the validity text. The catch-all clause also logs it.
			signatureValidity.setValidSignatureObject(false);
			signatureValidity.setException(e, "Error reading certificate encoding.");
		} catch (IOException e) {
			signatureValidity.setValidSignatureObject(false);
			signatureValidity.setException(e, "Error reading certifcate.");
		} catch (Throwable t) {
			Diagnostics.logException(t);
			signatureValidity.setValidSignatureObject(false);
			signatureValidity.setException(t, "Error reading CAdES Signature.");
		}
		
		return validity;
	}
	
	/**
	 * Returns false when there is no signer, no signed attributes, or neither signing-certificate
	 * attribute. Otherwise the result is whether the two hashes are equal byte for byte.
	 */
	private boolean checkSigningCertificateHash() throws CertificateEncodingException, IOException {
		SignerInformation signer = getSignerInformation();
		Store certMatchers = signedData.getCertificates();
		X509Certificate certificate = findSignerCertificate(certMatchers, signer);
		if (signer != null) {
			AttributeTable attTable = signer.getSignedAttributes();
			if (attTable != null) {
				Attribute attribute = attTable.get(CADES_OID);
				if (attribute != null) {
					DigestCalculator dCalc = new ESSCertDigestCalculator();
					OutputStream os = dCalc.getOutputStream();
					// The digest runs over the certificate's full encoding, and only the first
					// entry of the attribute's certificate list is compared, so that entry is the
					// one that has to match.
					os.write(certificate.getEncoded());
					os.close();
					byte[] a0 = dCalc.getDigest();
					SigningCertificate c = SigningCertificate.getInstance(attribute.getAttributeValues()[0]);
					byte[] a1 = c.getCerts()[0].getCertHash();
					return Arrays.areEqual(a0, a1);
				} else {
					attribute = attTable.get(CADES_V2_OID);
					if (attribute != null) {
						// Same comparison using the V2 digest calculator, because the two
						// attribute forms are digested by different calculators.
						DigestCalculator dCalc = new ESSCertV2DigestCalculator();
						OutputStream os = dCalc.getOutputStream();
						os.write(certificate.getEncoded());
						os.close();
						byte[] a0 = dCalc.getDigest();
						SigningCertificateV2 c = SigningCertificateV2.getInstance(attribute.getAttributeValues()[0]);
						byte[] a1 = c.getCerts()[0].getCertHash();
						return Arrays.areEqual(a0, a1);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Converts the first certificate in the store whose identifier matches the signer's SID.
	 * Returns null when the store is null, nothing matches, or the conversion fails; in that last
	 * case the stack trace is printed.
	 */
	private X509Certificate findSignerCertificate(Store certMatcher, SignerInformation signer) {
		// Find signer cert
		if (certMatcher != null) {
			Collection<X509CertificateHolder> certMatches = certMatcher.getMatches(signer.getSID());
			Iterator<X509CertificateHolder> it = certMatches.iterator();
			try {
				if (it.hasNext()) {
					JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
					X509Certificate signerCertificate = certConverter.getCertificate(it.next());
					return signerCertificate;
				}
			} catch (CertificateException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
