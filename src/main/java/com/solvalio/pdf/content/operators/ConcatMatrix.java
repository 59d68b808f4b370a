/*
 * A cm operator that holds its own copy of a matrix, which it writes, hands to the render context,
 * or concatenates onto a state's CTM.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

import java.awt.geom.AffineTransform;

/**
 * cm: concatenates a matrix to the CTM.
 */
public class ConcatMatrix extends ContentOperator {
	private AffineTransform matrix;

	public ConcatMatrix(AffineTransform matrix) {
		// The copy keeps later changes to the caller's transform from altering this operator.
		this.matrix = new AffineTransform(matrix);
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeMatrix(matrix);
		out.writeOperator("cm");
	}

	@Override
	public void execute(RenderContext ctx) {
		ctx.concat(matrix);
	}

	@Override
	public void applyToState(GraphicsState state) {
		// concatenate multiplies the matrix in on the right, so it acts before the existing CTM: a
		// scale of 2 under a CTM translating by (10, 0) maps (1, 0) to (12, 0).
		state.ctm.concatenate(matrix);
	}
}
