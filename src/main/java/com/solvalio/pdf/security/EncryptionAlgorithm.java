/*
 * Per-object encryption and decryption of bytes and streams, which CryptContext hands out for
 * strings and streams. getEncryptedLength lets callers size output before encrypting.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cipher of the standard security handler. Every string and stream is encrypted with a key
 * derived from the document key and the number and generation of its object.
 */
public interface EncryptionAlgorithm {
	/**
	 * The output length for the given input, which may differ from the input length.
	 */
	int getEncryptedLength(byte[] data);

	void encrypt(int refNum, int genNum, byte[] in, OutputStream out) throws IOException, PDFException;

	byte[] encrypt(int refNum, int genNum, byte[] in) throws IOException, PDFException;

	byte[] decrypt(int refNum, int genNum, byte[] in) throws PDFException;

	InputStream decryptStream(int refNum, int genNum, InputStream in) throws PDFException;

	String getName();
}
