/*
 * Builds small signed PDFs in memory and verifies them the way a reader would. signed() writes a
 * new document whose catalog holds the signature dictionary under Sig, encrypts it if asked, and
 * returns the saved bytes. check() parses those bytes, rebuilds the two byte ranges from ByteRange
 * and streams the whole file through a CMS handler chosen by SubFilter. The RSA key and
 * self-signed certificate made once in makeKey are shared by every test, which only read them. The
 * tests cover the PKCS#7 and PAdES formats, four encryption settings, DocMDP permissions, a
 * changed byte, appended bytes and a raw X.509 RSA-SHA1 signature checked directly.
 */
package com.solvalio.pdf.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.permissions.PermissionSettings;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.writer.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signing a saved document with a key and self-signed certificate made here, and checking the
 * signature.
 */
public class SignatureTest {
	/**
	 * One 2048-bit RSA pair for the whole class, set before any test runs; both the certificate
	 * and every signature use it.
	 */
	public static KeyPair keys;
	/**
	 * Certificate over the public key of keys; tests compare the handler's first signer
	 * certificate against it.
	 */
	public static X509Certificate cert;

	@BeforeAll
	public static void makeKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer, O=Solvalio");
		// The validity window is measured from the current clock, 86400000 ms being one day, so
		// the certificate is already valid when the tests run and stays valid for a year.
		long now = System.currentTimeMillis();
		// Issuer and subject are the same name, serial 1, and the certificate is signed with its
		// own private key, which is why the checks below report an untrusted chain.
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(now - 86400000L), new Date(now + 86400000L * 365), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/** A new document with a signature of the given format, saved, encrypted unless encryption is -1. */
	static byte[] signed(int format, int encryption) throws Exception {
		// The file ID uses the same ID bytes that are passed to encrypt() below.
		PdfArray id = new PdfArray();
		id.add(new PdfByteString(EncryptionTest.ID, 1));
		PdfWriter writer = new PdfWriter(id);
		PdfDictionary info = new PdfDictionary();
		info.put("Title", new PdfByteString("Signed title"));
		// The Info title is written as plain text in unencrypted files, which lets the tamper test
		// find its bytes by searching for "Signed title".
		writer.getTrailer().put("Info", writer.addObject(info));
		SigningInformation signing = new SigningInformation(keys.getPrivate(), new Certificate[] { cert });
		signing.setFormat(format);
		signing.setReason("Approval");
		// The signature handler is also added as the signature dictionary object; putting it under
		// Root's Sig key is what lets check() find it again by following Root.
		com.solvalio.document.sign.SignatureHandler signature = new com.solvalio.document.sign.SignatureHandler(signing, "1.7");
		((PdfDictionary) writer.getTrailer().getResolved("Root")).put("Sig", writer.addObject(signature));
		// Encryption is set up before the signed write, so strings such as the reason come out
		// encrypted, as signsEncryptedDocument checks; -1 leaves the file plain.
		if (encryption >= 0)
			writer.encrypt("owner", "", new PermissionSettings(), EncryptionTest.ID, encryption);
		writer.writeSigned(signature);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeUpdate(out);
		return out.toByteArray();
	}

	/** Checks the signature of the file, giving its bytes in small pieces as AcroForm does. */
	static CMSSignatureValidity check(byte[] pdf) throws Exception {
		XrefParser parser = new XrefParser(new InputStreamPDFSource(new ByteArrayInputStream(pdf)), null);
		PdfDictionary sig = (PdfDictionary) ((PdfDictionary) parser.getTrailer().getResolved("Root")).getResolved("Sig");
		PdfArray range = (PdfArray) sig.getResolved("ByteRange");
		Vector<ByteRange> ranges = new Vector<ByteRange>();
		// ByteRange holds four numbers, the start and length of the part before Contents and of
		// the part after it; each pair becomes one ByteRange.
		ranges.add(new ByteRange(range.getResolved(0).intValue(), range.getResolved(1).intValue()));
		ranges.add(new ByteRange(range.getResolved(2).intValue(), range.getResolved(3).intValue()));
		byte[] contents = ((PdfByteString) sig.getResolved("Contents")).getBytes();
		// The SubFilter picks the handler: ETSI.CAdES.detached gets the CAdES checker and anything
		// else the PKCS#7 one; M, the signing time, is passed to both.
		CMSSignatureValidity handler = sig.getResolved("SubFilter").equalsString("ETSI.CAdES.detached")
				? new CAdESSignatureValidity(contents, ranges, sig.getResolved("M"), null)
				: new PKCS7SignatureHandler(contents, ranges, sig.getResolved("M"), null);
		handler.initialize();
		// Each piece is passed with its file offset, so the handler must itself pick out the bytes
		// inside the ranges, including ranges that begin or end mid-piece; for a 1050-byte file
		// the last call passes offset 1000 and length 50.
		for (int i = 0; i < pdf.length; i += 100)
			handler.update(java.util.Arrays.copyOfRange(pdf, i, Math.min(pdf.length, i + 100)), i, Math.min(100, pdf.length - i));
		// complete() comes after the last update; the tests only query validity and certificates
		// afterwards.
		handler.complete();
		return handler;
	}

	@Test
	public void signsAndValidatesPkcs7() throws Exception {
		CMSSignatureValidity handler = check(signed(SigningInformation.FORMAT_PKCS7, -1));
		SignatureValidity validity = handler.getValidity();
		assertTrue(validity.isValid(), validity.getValidityText());
		// Nothing follows the second signed range in a freshly written file, so no appended
		// content is reported.
		assertFalse(validity.isContentAppended());
		// The chain is the self-signed certificate alone, so it is not trusted.
		assertFalse(validity.isTrustedChain());
		assertEquals(cert, handler.getSignerCertificates()[0]);
		assertEquals("SHA256withRSA", handler.getHandlerName());
	}

	@Test
	public void signsAndValidatesPades() throws Exception {
		CMSSignatureValidity handler = check(signed(SigningInformation.FORMAT_PADES, -1));
		// The PAdES format must have been written with the CAdES SubFilter, since check() chose
		// the CAdES handler.
		assertTrue(handler instanceof CAdESSignatureValidity);
		assertTrue(handler.getValidity().isValid(), handler.getValidity().getValidityText());
		assertTrue(handler.getValidity().isValidPadesCertificate());
	}

	@Test
	public void signsEncryptedDocument() throws Exception {
		// The four encryption settings, 0 to 3, that encrypt() takes as its last argument.
		for (int encryption = 0; encryption < 4; encryption++) {
			byte[] pdf = signed(SigningInformation.FORMAT_PADES, encryption);
			// The reason must not appear in the raw bytes, proving the signature dictionary's
			// strings were encrypted, while the signature below still validates.
			assertFalse(new String(pdf, StandardCharsets.ISO_8859_1).contains("Approval"));
			CMSSignatureValidity handler = check(pdf);
			assertTrue(handler.getValidity().isValid(), handler.getValidity().getValidityText());
		}
	}

	@Test
	public void certifyingSignatureRecordsItsPermissions() throws Exception {
		SigningInformation signing = new SigningInformation(keys.getPrivate(), new Certificate[] { cert });
		// No file is written here; the Reference entry is read straight from the new signature
		// dictionary, and the 1 given here must come back as P in its DocMDP parameters.
		signing.setCertifyingSignature(true, 1);
		PdfArray refs = (PdfArray) new com.solvalio.document.sign.SignatureHandler(signing, "1.7").getResolved("Reference");
		PdfDictionary ref = (PdfDictionary) refs.getResolved(0);
		assertTrue(ref.getResolved("TransformMethod").equalsString("DocMDP"));
		assertEquals(1, ((PdfDictionary) ref.getResolved("TransformParams")).getResolved("P").intValue());
	}

	@Test
	public void changedByteFailsAndAppendedContentIsSeen() throws Exception {
		byte[] pdf = signed(SigningInformation.FORMAT_PKCS7, -1);
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		byte[] changed = pdf.clone();
		// Lower-cases the first letter of the title, a byte inside a signed range, so the digest
		// over the ranges no longer matches.
		changed[text.indexOf("Signed title")] = 's';
		SignatureValidity validity = check(changed).getValidity();
		assertFalse(validity.isValid());
		assertFalse(validity.isValidDigest());

		// Ten zero bytes past the end lie outside both ranges, so the signature stays valid but
		// appended content is reported.
		byte[] appended = java.util.Arrays.copyOf(pdf, pdf.length + 10);
		validity = check(appended).getValidity();
		assertTrue(validity.isValid());
		assertTrue(validity.isContentAppended());
	}

	@Test
	public void validatesX509RsaSha1() throws Exception {
		// 29 bytes; the signature covers bytes 0 to 9 and 21 to 28, skipping the 11 bytes of
		// "<signature>" at 10 to 20, the way a PDF signature skips its Contents.
		byte[] data = "0123456789<signature>abcdefgh".getBytes(StandardCharsets.ISO_8859_1);
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initSign(keys.getPrivate());
		rsa.update(data, 0, 10);
		rsa.update(data, 21, data.length - 21);
		// The raw RSA signature is wrapped as a DER octet string, then zero-padded to 1024 bytes
		// below, as a Contents placeholder is larger than its signature.
		byte[] contents = new DEROctetString(rsa.sign()).getEncoded();
		Vector<ByteRange> ranges = new Vector<ByteRange>();
		X509SignatureHandler handler = new X509SignatureHandler(new PdfByteString(cert.getEncoded()), null, java.util.Arrays.copyOf(contents, 1024), ranges);
		// 10 and 21 bound the skipped gap, matching the two update calls above.
		assertTrue(handler.validate(data, 10, 21).isValid());
		assertNotNull(handler.getSignerCertificates());
		// Changes a byte inside the first signed part, so the same handler now rejects the data.
		data[3] = 'x';
		assertFalse(handler.validate(data, 10, 21).isValid());
	}
}
