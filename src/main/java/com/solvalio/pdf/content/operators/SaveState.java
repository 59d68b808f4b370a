/*
 * Writes q and, when executed, saves the render context's state so that a later RestoreState can
 * return to it.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * q: saves the graphics state.
 */
public class SaveState extends ContentOperator {
	@Override
	public void writeTo(ContentWriter out) {
		out.writeOperator("q");
	}

	@Override
	public void execute(RenderContext ctx) {
		ctx.saveState();
	}
}
