/*
 * Pulls ciphertext from the wrapped stream in 4096-byte chunks, runs it through the cipher, and
 * hands the plaintext out from a buffer. The cipher's final block is fetched once, at the end of
 * the input.
 */
package com.solvalio.pdf.security;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Reads a stream through a cipher set up for decryption. A padding that does not check out at
 * the end is dropped instead of failing the read, as some producers write bad padding.
 */
public class DecryptingInputStream extends FilterInputStream {
	private Cipher cipher;
	private byte[] buf = new byte[4096];
	private byte[] out = new byte[0];
	private int pos;
	private boolean done;

	public DecryptingInputStream(InputStream stream, Cipher cipher) {
		super(stream);
		this.cipher = cipher;
	}

	/**
	 * Fills the output buffer; false at the end of the data.
	 */
	private boolean fill() throws IOException {
		// Loops because update may return null or nothing while the cipher waits for a full block.
		while (pos >= out.length) {
			if (done)
				return false;
			int n = in.read(buf);
			pos = 0;
			if (n < 0) {
				done = true;
				try {
					out = cipher.doFinal();
				} catch (GeneralSecurityException e) {
					// A failing final step, such as bad padding, drops the last block but keeps
					// the read going.
					out = new byte[0];
				}
			} else {
				byte[] b = cipher.update(buf, 0, n);
				out = b == null ? new byte[0] : b;
			}
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		// The & 0xff makes the byte a value from 0 to 255, so it cannot be confused with -1.
		return fill() ? out[pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (!fill())
			return -1;
		int n = Math.min(len, out.length - pos);
		System.arraycopy(out, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skips plaintext; the inherited skip would skip ciphertext of the wrapped stream.
		long skipped = 0;
		while (skipped < n && fill()) {
			int k = (int) Math.min(n - skipped, out.length - pos);
			pos += k;
			skipped += k;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException {
		// Counts only plaintext already decrypted, not what the wrapped stream still holds.
		return out.length - pos;
	}

	@Override
	public boolean markSupported() {
		// Inherited mark would act on the wrapped encrypted stream.
		return false;
	}
}
