/*
 * Holds the result of laying out a shown string: glyph records grouped into lines, the pen
 * position reached, and whether any code failed. Subclasses fill lines and penX during layout and
 * draw the glyphs; callers then read getAdvance, getGlyphs and the error and completeness flags.
 */
package com.solvalio.font;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.TextState;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The glyphs of a shown string, laid out along the baseline from the run's origin. Positions and
 * advances are in text space at the font size, before horizontal scaling; the caller applies the
 * text matrix, horizontal scaling and rise.
 */
public abstract class GlyphRun {

	/**
	 * One glyph: its (mapped) code, the code as shown, glyph name, position, advance and text.
	 */
	public static class Glyph {
		public char code;
		public char rawCode;
		public String name;
		public double x;
		public double advance;
		/**
		 * Set after the glyph is recorded, to the text the code stands for; null until then.
		 */
		public String text;
		/**
		 * In vertical writing: the position vector from the horizontal to the vertical origin.
		 */
		public double vx, vy;

		public Glyph(char code, char rawCode, String name, double x, double advance) {
			this.code = code;
			this.rawCode = rawCode;
			this.name = name;
			this.x = x;
			this.advance = advance;
		}
	}

	/**
	 * A code the font has no glyph for.
	 */
	public static class MissingGlyphException extends Exception {
		private static final long serialVersionUID = 1L;

		public MissingGlyphException(String message) {
			super(message);
		}
	}

	protected final TextState state;
	/**
	 * Starts with one empty line, so layout can always add to the last line.
	 */
	protected final List<List<Glyph>> lines = new ArrayList<List<Glyph>>();
	/**
	 * The pen position along the baseline, or down the column in vertical writing, after the last
	 * glyph's spacing and any adjustments.
	 */
	protected double penX;
	/**
	 * Where the last recorded glyph ends, before its spacing.
	 */
	protected double endX;
	/**
	 * Counts the codes that raised MissingGlyphException during layout.
	 */
	protected int errors;
	protected boolean complete = true;

	protected GlyphRun(TextState state) {
		this.state = state;
		lines.add(new ArrayList<Glyph>());
	}

	public TextState getState() {
		return state;
	}

	/**
	 * True when some code could not be laid out.
	 */
	public boolean hasErrors() {
		return errors > 0;
	}

	/**
	 * True when every code has a glyph in the font.
	 */
	public boolean isComplete() {
		return complete;
	}

	/**
	 * The distance the text position moves: the sum of the advances, spacing and adjustments.
	 */
	public double getAdvance() {
		return penX;
	}

	public List<Glyph> getGlyphs() {
		// Returns a new flat list, so changing the list does not change the run, though the Glyph
		// objects are shared.
		List<Glyph> all = new ArrayList<Glyph>();
		for (List<Glyph> line : lines) {
			all.addAll(line);
		}
		return all;
	}

	protected abstract PDFFont getFont();

	/**
	 * The font the run is laid out in.
	 */
	public PDFFont getRunFont() {
		return getFont();
	}

	public Point2D getOrigin() {
		// Always a new point at (0, 0).
		return new Point2D.Double();
	}

	/**
	 * Paints the glyphs, filled, stroked and/or added to the clip as the run's text state says,
	 * with the context's graphics transform at the run's origin in text space. Returns the
	 * advance.
	 */
	public abstract double draw(RenderContext context, Stroke lineStroke, AffineTransform docBaseMatrix);
}
