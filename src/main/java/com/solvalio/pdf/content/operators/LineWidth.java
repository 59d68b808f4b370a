/*
 * A w operator that writes its width as a number and installs itself in the state.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * w: the line width.
 */
public class LineWidth extends ContentOperator {
	private float width;

	public LineWidth(float width) {
		this.width = width;
	}

	public float getLineWidth() {
		return width;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(width);
		out.writeOperator("w");
	}

	@Override
	public void applyToState(GraphicsState state) {
		// The state holds this operator rather than the number, so readers get the width through
		// getLineWidth; since the width has no setter, sharing the object cannot change the state
		// later.
		state.lineWidth = this;
	}
}
