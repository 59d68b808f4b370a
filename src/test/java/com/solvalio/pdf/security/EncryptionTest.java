/*
 * Writes a document with one title and one stream through PdfWriter.encrypt, using method codes 0
 * to 3, and reopens it with XrefParser. For each code it checks the cipher name and key length,
 * the difference between user and owner access, and the refusal of wrong or missing passwords.
 * Further tests authenticate on an open CryptContext, save an encrypted file again with and then
 * without encryption, set new permissions under the owner password, and read AES files from
 * another producer kept as test resources.
 */
package com.solvalio.pdf.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.permissions.EncryptionMethod;
import com.solvalio.pdf.permissions.PermissionSettings;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.writer.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Encrypting with each method of the standard security handler, and opening encrypted files.
 */
public class EncryptionTest {
	/**
	 * Used both as the file ID and as the ID argument to encrypt, so the two always match.
	 */
	static final byte[] ID = { 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Indexed by method code: 0 is RC4 128, 1 is AES 128, 2 is RC4 40, and 3 is AES 256.
	 */
	static final String[] NAMES = { "RC4", "AES", "RC4", "AES" };
	static final int[] LENGTHS = { 128, 128, 40, 256 };

	/** A document with a title and a stream, encrypted with the given method and print denied. */
	static byte[] encrypted(int method) throws Exception {
		PdfArray id = new PdfArray();
		id.add(new PdfByteString(ID, 1));
		id.add(new PdfByteString(ID, 1));
		PdfWriter writer = new PdfWriter(id);
		PdfDictionary info = new PdfDictionary();
		info.put("Title", new PdfByteString("Secret title"));
		writer.getTrailer().put("Info", writer.addObject(info));
		PdfStream stream = new PdfStream();
		stream.setRawData("BT (Secret text) Tj ET".getBytes(StandardCharsets.ISO_8859_1));
		((PdfDictionary) writer.getTrailer().getResolved("Root")).put("Test", writer.addObject(stream));
		// The owner password is "owner" and the user password is "user"; only print is denied.
		writer.encrypt("owner", "user", new PermissionSettings().setAllowed(EncryptionMethod.PRINT, false), ID, method);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(out);
		return out.toByteArray();
	}

	static XrefParser open(byte[] pdf, final String password) throws Exception {
		// The password may be null, and refused passes null on purpose.
		return new XrefParser(new InputStreamPDFSource(new ByteArrayInputStream(pdf)), new IPassword() {
			public String getPassword() {
				return password;
			}
		});
	}

	/**
	 * Only PDFPermissionException counts as a refusal; any other exception propagates and fails
	 * the test.
	 */
	static void refused(byte[] pdf, String password) throws Exception {
		try {
			open(pdf, password);
			fail("opened with the password " + password);
		} catch (PDFPermissionException e) {
			// refused
		}
	}

	static String text(XrefParser parser) throws Exception {
		PdfStream stream = (PdfStream) ((PdfDictionary) parser.getTrailer().getResolved("Root")).getResolved("Test");
		return new String(stream.getDecodedData(), StandardCharsets.ISO_8859_1);
	}

	static String title(XrefParser parser) throws Exception {
		return ((PdfDictionary) parser.getTrailer().getResolved("Info")).getString("Title");
	}

	@Test
	public void encryptsWithEachMethodAndOpensWithThePasswords() throws Exception {
		for (int method = 0; method < 4; method++) {
			byte[] pdf = encrypted(method);
			// "Secret" appearing anywhere in the bytes would mean the title or the stream was
			// written in clear.
			assertFalse(new String(pdf, StandardCharsets.ISO_8859_1).contains("Secret"));

			XrefParser parser = open(pdf, "user");
			assertEquals("Secret title", title(parser));
			assertEquals("BT (Secret text) Tj ET", text(parser));
			CryptContext crypt = parser.getEncryption();
			assertEquals(NAMES[method], crypt.getMethod().getName());
			assertEquals(LENGTHS[method], crypt.getKeyLength());
			// The user password opens the file but keeps the restrictions: print stays off and
			// modify stays on, as the settings gave.
			assertFalse(crypt.hasOwnerAccess());
			assertTrue(crypt.hasRestrictions());
			assertFalse(crypt.getEncryptionMethod().isAllowed(EncryptionMethod.PRINT));
			assertTrue(crypt.getEncryptionMethod().isAllowed(EncryptionMethod.MODIFY));

			XrefParser owner = open(pdf, "owner");
			assertEquals("Secret title", title(owner));
			assertTrue(owner.getEncryption().hasOwnerAccess());
			// The owner password lifts the print restriction.
			assertTrue(owner.getEncryption().getEncryptionMethod().isAllowed(EncryptionMethod.PRINT));

			refused(pdf, "wrong");
			// A null password is refused as well, because the user password is not empty.
			refused(pdf, null);
		}
	}

	@Test
	public void userPasswordOpensButDoesNotLiftRestrictions() throws Exception {
		CryptContext crypt = open(encrypted(1), "user").getEncryption();
		try {
			// authenticate requires the owner password, so the user password throws even though it
			// opened the file.
			crypt.authenticate("user");
			fail("the user password lifted the restrictions");
		} catch (PDFPermissionException e) {
			// the owner password is needed
		}
		// checkPermission answers with a boolean instead of throwing, and it accepts the user
		// password.
		assertTrue(crypt.checkPermission("user"));
		assertFalse(crypt.checkPermission("wrong"));
		crypt.authenticate("owner");
		assertTrue(crypt.hasOwnerAccess());
	}

	@Test
	public void emptyUserPasswordOpensWithoutHandler() throws Exception {
		// An empty ID array here, while the ID argument to encrypt is passed separately.
		PdfWriter writer = new PdfWriter(new PdfArray());
		writer.getTrailer().put("Info", writer.addObject(new PdfDictionary()));
		// With an empty user password the file opens with a null password, and the default
		// PermissionSettings leave nothing restricted.
		writer.encrypt("owner", "", new PermissionSettings(), ID, 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(out);
		XrefParser parser = open(out.toByteArray(), null);
		assertFalse(parser.getEncryption().hasRestrictions());
		assertFalse(parser.getEncryption().hasOwnerAccess());
	}

	@Test
	public void savesAgainEncryptedAndDecrypted() throws Exception {
		byte[] pdf = encrypted(1);
		// Opened with the owner password so the writer can decrypt and write the content again.
		PdfWriter writer = new PdfWriter(new InputStreamPDFSource(new ByteArrayInputStream(pdf)), new IPassword() {
			public String getPassword() {
				return "owner";
			}
		});
		PdfDictionary info = (PdfDictionary) writer.getTrailer().getResolved("Info");
		info.put("Subject", new PdfByteString("More"));
		writer.setObject(info.getReference(), info);
		// setForceFull makes the writer produce a complete file rather than an update.
		writer.setForceFull(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(out);
		// The rewritten file is still encrypted under the same passwords.
		XrefParser again = open(out.toByteArray(), "user");
		assertEquals("Secret title", title(again));
		assertEquals("More", ((PdfDictionary) again.getTrailer().getResolved("Info")).getString("Subject"));
		assertEquals("BT (Secret text) Tj ET", text(again));

		// The same writer then writes an unencrypted file, and getEncryption returns null for it.
		writer.removeEncryption();
		writer.setForceFull(true);
		out.reset();
		writer.writeTo(out);
		XrefParser plain = open(out.toByteArray(), null);
		assertNull(plain.getEncryption());
		assertEquals("Secret title", title(plain));
		assertEquals("BT (Secret text) Tj ET", text(plain));
	}

	/** New permissions on an AES-256 file keep its user password, and the owner password stays the one given. */
	@Test
	public void newPermissionsKeepTheOwnerPassword() throws Exception {
		PdfWriter writer = new PdfWriter(new InputStreamPDFSource(new ByteArrayInputStream(encrypted(3))), new IPassword() {
			public String getPassword() {
				return "owner";
			}
		});
		// The user password is null here, yet the result still refuses an empty password, so the
		// source file's user password is kept.
		writer.encryptWithOwner(null, "owner", new PermissionSettings().setAllowed(EncryptionMethod.PRINT, false), ID, 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(out);
		refused(out.toByteArray(), "");
		assertTrue(open(out.toByteArray(), "owner").getEncryption().hasOwnerAccess());
	}

	/** Files that qpdf encrypted with AES (128 and 256 bits), user password "user", owner "owner". */
	@Test
	public void opensFilesOfAnotherProducer() throws Exception {
		String[] files = { "aes128.pdf", "aes256.pdf" };
		for (int i = 0; i < files.length; i++) {
			// The resources sit beside the test class, and read collects each one into a byte
			// array.
			byte[] pdf = read(getClass().getResourceAsStream(files[i]));
			XrefParser parser = open(pdf, "user");
			assertEquals("Caf\u00e9 (1)", title(parser));
			assertEquals("AB", ((PdfDictionary) parser.getTrailer().getResolved("Info")).getString("Author"));
			PdfDictionary page = (PdfDictionary) ((PdfArray) ((PdfDictionary) ((PdfDictionary) parser.getTrailer().getResolved("Root"))
					.getResolved("Pages")).getResolved("Kids")).getResolved(0);
			assertArrayEquals("BT ET q Q".getBytes(StandardCharsets.ISO_8859_1), ((PdfStream) page.getResolved("Contents")).getDecodedData());
			// The first file is AES-128 and the second AES-256.
			assertEquals(i == 0 ? 128 : 256, parser.getEncryption().getKeyLength());
			assertTrue(open(pdf, "owner").getEncryption().hasOwnerAccess());
			refused(pdf, "nobody");
		}
	}

	/** qpdf with --cleartext-metadata: the key takes EncryptMetadata false, the metadata is plain. */
	@Test
	public void readsPlainMetadata() throws Exception {
		XrefParser parser = open(read(getClass().getResourceAsStream("aes128meta.pdf")), "user");
		assertEquals("Caf\u00e9 (1)", title(parser));
		PdfStream metadata = (PdfStream) ((PdfDictionary) parser.getTrailer().getResolved("Root")).getResolved("Metadata");
		// The metadata must read as plain XMP text, which holds only if it is not passed through
		// decryption.
		assertEquals("<x:xmpmeta/>\n\n", new String(metadata.getDecodedData(), StandardCharsets.ISO_8859_1));
	}

	/** An empty string some producers leave unencrypted in an AES file reads as empty. */
	@Test
	public void readsUnencryptedEmptyString() throws Exception {
		// Zero bytes of input must give zero bytes back, even though AES data normally begins with
		// a 16-byte initialization vector.
		assertEquals(0, new AESEncryption(16, new byte[16], false).decrypt(1, 0, new byte[0]).length);
	}

	public static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The loop ends when read returns -1 at end of stream; with a non-empty buffer, read never
		// returns 0 before that.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
