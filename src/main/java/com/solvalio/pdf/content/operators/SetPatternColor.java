/*
 * Makes a pattern the fill or stroke colour: it writes an optional Pattern cs or CS, any
 * components, the pattern name and scn or SCN, and on replay installs a ColorState pairing a space
 * with the pattern. A static weak map keeps the name each pattern was last given, so an operator
 * rebuilt from a saved ColorState can still write one.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.content.PaintSource;
import com.solvalio.pdf.content.operators.processing.ColorState;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * scn / SCN naming a pattern (with the components of an uncoloured pattern before it).
 */
public class SetPatternColor extends ContentOperator implements PatternColorSetting {
	/**
	 * The resource name each pattern was last shown under, for operators made without one.
	 */
	private static final Map<PaintSource, String> names = Collections.synchronizedMap(new WeakHashMap<PaintSource, String>());

	private PaintSource pattern;
	private float[] components;
	private boolean fill;
	private String patternName;
	private DeviceColorSpace colorSpace;

	public SetPatternColor(PaintSource pattern, float[] components, boolean fill, String patternName) {
		this.pattern = pattern;
		this.components = components;
		this.fill = fill;
		this.patternName = patternName;
		// Only operators with both a pattern and a name update the map; a later name for the same
		// pattern replaces the earlier one.
		if (pattern != null && patternName != null)
			names.put(pattern, patternName);
	}

	/**
	 * Sets the pattern space and the pattern again (as saved in a ColorState).
	 */
	public SetPatternColor(DeviceColorSpace colorSpace, PaintSource pattern, boolean fill) {
		// The name is looked up before colorSpace is set; if the pattern never had a name, none is
		// written and scn appears without one.
		this(pattern, null, fill, pattern == null ? null : names.get(pattern));
		this.colorSpace = colorSpace;
	}

	@Override
	public boolean isStroke() {
		return !fill;
	}

	@Override
	public void writeTo(ContentWriter out) {
		if (colorSpace != null) {
			out.writeName("Pattern");
			out.writeOperator(fill ? "cs" : "CS");
		}
		for (int i = 0; components != null && i < components.length; i++)
			out.writeNumber(components[i]);
		if (patternName != null)
			out.writeName(patternName);
		out.writeOperator(fill ? "scn" : "SCN");
	}

	@Override
	public void applyToState(GraphicsState state) {
		ColorState old = fill ? state.fillColor : state.strokeColor;
		// Without its own space the operator keeps the space already in the state; null components
		// leave the previous components in place.
		ColorState cs = new ColorState(colorSpace != null ? colorSpace : old.colorSpace, pattern);
		if (fill) {
			state.fillColor = cs;
			if (components != null)
				state.fillComponents = components;
		} else {
			state.strokeColor = cs;
			if (components != null)
				state.strokeComponents = components;
		}
	}
}
