package com.solvalio.d.d.writer;

import com.solvalio.writer.ObjectLayout;
import com.solvalio.writer.parts.groups.DocumentParts;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfLong;
import com.solvalio.pdf.objects.PdfObject;

import java.io.IOException;

public class DocumentTrailer extends TrailerBase {

	public DocumentTrailer(DocumentParts source, ObjectLayout options) throws IOException, PDFException {
		super(objectCount(source));

		dict.put("Root", source.getRoot().getReference());
		// placeholder until the real offset is set through setPrev
		dict.put("Prev", new PdfLong(Long.MAX_VALUE));

		PdfDictionary trailer = options.getSourceTable().getTrailer();

		copyEntry(trailer, "Encrypt");
		copyEntry(trailer, "Info");
		copyEntry(trailer, "ID");

		// Measured while Prev holds Long.MAX_VALUE, the widest non-negative long, so any offset
		// later given to setPrev fits in the padded length.
		finishTrailer();
	}

	/**
	 * Keys missing from the source trailer are skipped. A DirectValue is copied before storing, as
	 * a value belongs to one container.
	 */
	private void copyEntry(PdfDictionary trailerDictionary, String key) {
		PdfObject node = trailerDictionary.getRaw(key);
		if (node != null) {
			if (node instanceof DirectValue) node = ((DirectValue) node).copyDeep();

			dict.put(key, node);
		}
	}

	public void setPrev(long valueToSet) {
		dict.put("Prev", new PdfLong(valueToSet));
	}

	private static int objectCount(DocumentParts source) {
		return source.getObjectCount();
	}
}
