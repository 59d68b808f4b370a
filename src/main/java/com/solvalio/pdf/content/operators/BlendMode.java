/*
 * A blend mode set only through an extended graphics state; it changes the state and writes
 * nothing.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;

/**
 * BM: the blend mode by name (Normal, Multiply, Screen...).
 */
public class BlendMode extends GStateParameter {
	private String mode;

	public BlendMode(String mode) {
		this.mode = mode;
	}

	@Override
	public void applyToState(GraphicsState state) {
		// Normal and Compatible both become null; any other name, unknown ones included, is kept
		// as given.
		state.blendMode = "Normal".equals(mode) || "Compatible".equals(mode) ? null : mode;
	}
}
