/*
 * An ET operator that writes itself and, when run, lets the render context end the text object; it
 * does not touch a GraphicsState's text matrices.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * ET: ends a text object; text shown in a clip mode joins the clip.
 */
public class EndText extends ContentOperator {
	@Override
	public void writeTo(ContentWriter out) {
		out.writeOperator("ET");
	}

	@Override
	public void execute(RenderContext ctx) {
		ctx.endText();
	}
}
