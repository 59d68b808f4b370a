/*
 * Collects the glyphs of a laid-out string in three parallel lists that only add fills, so index i
 * in every getter refers to the same glyph. add returns this for chaining, and getWidth totals the
 * advances, giving 0 when no glyph was added.
 */
package com.solvalio.pdf.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The laid-out glyphs of a string: per glyph its code bytes, its advance in text space and whether
 * it is a space.
 */
public class GlyphPositions {
	private final List<byte[]> codes = new ArrayList<byte[]>();
	private final List<Double> advances = new ArrayList<Double>();
	private final List<Boolean> spaces = new ArrayList<Boolean>();

	/**
	 * Adds a glyph and returns this list.
	 */
	public GlyphPositions add(byte[] code, double advance, boolean isSpace) {
		codes.add(code);
		advances.add(advance);
		spaces.add(isSpace);
		return this;
	}

	public int size() {
		return codes.size();
	}

	public byte[] getCode(int i) {
		return codes.get(i);
	}

	public double getAdvance(int i) {
		return advances.get(i);
	}

	public boolean isSpace(int i) {
		return spaces.get(i);
	}

	/**
	 * The sum of the advances.
	 */
	public double getWidth() {
		double w = 0;
		for (Double a : advances) {
			w += a;
		}
		return w;
	}
}
