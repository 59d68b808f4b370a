/*
 * Encrypts and decrypts byte strings and streams with AES in CBC mode with PKCS5 padding, and lays
 * out each result as a 16-byte IV followed by the ciphertext. Unless the key is used directly,
 * each call derives a per-object key from the base key, the object and generation numbers and a
 * fixed salt. So encrypt, decrypt and decryptStream must get the same refNum and genNum for one
 * object. The byte-array encrypt collects the output of the stream form, and decrypt and
 * decryptStream read the IV back from the front of their input.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypto.KeyDigest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * EncryptionAlgorithm for AES algorithm. The key length may be given in bytes
 * (16 or 32) or in bits.
 */
public class AESEncryption implements EncryptionAlgorithm {
	/**
	 * Key length in bits once the constructor has run. Values other than 16 and 32 are kept as
	 * given, and the derivation reads keyLength/8 bytes of key: 128 reads 16 bytes, 40 reads 5.
	 */
	private int keyLength;
	private byte[] key;
	private boolean useKeyDirectly;
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Fixed four bytes appended last to the digest input for the per-object key. Changing them
	 * changes every derived key, so output written with the old bytes can no longer be decrypted.
	 */
	private static final byte[] SALT = new byte[] { 0x73, 0x41, 0x6C, 0x54 };

	/**
	 * Constructor
	 * 
	 * <p>
	 * A key length of 16 bytes is taken as 128 bits, a key length of
	 * 32 bytes as 256 bits.
	 * </p>
	 */
	public AESEncryption(int keyLength, byte[] key, boolean useKeyDirectly) {
		this.keyLength = keyLength;
		this.key = key;
		this.useKeyDirectly = useKeyDirectly;

		if (this.keyLength == 16) {
			this.keyLength = 128;
		} else if (keyLength == 32) {
			this.keyLength = 256;
		}
	}

	@Override
	public int getEncryptedLength(byte[] data) {
		// The 16-byte IV plus a ciphertext that PKCS5 padding grows by 1 to 16 bytes. 20 bytes of
		// data give 16 + 12 + 20 = 48, and 32 bytes give 16 + 16 + 32 = 64, because a whole
		// padding block is added.
		return 16 + (16 - data.length % 16) + data.length;
	}

	@Override
	public void encrypt(int refNum, int genNum, byte[] in, OutputStream bos) throws IOException, PDFException {
		byte[] k = key;
		if (!useKeyDirectly) {
			int keySize = keyLength / 8;
			// The per-object key is the digest of the first keyLength/8 key bytes, the object and
			// generation numbers (passed with widths 3 and 2) and the salt. decrypt and
			// decryptStream repeat these exact steps so that their keys match.
			KeyDigest digest = new KeyDigest();
			digest.update(key, 0, keySize);
			digest.update(refNum, 3);
			digest.update(genNum, 2);
			digest.update(SALT);
			k = digest.digest();
		}

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec aesKey = new SecretKeySpec(k, "AES");

			byte[] iv = new byte[16];
			// A fresh random IV on each call, so encrypting the same data twice gives different
			// output. It is written ahead of the ciphertext so the decrypting methods can read it
			// back.
			RANDOM.nextBytes(iv);
			IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, 16);
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
			bos.write(iv);
			bos.write(cipher.doFinal(in));
		} catch (GeneralSecurityException e) {
			throw new PDFException("Missing AES Cipher: " + e.getMessage());
		}
	}

	@Override
	public byte[] decrypt(int refNum, int genNum, byte[] in) throws PDFException {
		// Some producers leave empty strings unencrypted: without a whole IV there is nothing to decrypt.
		if (in.length < 16)
			return in;
		byte[] k = key;
		if (!useKeyDirectly) {
			int keySize = keyLength / 8;
			KeyDigest digest = new KeyDigest();
			digest.update(key, 0, keySize);
			digest.update(refNum, 3);
			digest.update(genNum, 2);
			digest.update(SALT);
			k = digest.digest();
		}
		SecretKeySpec aesKey = new SecretKeySpec(k, "AES");
		// The first 16 bytes of the input are the IV that encrypt wrote; the ciphertext starts at
		// offset 16.
		IvParameterSpec ivSpec = new IvParameterSpec(in, 0, 16);

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
			return cipher.doFinal(in, 16, in.length - 16);
		} catch (BadPaddingException e) {
			// Retry without checking the padding
			try {
				// BadPaddingException is a GeneralSecurityException, so it has to be caught before
				// the general clause below. This retry returns the decrypted blocks with any
				// padding bytes still at the end.
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
				return cipher.doFinal(in, 16, in.length - 16);
			} catch (GeneralSecurityException e1) {
				throw new PDFException("Missing AES Cipher: " + e1.getMessage());
			}
		} catch (GeneralSecurityException e) {
			throw new PDFException("Missing AES Cipher: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new PDFException("Exception on AES decryption: " + e.getMessage(), e);
		}
	}

	@Override
	public InputStream decryptStream(int refNum, int genNum, InputStream in) throws PDFException {
		byte[] k = key;
		if (!useKeyDirectly) {
			int keySize = keyLength / 8;
			KeyDigest digest = new KeyDigest();
			digest.update(key, 0, keySize);
			digest.update(refNum, 3);
			digest.update(genNum, 2);
			digest.update(SALT);
			k = digest.digest();
		}

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec aesKey = new SecretKeySpec(k, "AES");

			byte[] iv = new byte[16];
			// Reading the IV leaves the stream positioned at the ciphertext, which the returned
			// stream decrypts with the initialized cipher.
			in.read(iv);
			IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, 16);
			cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);

			return new DecryptingInputStream(in, cipher);
		} catch (GeneralSecurityException e) {
			throw new PDFException("Missing AES Cipher: " + e.getMessage());
		} catch (IOException e) {
			throw new PDFException("Error creating cipher input stream.");
		}
	}

	@Override
	public byte[] encrypt(int refNum, int genNum, byte[] in) throws IOException, PDFException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		encrypt(refNum, genNum, in, os);
		return os.toByteArray();
	}

	@Override
	public String getName() {
		return "AES";
	}

}
