/*
 * Finds where the raw data of one stream begins and ends inside the content, then reads it and
 * decrypts it when a decryptor was set. The first read fixes start and resolvedLength once. It
 * trusts the given length only when endstream follows it after white space, and otherwise scans
 * for the keyword. Later reads reuse that result.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.EncryptionAlgorithm;
import com.solvalio.pdf.source.PDFContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream data inside the document content, starting after the line end that follows the
 * "stream" keyword. When the given length does not end at "endstream", the data runs up to the
 * "endstream" keyword instead.
 */
public class StreamLocation implements StreamSource {
	private static final byte[] END = "endstream".getBytes();

	private PDFContent content;
	private long start;
	/**
	 * Stays -1 until locate has run; from then on it holds the number of data bytes.
	 */
	private int resolvedLength = -1;
	private EncryptionAlgorithm decryptor;
	private int objectNumber;
	private int generation;

	/**
	 * keywordEnd is the position just past the stream keyword; locate later moves start past the
	 * line end.
	 */
	public StreamLocation(PDFContent content, long keywordEnd) {
		this.content = content;
		this.start = keywordEnd;
	}

	public byte[] readBytes(int length) throws PDFException {
		try {
			locate(length);
			byte[] buf = new byte[resolvedLength];
			int read = 0;
			while (read < buf.length) {
				// content.read may return fewer bytes than asked, so each call continues where the
				// last one stopped; a result of 0 or -1 before the buffer is full means the
				// content ended early.
				int n = content.read(start + read, buf, read, buf.length - read);
				if (n <= 0)
					throw new PDFException("Unexpected end of stream data");
				read += n;
			}
			// Decryption needs the object and generation numbers given to setDecryptor; without a
			// decryptor the raw bytes are returned.
			if (decryptor != null)
				return decryptor.decrypt(objectNumber, generation, buf);
			return buf;
		} catch (IOException e) {
			throw new PDFException("Error reading stream data", e);
		}
	}

	public InputStream openStream(int length) throws PDFException {
		return new ByteArrayInputStream(readBytes(length));
	}

	public void setDecryptor(EncryptionAlgorithm decryptor, int objectNum, int gen) {
		this.decryptor = decryptor;
		this.objectNumber = objectNum;
		this.generation = gen;
	}

	/**
	 * Synchronized and guarded by resolvedLength so that repeated or concurrent reads locate only
	 * once; the guard matters because start is moved here.
	 */
	private synchronized void locate(int length) throws IOException {
		if (resolvedLength >= 0)
			return;
		// skip the end of line after the keyword: CR LF, LF or a lone CR
		int b = content.read(start);
		// Spaces between the keyword and the line end are passed over as well.
		while (b == ' ')
			b = content.read(++start);
		if (b == '\r') {
			b = content.read(++start);
		}
		if (b == '\n')
			start++;
		long size = content.length();
		// A negative length, one running past the content, or one not followed by endstream falls
		// back to a scan; length 10 followed by CR LF and endstream at start+10 is accepted.
		if (length >= 0 && start + length <= size && endsAt(start + length))
			resolvedLength = length;
		else
			resolvedLength = (int) (findEnd(size) - start);
	}

	private boolean endsAt(long pos) throws IOException {
		long size = content.length();
		int b = pos < size ? content.read(pos) : -1;
		// White space between the data and the keyword is allowed, so a line end right after the
		// data still counts as a match.
		while (b == '\r' || b == '\n' || b == ' ' || b == '\t')
			b = ++pos < size ? content.read(pos) : -1;
		return matches(pos, size);
	}

	private boolean matches(long pos, long size) throws IOException {
		if (pos + END.length > size)
			return false;
		for (int i = 0; i < END.length; i++)
			if (content.read(pos + i) != END[i])
				return false;
		return true;
	}

	private long findEnd(long size) throws IOException {
		long pos = start;
		// Without any keyword, pos stops at size and the data runs to the end of the content.
		while (pos < size && !matches(pos, size))
			pos++;
		// the line end before the keyword belongs to the syntax, not to the data
		if (pos > start && content.read(pos - 1) == '\n')
			pos--;
		// The CR is checked after the LF, so CR LF, a lone LF and a lone CR are all removed: for
		// abc, CR, LF, endstream at start, pos goes 5, 4, 3, giving length 3.
		if (pos > start && content.read(pos - 1) == '\r')
			pos--;
		return pos;
	}
}
