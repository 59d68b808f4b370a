/*
 * Serves stream bytes from an array held in memory, either directly or as a stream over them.
 * setDecryptor supplies the algorithm and the object and generation numbers that later reads
 * decrypt with.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.EncryptionAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stream data held in memory.
 */
public class ByteArraySource implements StreamSource {
	private byte[] data;
	private EncryptionAlgorithm decryptor;
	private int objectNumber;
	private int generation;

	public ByteArraySource(byte[] data) {
		this.data = data;
	}

	public byte[] readBytes(int length) throws PDFException {
		// Without a decryptor the held array itself is returned; with one, decryption runs again
		// on every call.
		if (decryptor != null)
			return decryptor.decrypt(objectNumber, generation, data);
		return data;
	}

	public InputStream openStream(int length) throws PDFException {
		return new ByteArrayInputStream(readBytes(length));
	}

	public void setDecryptor(EncryptionAlgorithm decryptor, int objectNum, int gen) {
		this.decryptor = decryptor;
		this.objectNumber = objectNum;
		this.generation = gen;
	}
}
