/*
 * Wraps a resolved Shading with the resource name it was referenced by; writing emits that name
 * with sh, and painting hands the shading to the render context, which fills the current clip with
 * it.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pattern.Shading;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.List;

/**
 * sh: fills the current clip with a shading.
 */
public class PaintShading extends ContentOperator implements ContentElement {
	private Shading shading;
	private String name;

	public PaintShading(Shading shading, String name, List<?> operands) {
		this.shading = shading;
		this.name = name;
	}

	public Shading getShading() {
		return shading;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeName(name);
		out.writeOperator("sh");
	}

	@Override
	public void paint(RenderContext ctx) {
		ctx.paintShading(shading);
	}
}
