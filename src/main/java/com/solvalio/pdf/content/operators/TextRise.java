/*
 * Writes the Ts rise and stores it as textState.rise on replay; negate flips its sign, so a rise
 * of 3 becomes -3.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Ts: the text rise.
 */
public class TextRise extends ContentOperator implements Flippable {
	private double value;

	public TextRise(double value) {
		this.value = value;
	}

	@Override
	public void negate() {
		value = -value;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(value);
		out.writeOperator("Ts");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.rise = value;
	}
}
