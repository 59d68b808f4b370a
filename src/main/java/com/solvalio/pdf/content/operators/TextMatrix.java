/*
 * Writes a Tm matrix and sets it in the text state on replay; the matrix is copied on
 * construction, so negate never changes the caller's transform.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

import java.awt.geom.AffineTransform;

/**
 * Tm: sets the text and line matrices.
 */
public class TextMatrix extends ContentOperator implements Flippable {
	private AffineTransform matrix;

	public TextMatrix(AffineTransform matrix) {
		this.matrix = new AffineTransform(matrix);
	}

	/**
	 * Mirrors the matrix vertically.
	 */
	@Override
	public void negate() {
		// scale(1, -1) is applied after the existing matrix, so it flips the text's own y axis and
		// leaves the translation as it was.
		matrix.scale(1, -1);
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeMatrix(matrix);
		out.writeOperator("Tm");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.setMatrix(matrix);
	}
}
