/*
 * Derives the document key of the standard security handler and builds the one cipher used for
 * strings and streams. The reading constructor reads V, R, P, Length, O, U, OE, UE and
 * EncryptMetadata, and settles the key length and crypt filter method. It then tries the password
 * as owner, then as user, then the empty user password. Whichever check passes leaves the document
 * key in key, and the cipher is built from it. The writing constructor picks a revision from the
 * selector, derives O, U and the key, plus OE, UE and Perms for revision 6, and builds a new
 * encryption dictionary. All the checks read the shared o, u, oe, ue, permissions, documentId and
 * revision, so these must be set before any check runs.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.crypto.KeyDigest;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.permissions.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler of an encrypted document: it checks the password and gives the
 * cipher for its strings and streams. Revisions 2 to 4 (RC4 40 and 128 bits, AES 128 bits) and 5
 * and 6 (AES 256 bits) are read; the encryption selector of a new context is 0 for RC4 128 bits,
 * 1 for AES 128 bits, 2 for RC4 40 bits and 3 for AES 256 bits.
 */
public class CryptContext {
	/**
	 * The 32 padding bytes: pad appends them to short passwords, U is derived from them, and
	 * userPassword strips them from a recovered password.
	 */
	private static final byte[] PAD = { 0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
			(byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E, (byte) 0x80, 0x2F, 0x0C,
			(byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A };
	/**
	 * One shared source for new keys, salts, the random filler of Perms and the random owner
	 * password.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/** The permission bits of P that a reader honours. */
	private static final int PERMISSION_BITS = 0xF3C;

	private PdfDictionary encryptDictionary;
	private EncryptionAlgorithm algorithm;
	private int revision;
	private int keyLength;
	private int permissions;
	/**
	 * Stays true when EncryptMetadata is missing or is not a boolean.
	 */
	private boolean encryptMetadata = true;
	private byte[] documentId;
	/**
	 * The raw O, U, OE and UE strings; each is null when its entry is missing or is not a byte
	 * string.
	 */
	private byte[] o, u, oe, ue;
	/**
	 * The document key; a check stores its candidate here only when it passes.
	 */
	private byte[] key;
	/**
	 * Set once the owner password has passed; getEncryptionMethod then grants every permission.
	 */
	private boolean ownerAccess;

	/**
	 * Opens the encryption of a document. The password of the handler is tried as the owner and
	 * as the user password, then the empty user password is tried.
	 * 
	 * @throws PDFPermissionException
	 *             when no password opens the document
	 */
	public CryptContext(PdfDictionary encryptDictionary, IPassword password, byte[] documentId) throws PDFException {
		this.encryptDictionary = encryptDictionary;
		// A null ID becomes empty, so computeKey and computeUserValue always have bytes to hash.
		this.documentId = documentId == null ? new byte[0] : documentId;
		PdfObject filter = encryptDictionary.getResolved("Filter");
		if (filter == null || !filter.equalsString("Standard"))
			throw new PDFException("Unsupported security handler: " + filter);
		// Missing entries fall back to V 0, R 2, P with every bit set, and Length 40.
		int version = intValue(encryptDictionary, "V", 0);
		revision = intValue(encryptDictionary, "R", 2);
		permissions = intValue(encryptDictionary, "P", -1);
		keyLength = intValue(encryptDictionary, "Length", 40);
		o = bytes("O");
		u = bytes("U");
		oe = bytes("OE");
		ue = bytes("UE");
		PdfObject em = encryptDictionary.getResolved("EncryptMetadata");
		if (em instanceof PdfBoolean)
			encryptMetadata = ((PdfBoolean) em).getValue();
		// Every check reads O and U, so both must be byte strings.
		if (o == null || u == null)
			throw new PDFException("Invalid encryption dictionary.");

		// Below V 4 there are no crypt filters, and RC4 (V2) is used.
		String cfm = "V2";
		if (version >= 4) {
			cfm = "None";
			PdfObject stmF = encryptDictionary.getResolved("StmF");
			PdfDictionary filters = (PdfDictionary) encryptDictionary.getResolved("CF");
			// Only the filter named by StmF is looked up. When it or CF is missing, cfm stays None
			// and the Identity cipher is chosen.
			if (stmF != null && filters != null && filters.getResolved(stmF.asString()) instanceof PdfDictionary) {
				PdfDictionary cf = (PdfDictionary) filters.getResolved(stmF.asString());
				cfm = cf.getResolved("CFM") == null ? "None" : cf.getResolved("CFM").asString();
				int length = intValue(cf, "Length", keyLength / 8);
				// A filter Length up to 32 is taken as bytes and a larger one as bits: 16 gives
				// 128, and 128 stays 128.
				keyLength = length <= 32 ? length * 8 : length;
			}
		}
		// Revisions 5 and 6 always get a 256-bit key and revision 2 always 40 bits, whatever
		// Length says.
		if (revision >= 5)
			keyLength = 256;
		else if (revision == 2)
			keyLength = 40;

		String pw = password == null ? null : password.getPassword();
		// The owner check runs first so that ownerAccess is set. A password that fails both checks
		// still opens a document whose user password is empty, but without owner access.
		if (pw != null && checkOwner(pw))
			ownerAccess = true;
		else if (!(pw != null && checkUser(pw)) && !checkUser(""))
			throw new PDFPermissionException("Invalid password.");

		// key was stored by whichever check passed, so the cipher can only be built after the
		// checks.
		if ("AESV2".equals(cfm))
			algorithm = new AESEncryption(16, key, false);
		else if ("AESV3".equals(cfm))
			algorithm = new AESEncryption(32, key, true);
		else if ("V2".equals(cfm))
			algorithm = new RC4Encryption(key);
		else
			algorithm = new Identity();
	}

	public CryptContext(String ownerPassword, String userPassword, EncryptionMethod permissions, byte[] documentId, int encryption) throws PDFException {
		this(ownerPassword, userPassword, permissions, documentId, encryption, null, null);
	}

	/**
	 * Makes a new encryption. Without a user password the user password of the current
	 * encryption stays, recovered with the current password.
	 */
	public CryptContext(String ownerPassword, String userPassword, EncryptionMethod permissions, byte[] documentId, int encryption,
			CryptContext current, String currentPassword) throws PDFException {
		this.documentId = documentId == null ? new byte[0] : documentId;
		// The chosen permission bits are kept, every bit of 0xFFFFF0C0 is set, and the two lowest
		// bits are cleared.
		this.permissions = (permissions.getPermissions() | 0xFFFFF0C0) & ~3;
		ownerAccess = true;
		int version;
		// Each selector fixes V, R and key length together: R 3 with V 2, R 4 with V 4, R 2 with V
		// 1, R 6 with V 5.
		switch (encryption) {
		case 0:
			version = 2;
			revision = 3;
			keyLength = 128;
			break;
		case 1:
			version = 4;
			revision = 4;
			keyLength = 128;
			break;
		case 2:
			version = 1;
			revision = 2;
			keyLength = 40;
			break;
		case 3:
			version = 5;
			revision = 6;
			keyLength = 256;
			break;
		default:
			throw new PDFException("Unknown encryption: " + encryption);
		}
		if (currentPassword == null)
			currentPassword = "";
		String user = null;
		// user stays null only for revision 6 with no new user password over a current revision 6
		// encryption. In that case the current user values are kept below.
		if (revision < 6 || userPassword != null || current == null || current.revision != 6)
			user = userPassword(userPassword, current, currentPassword);
		// Without an owner password the user password, or the current password when the user
		// password is kept, stands for it.
		if (ownerPassword == null || ownerPassword.length() == 0)
			ownerPassword = user != null ? user
					: current.checkUser(currentPassword) || current.checkOwner(currentPassword) ? currentPassword
							: new BigInteger(1, random(16)).toString(16);

		if (revision == 6) {
			// With user null, key, U and UE of the current encryption are reused as a set, since a
			// new key would need a new UE and so the user password.
			if (user == null) {
				// The user values and the key of the current encryption stay.
				key = current.key;
				u = current.u;
				ue = current.ue;
			} else {
				// U is the 32-byte hash over the first 8 salt bytes, followed by all 16 salt
				// bytes, 48 bytes in all. UE is the key encrypted under the hash over the last 8
				// salt bytes, matching what checkUser reads at 32..40 and 40..48.
				key = random(32);
				byte[] userBytes = utf8(user);
				byte[] salts = random(16);
				u = concat(hash(userBytes, salts, 0, 8, null), salts);
				ue = aes256(hash(userBytes, salts, 8, 16, null), key, true);
			}
			byte[] ownerBytes = utf8(ownerPassword);
			byte[] salts = random(16);
			// The owner hashes take all 48 bytes of U, so O and OE can only be made once U is
			// final.
			o = concat(hash(ownerBytes, salts, 0, 8, u), salts);
			oe = aes256(hash(ownerBytes, salts, 8, 16, u), key, true);
			algorithm = new AESEncryption(32, key, true);
		} else {
			// user is never null here, because below revision 6 userPassword either returns a
			// password or throws.
			byte[] userBytes = latin1(user);
			// The order O, key, U is fixed: computeKey hashes the first 32 bytes of O, and U is
			// derived from the key.
			o = computeOwnerValue(latin1(ownerPassword), userBytes);
			key = computeKey(userBytes);
			u = computeUserValue(key);
			// Revision 4 uses AES with a 16-byte key; revisions 2 and 3 use RC4.
			algorithm = revision == 4 ? (EncryptionAlgorithm) new AESEncryption(16, key, false) : new RC4Encryption(key);
		}

		encryptDictionary = new PdfDictionary();
		encryptDictionary.put("Filter", new PdfName("Standard"));
		encryptDictionary.put("V", new PdfInteger(version));
		encryptDictionary.put("R", new PdfInteger(revision));
		encryptDictionary.put("Length", new PdfInteger(keyLength));
		encryptDictionary.put("P", new PdfInteger(this.permissions));
		encryptDictionary.put("O", new PdfByteString(o, 1));
		encryptDictionary.put("U", new PdfByteString(u, 1));
		// One crypt filter, StdCF, serves both streams and strings. Its Length is in bytes (16 or
		// 32), which the reading constructor turns back into bits.
		if (version >= 4) {
			PdfDictionary stdCF = new PdfDictionary();
			stdCF.put("CFM", new PdfName(revision == 6 ? "AESV3" : "AESV2"));
			stdCF.put("AuthEvent", new PdfName("DocOpen"));
			stdCF.put("Length", new PdfInteger(keyLength / 8));
			PdfDictionary cf = new PdfDictionary();
			cf.put("StdCF", stdCF);
			encryptDictionary.put("CF", cf);
			encryptDictionary.put("StmF", new PdfName("StdCF"));
			encryptDictionary.put("StrF", new PdfName("StdCF"));
		}
		if (revision == 6) {
			encryptDictionary.put("OE", new PdfByteString(oe, 1));
			encryptDictionary.put("UE", new PdfByteString(ue, 1));
			// Perms is one 16-byte block: bytes 0 to 3 hold P low byte first (P = -4 gives FC FF
			// FF FF), 4 to 7 are 0xFF, 8 to 11 spell T, a, d, b, and 12 to 15 stay random. The
			// block is encrypted with the document key.
			byte[] perms = random(16);
			for (int i = 0; i < 8; i++)
				perms[i] = (byte) (i < 4 ? this.permissions >> (8 * i) : 0xFF);
			perms[8] = 'T';
			perms[9] = 'a';
			perms[10] = 'd';
			perms[11] = 'b';
			encryptDictionary.put("Perms", new PdfByteString(aes256(key, perms, true), 1));
		}
		encryptDictionary.setScanEnabled(false);
	}

	/**
	 * The given user password, or else the one of the current encryption (revisions 2 to 4 give
	 * it back from the owner password), or else the empty one.
	 */
	private static String userPassword(String userPassword, CryptContext current, String currentPassword) throws PDFException {
		if (userPassword != null)
			return userPassword;
		if (current == null)
			return "";
		if (currentPassword == null)
			currentPassword = "";
		// A current password that passes as the user password is returned unchanged.
		if (current.checkUser(currentPassword))
			return currentPassword;
		// Only revisions below 5 can decrypt O back to the padded user password; for revisions 5
		// and 6 the code falls through to the exception.
		if (current.revision < 5 && current.checkOwner(currentPassword)) {
			byte[] pw = current.recoverUserPassword(latin1(currentPassword));
			int n = 0;
			// Finds the shortest prefix whose rest equals the start of the padding. A 3-byte
			// password stops at n = 3, because bytes 3 to 31 equal the first 29 padding bytes. A
			// block that is all padding gives n = 0, the empty password.
			while (n < 32 && !Arrays.equals(Arrays.copyOfRange(pw, n, 32), Arrays.copyOf(PAD, 32 - n)))
				n++;
			return new String(pw, 0, n, StandardCharsets.ISO_8859_1);
		}
		throw new PDFPermissionException("The user password is needed to change the security.");
	}

	/**
	 * Checks the password: it must be the owner password, or the user password of a document
	 * that grants every permission. The owner password gives owner access.
	 * 
	 * @throws PDFPermissionException
	 *             when the password does not give full access
	 */
	public void authenticate(String password) throws PDFException {
		if (password == null)
			password = "";
		if (checkOwner(password)) {
			ownerAccess = true;
			return;
		}
		// The user password passes only when hasRestrictions is false, and it never sets
		// ownerAccess.
		if (!checkUser(password) || hasRestrictions())
			throw new PDFPermissionException("Invalid password.");
	}

	/**
	 * Whether the password allows changing the document: the owner password does, the user
	 * password does when the permissions allow changes.
	 */
	public boolean checkPermission(String password) throws PDFException {
		if (password == null)
			password = "";
		// Since && binds tighter than ||, the user password needs MODIFY, but the owner password
		// does not. ownerAccess is not changed here.
		return checkOwner(password) || checkUser(password) && (permissions & EncryptionMethod.MODIFY) != 0;
	}

	public int getKeyLength() throws PDFException {
		return keyLength;
	}

	public EncryptionAlgorithm getMethod() {
		return algorithm;
	}

	public boolean hasOwnerAccess() throws PDFException {
		return ownerAccess;
	}

	public boolean hasRestrictions() throws PDFException {
		// Restricted when any bit of the mask is clear in P. P = -4 clears only bits 0 and 1,
		// which lie outside both masks, so it has no restrictions. P = -12 also clears bit 3 and
		// is restricted.
		int mask = revision == 2 ? 0x3C : PERMISSION_BITS;
		return (permissions & mask) != mask;
	}

	/**
	 * The permissions in force: every one with owner access, else those of P.
	 */
	public EncryptionMethod getEncryptionMethod() throws PDFException {
		// -1 sets every permission bit.
		return new EncryptionMethod(ownerAccess ? -1 : permissions);
	}

	/**
	 * Whether the data of the stream is encrypted: all streams are, except the metadata when the
	 * dictionary says EncryptMetadata false.
	 */
	public boolean encrypts(PdfDictionary stream) throws PDFException {
		PdfObject type = stream.getResolved("Type");
		// A stream without a Type is always encrypted.
		return encryptMetadata || type == null || !type.equalsString("Metadata");
	}

	public PdfDictionary getEncryptDictionary() {
		return encryptDictionary;
	}

	public EncryptionAlgorithm getAlgorithm() {
		return algorithm;
	}

	private boolean checkUser(String password) throws PDFException {
		// Revisions 5 and 6: U holds a 32-byte hash, then 8 bytes of validation salt and 8 bytes
		// of key salt. The first salt checks the password; the second gives the hash that decrypts
		// UE into the document key.
		if (revision >= 5) {
			byte[] pw = utf8(password);
			// A U shorter than 48 bytes fails the check instead of being read past its end.
			if (u.length < 48 || !Arrays.equals(hash(pw, u, 32, 40, null), Arrays.copyOf(u, 32)))
				return false;
			// Without UE the check still passes and key is left unchanged.
			if (ue != null)
				key = aes256(hash(pw, u, 40, 48, null), ue, false);
			return true;
		}
		// Below revision 5 the password is taken as Latin-1, so characters outside that set cannot
		// match.
		return checkUser(latin1(password));
	}

	private boolean checkUser(byte[] password) throws PDFException {
		// Rebuilds U from the candidate key and compares. Revision 2 compares all 32 bytes;
		// revisions 3 and 4 compare only 16, since computeUserValue fills the rest with zeros.
		byte[] k = computeKey(password);
		byte[] check = computeUserValue(k);
		int n = revision == 2 ? 32 : 16;
		if (u.length < n || !Arrays.equals(Arrays.copyOf(check, n), Arrays.copyOf(u, n)))
			return false;
		// The key is stored only on a match.
		key = k;
		return true;
	}

	private boolean checkOwner(String password) throws PDFException {
		if (revision >= 5) {
			byte[] pw = utf8(password);
			// The owner hash also takes the 48 bytes of U, so both O and U must be at least 48
			// bytes long.
			if (o.length < 48 || u.length < 48 || !Arrays.equals(hash(pw, o, 32, 40, u), Arrays.copyOf(o, 32)))
				return false;
			if (oe != null)
				key = aes256(hash(pw, o, 40, 48, u), oe, false);
			return true;
		}
		// Below revision 5 the owner password is checked by recovering the user password from O
		// and checking that; a pass stores the document key.
		return checkUser(recoverUserPassword(latin1(password)));
	}

	/**
	 * Decrypts O with the owner password, which gives the padded user password.
	 */
	private byte[] recoverUserPassword(byte[] ownerPassword) throws PDFException {
		byte[] rc4Key = ownerKey(ownerPassword);
		// Only the first 32 bytes of O are decrypted.
		byte[] result = o.length > 32 ? Arrays.copyOf(o, 32) : o;
		if (revision == 2)
			return RC4Encryption.rc4(rc4Key, result);
		// Undoes the rounds of computeOwnerValue in reverse order, from key XOR 19 down to key XOR
		// 0, which is the plain key.
		for (int i = 19; i >= 0; i--)
			result = RC4Encryption.rc4(xor(rc4Key, i), result);
		return result;
	}

	/** The RC4 key made from the owner password (steps a to d of algorithm 3). */
	private byte[] ownerKey(byte[] ownerPassword) {
		KeyDigest digest = new KeyDigest();
		digest.update(pad(ownerPassword));
		byte[] h = digest.digest();
		// Revisions 3 and 4 rehash the digest 50 more times.
		if (revision >= 3) {
			for (int i = 0; i < 50; i++) {
				digest = new KeyDigest();
				digest.update(h);
				h = digest.digest();
			}
		}
		// keyLength / 8 bytes: 5 for 40 bits, 16 for 128.
		return Arrays.copyOf(h, keyLength / 8);
	}

	private byte[] computeOwnerValue(byte[] ownerPassword, byte[] userPassword) throws PDFException {
		byte[] rc4Key = ownerKey(ownerPassword);
		// Round 0 uses the plain key; revisions 3 and 4 add rounds 1 to 19, each with the key XOR
		// the round number.
		byte[] result = RC4Encryption.rc4(rc4Key, pad(userPassword));
		if (revision >= 3) {
			for (int i = 1; i <= 19; i++)
				result = RC4Encryption.rc4(xor(rc4Key, i), result);
		}
		return result;
	}

	/** The document key made from the user password (algorithm 2). */
	private byte[] computeKey(byte[] password) {
		// Hashes, in this order, the padded password, the first 32 bytes of O, P in 4 bytes and
		// the document ID. Revision 4 and up adds four bytes of -1 when metadata is not encrypted.
		KeyDigest digest = new KeyDigest();
		digest.update(pad(password));
		digest.update(o, 0, Math.min(o.length, 32));
		digest.update(permissions, 4);
		digest.update(documentId);
		if (revision >= 4 && !encryptMetadata)
			digest.update(-1, 4);
		byte[] h = digest.digest();
		int n = keyLength / 8;
		if (revision >= 3) {
			for (int i = 0; i < 50; i++) {
				digest = new KeyDigest();
				// Each of the 50 rounds hashes only the first n bytes of the previous digest.
				digest.update(h, 0, n);
				h = digest.digest();
			}
		}
		return Arrays.copyOf(h, n);
	}

	/** The U value for the document key (algorithms 4 and 5). */
	private byte[] computeUserValue(byte[] k) throws PDFException {
		// Revision 2 is the padding RC4-encrypted with the key.
		if (revision == 2)
			return RC4Encryption.rc4(k, PAD);
		// Revisions 3 and 4 hash the padding and the ID, then apply RC4 with the key and 19 more
		// rounds with the key XOR 1 to 19. Arrays.copyOf pads the result with zero bytes to 32.
		KeyDigest digest = new KeyDigest();
		digest.update(PAD);
		digest.update(documentId);
		byte[] result = RC4Encryption.rc4(k, digest.digest());
		for (int i = 1; i <= 19; i++)
			result = RC4Encryption.rc4(xor(k, i), result);
		return Arrays.copyOf(result, 32);
	}

	/**
	 * The hash of revisions 5 (SHA-256) and 6 (algorithm 2.B) over the password, the salt found
	 * at from..to in the given bytes and, for the owner, the 48 bytes of U.
	 */
	private byte[] hash(byte[] password, byte[] salted, int from, int to, byte[] userKey) throws PDFException {
		try {
			// The owner hash mixes in exactly 48 bytes of U; the user hash mixes in nothing.
			byte[] udata = userKey == null ? new byte[0] : Arrays.copyOf(userKey, 48);
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(password);
			sha.update(salted, from, to - from);
			sha.update(udata);
			byte[] k = sha.digest();
			// Revision 5 stops after one SHA-256.
			if (revision == 5)
				return k;
			// Revision 6: each round encrypts the input with AES-128-CBC, keyed by K[0..16] with
			// K[16..32] as IV. The first 16 bytes of E, read as a number mod 3, pick SHA-256, -384
			// or -512 for the next K.
			for (int round = 0;; round++) {
				ByteArrayOutputStream k1 = new ByteArrayOutputStream();
				// Repeating the block 64 times makes the length a multiple of 16, which NoPadding
				// requires.
				for (int i = 0; i < 64; i++) {
					k1.write(password);
					k1.write(k);
					k1.write(udata);
				}
				Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
				byte[] e = aes.doFinal(k1.toByteArray());
				int mod = new BigInteger(1, Arrays.copyOf(e, 16)).mod(BigInteger.valueOf(3)).intValue();
				k = MessageDigest.getInstance(mod == 0 ? "SHA-256" : mod == 1 ? "SHA-384" : "SHA-512").digest(e);
				// Stops after at least 64 rounds, once the last byte of E is at most round - 31:
				// at round 63 it must be 32 or less. K may be 48 or 64 bytes, so only its first 32
				// bytes are returned.
				if (round >= 63 && (e[e.length - 1] & 0xff) <= round - 31)
					return Arrays.copyOf(k, 32);
			}
		} catch (GeneralSecurityException e) {
			throw new PDFException("Missing AES Cipher: " + e.getMessage());
		} catch (IOException e) {
			throw new PDFException(e.getMessage());
		}
	}

	/**
	 * AES 256 in CBC mode with a zero IV and no padding, as OE, UE and Perms (one block, where
	 * this is the same as ECB) are made.
	 */
	private static byte[] aes256(byte[] k, byte[] data, boolean encrypt) throws PDFException {
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			// The zero IV needs data in whole 16-byte blocks, as UE, OE (32 bytes) and Perms (16
			// bytes) are.
			aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
			return aes.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new PDFException("Missing AES Cipher: " + e.getMessage());
		}
	}

	private byte[] bytes(String name) throws PDFException {
		PdfObject obj = encryptDictionary.getResolved(name);
		return obj instanceof PdfByteString ? ((PdfByteString) obj).getBytes() : null;
	}

	private static int intValue(PdfDictionary dict, String name, int defaultValue) throws PDFException {
		PdfObject obj = dict.getResolved(name);
		return obj == null ? defaultValue : obj.intValue();
	}

	private static byte[] pad(byte[] password) {
		byte[] padded = new byte[32];
		// A 3-byte password keeps its 3 bytes and gets the first 29 padding bytes; anything past
		// 32 bytes is cut off.
		int n = Math.min(password.length, 32);
		System.arraycopy(password, 0, padded, 0, n);
		System.arraycopy(PAD, 0, padded, n, 32 - n);
		return padded;
	}

	/**
	 * XORs every key byte with the round number, giving the key of each extra RC4 round.
	 */
	private static byte[] xor(byte[] k, int value) {
		byte[] result = new byte[k.length];
		for (int i = 0; i < k.length; i++)
			result[i] = (byte) (k[i] ^ value);
		return result;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static byte[] latin1(String s) {
		// Characters outside Latin-1 are replaced by the charset's replacement byte.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] utf8(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// Passwords of revisions 5 and 6 are cut to 127 bytes of UTF-8.
		return b.length > 127 ? Arrays.copyOf(b, 127) : b;
	}

	/**
	 * The cipher of the Identity crypt filter: data stays as it is.
	 */
	private static class Identity implements EncryptionAlgorithm {
		public int getEncryptedLength(byte[] data) {
			return data.length;
		}

		public void encrypt(int refNum, int genNum, byte[] in, OutputStream out) throws IOException {
			out.write(in);
		}

		/**
		 * Returns the same array, not a copy.
		 */
		public byte[] encrypt(int refNum, int genNum, byte[] in) {
			return in;
		}

		public byte[] decrypt(int refNum, int genNum, byte[] in) {
			return in;
		}

		public InputStream decryptStream(int refNum, int genNum, InputStream in) {
			return in;
		}

		public String getName() {
			return "Identity";
		}
	}
}
