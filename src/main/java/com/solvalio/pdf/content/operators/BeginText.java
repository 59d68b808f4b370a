/*
 * A BT operator that writes itself with no operands and, when run, tells the context that a text
 * object begins and resets the state's text and line matrices to the identity.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * BT: begins a text object; the text and line matrices become the identity.
 */
public class BeginText extends ContentOperator implements Flippable {
	@Override
	public void writeTo(ContentWriter out) {
		out.writeOperator("BT");
	}

	/**
	 * BT has no operand; FlipTransform adds the flipped matrix after it.
	 */
	@Override
	public void negate() {
		// nothing to negate
	}

	@Override
	public void execute(RenderContext ctx) {
		ctx.beginText();
		// execute is overridden, so the state has to be reset here explicitly after the context is
		// told.
		applyToState(ctx.getState());
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.beginText();
	}
}
