/*
 * Writes a string followed by the ' operator; beginShow moves to the next line through nextLine
 * before the inherited code shows and measures the string.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.List;

/**
 * ': moves to the next line and shows a string.
 */
public class ShowTextNextLine extends ShowText {
	public ShowTextNextLine(char[] chars, List<?> operands) {
		super(chars, operands);
	}

	@Override
	public void writeTo(ContentWriter out) throws PDFException {
		writeString(out);
		out.writeOperator("'");
	}

	@Override
	public void beginShow(GraphicsState state) {
		state.textState.nextLine();
	}
}
