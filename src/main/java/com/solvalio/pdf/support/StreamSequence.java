/*
 * Concatenates the decoded data of a list of PdfStreams into one InputStream. A slot counter walks
 * 2 × n slots: even slots open stream slot/2, and odd slots yield a single newline. With two
 * streams the order is stream 0, newline, stream 1, newline. Only one underlying stream is open at
 * a time, because advance closes it before opening the next.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The decoded data of several content streams read as one, with a newline between two streams
 * so that the last token of one cannot join the first of the next. A stream that cannot be
 * decoded reads as empty.
 */
public class StreamSequence extends InputStream {
	private final List<? extends PdfStream> streams;
	private int next;
	private InputStream current;

	public StreamSequence(List<? extends PdfStream> streams) {
		this.streams = streams;
	}

	private boolean advance() throws IOException {
		if (current != null) {
			current.close();
		}
		// Past the last slot, current becomes null, which the read loops take as the end; an empty
		// list ends at once.
		if (next >= 2 * streams.size()) {
			current = null;
			return false;
		}
		int i = next++;
		if (i % 2 == 1) {
			current = new ByteArrayInputStream(new byte[] { '\n' });
			return true;
		}
		try {
			InputStream in = streams.get(i / 2).getDecodedStream();
			// A null decoded stream is read as empty, like one that fails to decode.
			current = in != null ? in : new ByteArrayInputStream(new byte[0]);
		} catch (PDFException e) {
			com.solvalio.util.Diagnostics.log(e);
			current = new ByteArrayInputStream(new byte[0]);
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		while (current != null || advance()) {
			int b = current.read();
			if (b >= 0) {
				return b;
			}
			if (!advance()) {
				break;
			}
		}
		return -1;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (current != null || advance()) {
			int n = current.read(buf, off, len);
			if (n > 0) {
				return n;
			}
			if (!advance()) {
				break;
			}
		}
		return -1;
	}

	@Override
	public void close() throws IOException {
		if (current != null) {
			current.close();
		}
		// Jumping the counter to the end makes every later read return -1 instead of reopening
		// streams.
		next = 2 * streams.size();
		current = null;
	}
}
