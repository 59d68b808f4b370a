/*
 * Writes Q and, when executed, returns the render context to its last saved state, pairing with
 * the q of SaveState.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Q: restores the graphics state last saved.
 */
public class RestoreState extends ContentOperator {
	@Override
	public void writeTo(ContentWriter out) {
		out.writeOperator("Q");
	}

	@Override
	public void execute(RenderContext ctx) {
		ctx.restoreState();
	}
}
