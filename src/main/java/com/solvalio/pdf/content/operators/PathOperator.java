/*
 * Records a clipping path, writes it as path construction followed by W or W* and n, and applies
 * it both to a live render context and to a replayed GraphicsState.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.support.CharUtils;

import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * A clipping path: the path, W (W* for a path with the even-odd rule) and n.
 */
public class PathOperator extends ContentOperator {
	private Shape path;

	public PathOperator(Shape path) {
		this.path = path;
	}

	public Shape getPath() {
		return path;
	}

	public void setPath(Shape path) {
		this.path = path;
	}

	private boolean isEvenOdd() {
		// Only a Path2D can carry the even-odd rule; any other Shape is written with W, the
		// non-zero rule.
		return path instanceof Path2D && ((Path2D) path).getWindingRule() == Path2D.WIND_EVEN_ODD;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writePath(path);
		out.writeOperator(isEvenOdd() ? "W*" : "W");
		out.writeOperator("n");
	}

	@Override
	public void execute(RenderContext ctx) {
		ctx.clip(path);
	}

	@Override
	public void applyToState(GraphicsState state) {
		// The path is mapped through the current ctm before being combined with state.clipShape,
		// so the stored clip sits in the ctm's output space.
		state.clipShape = CharUtils.clip(state.clipShape, state.ctm.createTransformedShape(path));
	}
}
