/*
 * Every test writes the document to bytes with save and reads it back with open, so encryption,
 * permissions and signatures are checked as they stand in the written file. password wraps a fixed
 * string as the IPassword that PdfDocument asks for, and open passes none when the string is null.
 * The signing tests share the key pair and certificate that SignatureTest.makeKey prepares. The
 * AES-128 fixture is a file from another producer, read through EncryptionTest.
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.font.SignatureField;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.permissions.EncryptionMethod;
import com.solvalio.pdf.permissions.PermissionSettings;
import com.solvalio.pdf.security.CAdESSignatureValidity;
import com.solvalio.pdf.security.EncryptionTest;
import com.solvalio.pdf.security.SignatureTest;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

/**
 * The security jobs of a document: passwords and permissions, decrypting, signing on save and
 * checking the signature when the document opens.
 */
public class DocumentSecurityTest {
	/**
	 * The anonymous IPassword returns the same string every time it is asked.
	 */
	static IPassword password(final String password) {
		return new IPassword() {
			public String getPassword() {
				return password;
			}
		};
	}

	static byte[] save(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	static PdfDocument open(byte[] pdf, String password) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(pdf), password == null ? null : password(password));
	}

	@Test
	public void setsPasswordsWithEachMethodAndDecrypts() throws Exception {
		// Expected key lengths in bits, indexed by encryption mode 0 to 3.
		int[] lengths = { 128, 128, 40, 256 };
		for (int mode = 0; mode < 4; mode++) {
			PdfDocument doc = new PdfDocument();
			doc.addBlankPage(200, 200);
			doc.getDocumentInfo().setTitle("Secret title");
			// Printing is forbidden; the last argument is the mode that getEncryptionMode reports
			// after the reload.
			doc.setPasswords("owner", "user", new PermissionSettings().setAllowed(EncryptionMethod.PRINT, false), null, mode);
			byte[] pdf = save(doc);
			// ISO-8859-1 turns each byte into one char, so the search runs over the raw bytes; the
			// title must not appear in clear text.
			assertFalse(new String(pdf, StandardCharsets.ISO_8859_1).contains("Secret title"));

			PdfDocument opened = open(pdf, "user");
			assertEquals("Secret title", opened.getDocumentInfo().getTitle());
			assertEquals(1, opened.getPageCount());
			assertEquals(mode, opened.getEncryptionMode());
			assertEquals(lengths[mode], opened.getEncryptionKeyLength());
			// Opened with the user password, so the owner access is not held.
			assertFalse(opened.hasEncryptionOwner());
			assertTrue(opened.isEncryptedWithPermissions());
			assertFalse(opened.getCatalog().isPrintAllowed(true));
			assertFalse(opened.getPermissionInfo().isAllowed(EncryptionMethod.PRINT, true));
			// The owner password is still checked correctly after opening with the user password.
			assertTrue(opened.checkEditPermission("owner"));
			assertFalse(opened.checkEditPermission("wrong"));
			try {
				open(pdf, "wrong");
				fail("opened with a wrong password");
			} catch (PDFPermissionException e) {
				// refused
			}
			try {
				opened.decrypt("user");
				fail("the user password removed the encryption");
			} catch (PDFPermissionException e) {
				// the owner password is needed
			}
			opened.decrypt("owner");
			PdfDocument plain = open(save(opened), null);
			// -1 marks a document with no encryption.
			assertEquals(-1, plain.getEncryptionMode());
			assertEquals("Secret title", plain.getDocumentInfo().getTitle());
		}
	}

	@Test
	public void signsCertifiesAndChecksOnOpen() throws Exception {
		// Fills SignatureTest.keys and SignatureTest.cert, which the signing information is built
		// from.
		SignatureTest.makeKey();
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(300, 300);
		FormNode field = page.addSignatureField("Signature1", new Rectangle2D.Double(20, 20, 160, 50));
		SigningInformation info = new SigningInformation(SignatureTest.keys.getPrivate(), new Certificate[] { SignatureTest.cert });
		info.setReason("Approval");
		// Certification level 2 is read back from the catalog below; setLockDocument shows up as
		// the lock action "All".
		info.setCertifyingSignature(true, 2);
		info.setLockDocument(true);
		doc.setSigner(field, info);
		byte[] pdf = save(doc);

		PdfDocument signed = open(pdf, null);
		SignatureField sig = (SignatureField) ((AcroForm) signed.getAcroForm()).getSignatureFields().get(0);
		assertTrue(sig.isSigned());
		assertTrue(sig.getValidity().isValid(), sig.getValidity().getValidityText());
		// The certificate is made by the test itself, so the signature is valid even though its
		// chain is not trusted.
		assertTrue(sig.hasUntrustedChain());
		assertEquals("Test Signer", sig.getSignerDisplayName());
		assertEquals("Approval", sig.getReason());
		assertTrue(sig.isCertified());
		assertEquals("All", sig.getLockAction());
		assertEquals(2, signed.getCatalog().getCertification().getLevel());
		assertFalse(signed.getCatalog().isChangeAllowed(true));
		assertTrue(signed.getCatalog().isPermitted(true));
		// Encrypting a document that already holds a signature must throw PDFException.
		try {
			signed.setPasswords("owner", "user", new PermissionSettings(), null, 1);
			fail("a signed document was encrypted");
		} catch (PDFException e) {
			// refused
		}

		byte[] changed = pdf.clone();
		// With one char per byte, the string index is also the byte offset. Lowering the first 'A'
		// of "Approval" changes a signed byte, so the signature no longer validates.
		changed[new String(pdf, StandardCharsets.ISO_8859_1).indexOf("Approval")] = 'a';
		SignatureField broken = (SignatureField) ((AcroForm) open(changed, null).getAcroForm()).getSignatureFields().get(0);
		assertFalse(broken.getValidity().isValid());
	}

	/** A file qpdf encrypted with AES-128 (user password "user", owner "owner"). */
	@Test
	public void opensAndDecryptsFileOfAnotherProducer() throws Exception {
		byte[] pdf = EncryptionTest.read(EncryptionTest.class.getResourceAsStream("aes128.pdf"));
		try {
			open(pdf, "nobody");
			fail("opened with a wrong password");
		} catch (PDFPermissionException e) {
			// refused
		}
		PdfDocument doc = open(pdf, "user");
		assertEquals("AES", doc.getEncryptionAlgorithm());
		// Mode 1 here too; it gives the 128-bit length that the first test expects for that mode.
		assertEquals(1, doc.getEncryptionMode());
		doc.decrypt("owner");
		PdfDocument plain = open(save(doc), null);
		assertNull(plain.getEncryptionAlgorithm());
		assertEquals("Caf\u00e9 (1)", plain.getDocumentInfo().getTitle());
	}

	@Test
	public void signsWithKeyStoreAsPadesAndRemovesTheSignature() throws Exception {
		SignatureTest.makeKey();
		// load(null, null) makes an empty in-memory PKCS12 store; the key goes in under alias "me"
		// with password "pw", which SigningInformation is given.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("me", SignatureTest.keys.getPrivate(), "pw".toCharArray(), new Certificate[] { SignatureTest.cert });
		SigningInformation info = new SigningInformation(store, "me", "pw");
		info.setFormat(SigningInformation.FORMAT_PADES);
		info.setLocation("Here");
		PdfDocument doc = new PdfDocument();
		doc.setSigner(doc.addBlankPage(300, 300).addSignatureField("Signature1", new Rectangle2D.Double(20, 20, 160, 50)), info);

		PdfDocument signed = open(save(doc), null);
		SignatureField sig = (SignatureField) ((AcroForm) signed.getAcroForm()).getSignatureFields().get(0);
		// PAdES signatures are checked through CAdESSignatureValidity.
		assertTrue(sig.getSignatureHandler() instanceof CAdESSignatureValidity);
		assertTrue(sig.getValidity().isValidPadesCertificate());
		assertTrue(sig.getValidity().getValidityText().startsWith("The signature is valid:\n- "));
		assertEquals("Test Signer", sig.getSignerName());
		assertEquals("Here", sig.getLocation());
		// This signature does not certify, so the catalog holds no certification.
		assertNull(signed.getCatalog().getCertification());
		// a later save appends to the signed file
		doc.getDocumentInfo().setTitle("Later");
		// The title change is saved after the signed revision, and the first signature still
		// validates, with appended content reported.
		SignatureField kept = (SignatureField) ((AcroForm) open(save(doc), null).getAcroForm()).getSignatureFields().get(0);
		assertTrue(kept.getValidity().isValid() && kept.getValidity().isContentAppended());

		// Afterwards the field is unsigned, the document reports no signatures, and clearSignature
		// finds nothing to clear and returns false.
		sig.removeSignature();
		assertFalse(sig.isSigned() || signed.hasSignatures() || sig.clearSignature());
		assertFalse(((SignatureField) ((AcroForm) open(save(signed), null).getAcroForm()).getSignatureFields().get(0)).isSigned());
	}

	@Test
	public void laterSignatureLeavesTheFirstUnchanged() throws Exception {
		SignatureTest.makeKey();
		SigningInformation info = new SigningInformation(SignatureTest.keys.getPrivate(), new Certificate[] { SignatureTest.cert });
		PdfDocument doc = new PdfDocument();
		Page page = doc.addBlankPage(300, 300);
		doc.setSigner(page.addSignatureField("Sig1", new Rectangle2D.Double(20, 20, 160, 50)), info);
		page.addSignatureField("Sig2", new Rectangle2D.Double(20, 100, 160, 50));
		page.addSignatureField("Empty", new Rectangle2D.Double(20, 180, 160, 50));
		PdfDocument signed = open(save(doc), null);
		// The second field is signed on the document that was read back.
		signed.setSigner(((AcroForm) signed.getAcroForm()).getField("Sig2"), info);
		AcroForm form = (AcroForm) open(save(signed), null).getAcroForm();
		for (String name : new String[] { "Sig1", "Sig2" }) {
			SignatureField sig = (SignatureField) form.getField(name);
			// Both signatures validate, and neither reports appended content.
			assertTrue(sig.getValidity().isValid() && !sig.getValidity().isContentAppended(), name);
		}
		// A signature field that is never signed is given no appearance.
		assertNull(((WidgetAnnotation) form.getField("Empty").getWidgets().get(0)).getDictionary().getResolved("AP"));
	}
}
