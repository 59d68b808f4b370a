/*
 * Writes the startxref keyword, the cross-reference offset and the end-of-file marker; the offset
 * stays Long.MAX_VALUE until setXrefOffset supplies it.
 */
package com.solvalio.d.d.writer;

import com.solvalio.writer.parts.FilePart;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.IOException;

public class StartXref implements FilePart {

	private long xrefOffset = Long.MAX_VALUE;

	@Override
	public void write(PdfOutputStream objectStream) throws IOException {
		objectStream.writeString(buildText());
	}

	private String buildText() {
		return "startxref\n" + xrefOffset + "\n%%EOF\n";  //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setXrefOffset(long offset) {
		xrefOffset = offset;
	}

	@Override
	public long length() {
		// Rebuilds the text, so the length follows the digit count of the current offset.
		return buildText().length();
	}

}
