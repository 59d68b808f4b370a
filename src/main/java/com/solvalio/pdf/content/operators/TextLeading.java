/*
 * Writes the TL leading and stores it in the text state on replay; negate flips its sign, so 14
 * becomes -14.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * TL: the leading.
 */
public class TextLeading extends ContentOperator implements Flippable {
	private double value;

	public TextLeading(double value) {
		this.value = value;
	}

	@Override
	public void negate() {
		value = -value;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(value);
		out.writeOperator("TL");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.leading = value;
	}
}
