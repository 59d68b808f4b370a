/*
 * Wraps an MD5 digest for key derivation, adding raw bytes or integers taken low byte first;
 * digest() returns the hash and resets the digest for reuse.
 */
package com.solvalio.pdf.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest the standard security handler derives its keys with. Numbers are added low
 * byte first, as the key algorithms of the PDF standard ask.
 */
public class KeyDigest {
	private MessageDigest md5;

	public KeyDigest() {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data) {
		md5.update(data);
	}

	public void update(byte[] data, int offset, int length) {
		md5.update(data, offset, length);
	}

	/**
	 * Adds the lowest count bytes of the value, low byte first.
	 */
	public void update(int value, int count) {
		for (int i = 0; i < count; i++)
			md5.update((byte) (value >> (8 * i)));
	}

	public byte[] digest() {
		return md5.digest();
	}
}
