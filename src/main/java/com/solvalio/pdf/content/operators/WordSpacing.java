/*
 * Holds the operand of the Tw operator, writes it back as "value Tw", and sets the text state's
 * word spacing when content is walked.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Tw: the word spacing.
 */
public class WordSpacing extends ContentOperator implements Flippable {
	private double value;

	public WordSpacing(double value) {
		this.value = value;
	}

	@Override
	public void negate() {
		// Flips the sign in place, so a later writeTo emits the negated spacing.
		value = -value;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(value);
		out.writeOperator("Tw");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.wordSpacing = value;
	}
}
