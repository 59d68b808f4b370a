/*
 * Encrypts and decrypts per object with RC4 under an object key made from the document key. A
 * fresh cipher is made for every call, so each object's keystream starts from its start.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypto.KeyDigest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * EncryptionAlgorithm for RC4 with a key of 40 to 128 bits. The key of an object is the MD5 of
 * the document key, the object number and the generation.
 */
public class RC4Encryption implements EncryptionAlgorithm {
	private byte[] key;

	public RC4Encryption(byte[] key) {
		this.key = key;
	}

	/**
	 * RC4 over the data with the given key; the same call encrypts and decrypts.
	 */
	public static byte[] rc4(byte[] key, byte[] data) throws PDFException {
		try {
			// RC4 is a keystream XOR, so an encrypting cipher also decrypts.
			return cipher(key).doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new PDFException("Missing RC4 Cipher: " + e.getMessage());
		}
	}

	private static Cipher cipher(byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return cipher;
	}

	private byte[] objectKey(int refNum, int genNum) {
		KeyDigest digest = new KeyDigest();
		digest.update(key);
		digest.update(refNum, 3);
		digest.update(genNum, 2);
		byte[] k = digest.digest();
		// The object key is the key length plus 5 bytes, at most 16: a 5-byte key gives 10 bytes,
		// a 16-byte key 16.
		byte[] result = new byte[Math.min(key.length + 5, 16)];
		System.arraycopy(k, 0, result, 0, result.length);
		return result;
	}

	@Override
	public int getEncryptedLength(byte[] data) {
		// As a stream cipher, RC4 leaves the length unchanged.
		return data.length;
	}

	@Override
	public void encrypt(int refNum, int genNum, byte[] in, OutputStream out) throws IOException, PDFException {
		out.write(encrypt(refNum, genNum, in));
	}

	@Override
	public byte[] encrypt(int refNum, int genNum, byte[] in) throws PDFException {
		return rc4(objectKey(refNum, genNum), in);
	}

	@Override
	public byte[] decrypt(int refNum, int genNum, byte[] in) throws PDFException {
		return rc4(objectKey(refNum, genNum), in);
	}

	@Override
	public InputStream decryptStream(int refNum, int genNum, InputStream in) throws PDFException {
		try {
			// DecryptingInputStream's doFinal has no padding to check for RC4.
			return new DecryptingInputStream(in, cipher(objectKey(refNum, genNum)));
		} catch (GeneralSecurityException e) {
			throw new PDFException("Missing RC4 Cipher: " + e.getMessage());
		}
	}

	@Override
	public String getName() {
		return "RC4";
	}
}
