/*
 * Implemented by text operators whose value changes sign in a flipped text space.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;

/**
 * A text operator that FlipTransform rewrites for text drawn with a negative font size: the text
 * space is mirrored vertically and horizontally scaled by -1, so the operator's value is negated.
 */
public interface Flippable {
	/**
	 * Changes the operator to its value in the flipped text space.
	 */
	void negate();

	/**
	 * Declared here so that code holding a Flippable can reapply it after negate; the implementing
	 * operators inherit it from ContentOperator.
	 */
	void applyToState(GraphicsState state);
}
