/*
 * Writes sc, scn, SC or SCN with its components and optional pattern name, and on replay stores
 * the components for the fill or stroke colour without changing the colour space.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * sc / scn (fill) and SC / SCN (stroke): the colour components in the current colour space.
 */
public class SetColor extends ContentOperator implements ColorSetting {
	private float[] components;
	private boolean fill;
	private boolean named;
	private String patternName;

	/**
	 * @param fill
	 *            true for the fill (non-stroking) colour
	 * @param named
	 *            true for the scn / SCN form
	 */
	public SetColor(float[] components, boolean fill, boolean named) {
		this(components, fill, named, null);
	}

	public SetColor(float[] components, boolean fill, boolean named, String patternName) {
		this.components = components;
		this.fill = fill;
		// A pattern name forces the scn form, as sc and SC take numbers only.
		this.named = named || patternName != null;
		this.patternName = patternName;
	}

	@Override
	public boolean isStroke() {
		return !fill;
	}

	@Override
	public void writeTo(ContentWriter out) {
		for (int i = 0; i < components.length; i++)
			out.writeNumber(components[i]);
		if (patternName != null)
			out.writeName(patternName);
		String op = named ? "scn" : "sc";
		// Components {0.2, 0.4}, stroking and not named, write 0.2 0.4 SC; on replay the array
		// itself, not a copy, goes into the state.
		out.writeOperator(fill ? op : op.toUpperCase());
	}

	@Override
	public void applyToState(GraphicsState state) {
		if (fill)
			state.fillComponents = components;
		else
			state.strokeComponents = components;
	}
}
