/*
 * Shows a string given as char codes through the inherited TJ logic with a null array, so glyph
 * runs and painting use getChars; writing emits the string followed by Tj.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfObject;

import java.util.List;

/**
 * Tj: shows a string. The codes are the string's bytes, one char each.
 */
public class ShowText extends ShowTextArray {
	protected char[] chars;
	private PdfObject string;

	/**
	 * @param operands
	 *            the operands as parsed (the string keeps its literal or hex form when written),
	 *            or null
	 */
	public ShowText(char[] chars, List<?> operands) {
		super(null, operands);
		this.chars = chars;
		if (operands != null && !operands.isEmpty() && operands.get(operands.size() - 1) instanceof PdfByteString)
			string = (PdfObject) operands.get(operands.size() - 1);
	}

	@Override
	public char[] getChars() {
		return chars;
	}

	protected void writeString(ContentWriter out) throws PDFException {
		if (string == null) {
			// With no parsed string, each char becomes one byte from its low eight bits ('A', 65,
			// gives 65), and the built string is cached for later writes.
			byte[] b = new byte[chars.length];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) chars[i];
			string = new PdfByteString(b);
		}
		out.writeObject(string);
	}

	@Override
	public void writeTo(ContentWriter out) throws PDFException {
		writeString(out);
		out.writeOperator("Tj");
	}
}
