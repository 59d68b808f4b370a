/*
 * Writes the word spacing, character spacing, string and the " operator, in that operand order.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.List;

/**
 * ": sets word and character spacing, moves to the next line and shows a string.
 */
public class ShowTextWithSpacing extends ShowTextNextLine {
	private double wordSpace;
	private double charSpace;

	public ShowTextWithSpacing(char[] chars, List<?> operands, double wordSpace, double charSpace) {
		super(chars, operands);
		this.wordSpace = wordSpace;
		this.charSpace = charSpace;
	}

	@Override
	public void writeTo(ContentWriter out) throws PDFException {
		out.writeNumber(wordSpace);
		out.writeNumber(charSpace);
		writeString(out);
		out.writeOperator("\"");
	}

	@Override
	public void beginShow(GraphicsState state) {
		// Spacing is set before the inherited next-line step, so both painting and applyToState
		// measure the string with the new values.
		state.textState.wordSpacing = wordSpace;
		state.textState.charSpacing = charSpace;
		super.beginShow(state);
	}
}
