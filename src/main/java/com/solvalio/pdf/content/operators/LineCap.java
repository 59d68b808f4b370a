/*
 * A J operator that writes its style number and stores it in the state's lineCap.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * J: the line cap style (0 butt, 1 round, 2 square).
 */
public class LineCap extends ContentOperator {
	private int style;

	public LineCap(int style) {
		// The style is stored unchecked, so values outside 0 to 2 are written and applied as
		// given.
		this.style = style;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(style);
		out.writeOperator("J");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.lineCap = style;
	}
}
