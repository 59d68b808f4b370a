/*
 * Static helper, never instantiated, that writes a list of field values as an FDF array of literal
 * strings.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Writes field values in FDF syntax.
 */
final class FieldValueWriter {
	private FieldValueWriter() {
	}

	/** Writes the values as an array of literal strings, e.g. [(a)(b)]. */
	static void writeArray(List<String> values, PdfOutputStream os) throws IOException {
		os.writeString("["); //$NON-NLS-1$
		for (int i = 0; i < values.size(); i++) {
			// Each value goes through encodeText and then encode before it is written; an empty
			// list still gives "[]" and a newline.
			os.write(PdfByteString.encode(PdfByteString.encodeText(values.get(i)), true, false));
		}
		os.writeString("]\n"); //$NON-NLS-1$
	}
}
