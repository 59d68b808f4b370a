/*
 * Writes the Tr mode number and stores it as textState.renderMode on replay; the integer passes
 * through as given, with no check that it is a known mode.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Tr: the text rendering mode (fill, stroke, clip and their combinations, or invisible).
 */
public class TextRenderMode extends ContentOperator {
	private int mode;

	public TextRenderMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(mode);
		out.writeOperator("Tr");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.renderMode = mode;
	}
}
