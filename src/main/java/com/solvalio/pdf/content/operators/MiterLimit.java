/*
 * Writes the miter limit as the M operator and copies it into GraphicsState.miterLimit when the
 * state is replayed; the value passes through with no range check.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * M: the miter limit.
 */
public class MiterLimit extends ContentOperator {
	private float limit;

	public MiterLimit(float limit) {
		this.limit = limit;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(limit);
		out.writeOperator("M");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.miterLimit = limit;
	}
}
