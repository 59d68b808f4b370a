/*
 * A j operator that writes its style number and stores it in the state's lineJoin.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * j: the line join style (0 miter, 1 round, 2 bevel).
 */
public class LineJoin extends ContentOperator {
	private int style;

	public LineJoin(int style) {
		// The style is stored unchecked, so values outside 0 to 2 are written and applied as
		// given.
		this.style = style;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(style);
		out.writeOperator("j");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.lineJoin = style;
	}
}
