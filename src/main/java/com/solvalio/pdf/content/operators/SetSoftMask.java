/*
 * Sets the soft mask from a graphics state setting both on a live render context and in a replayed
 * graphics state; a null mask is passed on as is, standing for None.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.transparency.SoftMask;

/**
 * SMask: the soft mask, or null for None.
 */
public class SetSoftMask extends GStateParameter {
	private SoftMask mask;

	public SetSoftMask(SoftMask mask) {
		this.mask = mask;
	}

	@Override
	public void execute(RenderContext ctx) {
		ctx.setSoftMask(mask);
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.softMask = mask;
	}
}
