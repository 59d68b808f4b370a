/*
 * A Tc operator that writes its value and sets the state's character spacing; the value can be
 * negated for a flipped text space.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * Tc: the character spacing.
 */
public class CharacterSpacing extends ContentOperator implements Flippable {
	private double value;

	public CharacterSpacing(double value) {
		this.value = value;
	}

	@Override
	public void negate() {
		// Each call flips the sign once, so negating twice restores the value.
		value = -value;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeNumber(value);
		out.writeOperator("Tc");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.textState.charSpacing = value;
	}
}
