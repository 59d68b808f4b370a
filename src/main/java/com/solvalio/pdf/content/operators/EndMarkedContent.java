/*
 * An EMC operator that writes itself and, when run, ends marked content on the render context; it
 * leaves a GraphicsState unchanged.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * EMC: ends marked content.
 */
public class EndMarkedContent extends ContentOperator {
	@Override
	public void writeTo(ContentWriter out) {
		out.writeOperator("EMC");
	}

	@Override
	public void execute(RenderContext ctx) {
		ctx.endMarkedContent();
	}
}
