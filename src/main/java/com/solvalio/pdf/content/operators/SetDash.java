/*
 * Writes the d operator as a bracketed array of dash lengths followed by the phase, and on replay
 * stores both in the graphics state unchanged.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * d: the dash pattern; a null or empty array means solid lines.
 */
public class SetDash extends ContentOperator {
	private float[] dash;
	private float phase;

	public SetDash(float[] dash, float phase) {
		this.dash = dash;
		this.phase = phase;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeByte('[');
		// A null array writes the same empty brackets as an empty one; elements are separated by
		// single spaces, with none before the first.
		for (int i = 0; dash != null && i < dash.length; i++) {
			if (i > 0)
				out.writeByte(' ');
			com.solvalio.pdf.objects.RealNumber.writeFloat(out, dash[i]);
		}
		out.writeString("] ");
		out.writeNumber(phase);
		out.writeOperator("d");
	}

	@Override
	public void applyToState(GraphicsState state) {
		state.dashArray = dash;
		state.dashPhase = phase;
	}
}
