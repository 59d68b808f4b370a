/*
 * On replay, stroke true sets strokeAlpha and false sets fillAlpha; the value is stored as given,
 * with no clamping to a range.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;

/**
 * CA / ca: the constant alpha for stroking or for other painting.
 */
public class SetAlpha extends GStateParameter {
	private float alpha;
	private boolean stroke;

	public SetAlpha(float alpha, boolean stroke) {
		this.alpha = alpha;
		this.stroke = stroke;
	}

	@Override
	public void applyToState(GraphicsState state) {
		if (stroke)
			state.strokeAlpha = alpha;
		else
			state.fillAlpha = alpha;
	}
}
