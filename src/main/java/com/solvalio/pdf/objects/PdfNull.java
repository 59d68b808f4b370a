/*
 * Represents the PDF null object: both write paths emit the keyword null and ignore the formatting
 * and crypt arguments, and it yields no dictionary entry.
 */
package com.solvalio.pdf.objects;

import com.solvalio.model.DictionaryEntry;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypto.CryptInfo;
import com.solvalio.pdf.util.OutputWriter;

import java.io.IOException;

public class PdfNull extends PdfObject {
	@Override
	public void writeFormatted(OutputWriter writer, CryptInfo cryptInfo, int indent, int setLineWrapAt) throws IOException, PDFException {		
		writer.write("null");
	}
	
	@Override
	public void write(PdfWriter writer) {
		writer.write("null");
	}
	
	@Override
	public boolean isSameValue(PdfObject obj) {
		// Any two PdfNull instances count as the same value.
		return obj instanceof PdfNull;
	}

	@Override
	public DictionaryEntry toDictionaryEntry(String inKey) throws PDFException {
		return null;
	}
}
