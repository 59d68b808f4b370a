/*
 * Common way to read stream data, whether it lies in parsed content or is being written in memory.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.EncryptionAlgorithm;

import java.io.InputStream;

/**
 * Where the data of a stream lives. The data is the raw, still-encoded bytes of the stream;
 * once a decryptor is set, reads come back decrypted.
 */
public interface StreamSource {
	/**
	 * length is only a hint; an implementation may return a different number of bytes.
	 */
	byte[] readBytes(int length) throws PDFException;

	InputStream openStream(int length) throws PDFException;

	void setDecryptor(EncryptionAlgorithm decryptor, int objectNum, int gen);
}
