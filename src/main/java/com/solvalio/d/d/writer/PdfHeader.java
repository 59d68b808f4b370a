/*
 * Builds the fixed bytes that open the output: a version line made from the major and minor
 * numbers, followed by a constant byte sequence. The array is assembled once in the constructor,
 * written unchanged, and its size is what length reports.
 */
package com.solvalio.d.d.writer;

import com.solvalio.writer.parts.FilePart;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.IOException;

public class PdfHeader implements FilePart {
	private static final String FILE_PREFIX = "%PDF-"; //$NON-NLS-1$
	private static final byte[] SPEC_BINARY = { (byte) 0x25, (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, (byte) 0x0A };

	private byte[] data;

	public PdfHeader(int major, int minor) {
		// For example, major 1 and minor 7 give the eight-character line "%PDF-1.7" plus a
		// newline; getBytes uses the platform default charset.
		byte[] headerBytes = (FILE_PREFIX + major + "." + minor + "\n").getBytes(); //$NON-NLS-1$ //$NON-NLS-2$
		data = new byte[headerBytes.length + SPEC_BINARY.length];
		System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
		System.arraycopy(SPEC_BINARY, 0, data, headerBytes.length, SPEC_BINARY.length);
	}

	@Override
	public void write(PdfOutputStream outputStream) throws IOException {
		outputStream.write(data);
	}

	@Override
	public long length() {
		return data.length;
	}

}
