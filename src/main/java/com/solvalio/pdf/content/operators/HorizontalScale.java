/*
 * A Tz operator that writes its percentage and sets it on the text state through
 * setHorizontalScale, so scale is updated too.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Tz: the horizontal scaling in percent.
 */
public class HorizontalScale extends ContentOperator implements Flippable {
	private double value;

	public HorizontalScale(double value) {
		this.value = value;
	}

	@Override
	public void negate() {
		// A value of 100 becomes -100, which scales text space by -1 horizontally as the flipped
		// space requires.
		value = -value;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(value);
		out.writeOperator("Tz");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.setHorizontalScale(value);
	}
}
