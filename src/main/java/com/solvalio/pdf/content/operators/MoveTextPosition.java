/*
 * Writes a Td text-position move and, on replay, applies the same offset to the text state through
 * moveLine.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Td: moves to the start of the next line, offset from the start of this one.
 */
public class MoveTextPosition extends ContentOperator implements Flippable {
	private double x;
	private double y;

	public MoveTextPosition(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Only y changes sign, so a move of (5, 12) becomes (5, -12) and lines step the other way
	 * vertically while x is untouched.
	 */
	@Override
	public void negate() {
		y = -y;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(x);
		out.writeNumber(y);
		out.writeOperator("Td");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.moveLine(x, y);
	}
}
