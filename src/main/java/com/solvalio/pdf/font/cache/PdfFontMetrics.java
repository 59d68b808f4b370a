/*
 * Adapts a PDF font to AWT FontMetrics so text can be measured at a given size. Widths and
 * vertical metrics come from the font's outlines, which are in thousandths of a unit and are
 * multiplied by size. When there is no width table, string bounds fall back to a font loaded
 * through the loader by base font name. Line metrics are built once, on first request, and
 * returned for every string.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.core.metrics.FontMetricsSource;
import com.solvalio.pdf.graphics.outline.FontOutlines;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;

public class PdfFontMetrics extends FontMetrics implements FontMetricsSource {

	protected PDFFont font;
	protected float size;
	/**
	 * Only its X scale is used, and only to widen string widths.
	 */
	protected AffineTransform transform;
	protected FontLoader fontLoader;

	// Created lazily on first request
	private LineMetrics lineMetrics;

	public PdfFontMetrics(PDFFont font, float size, AffineTransform transform, Font awtFont) {
		super(awtFont);
		this.font = font;
		this.size = size;
		this.transform = transform;
		// The font's context loader serves the fallback width path and the line metrics.
		this.fontLoader = font.context;
	}

	@Override
	public int stringWidth(String str) throws NullPointerException {

		if (str == null)
			throw new NullPointerException();

		// The width is rounded to the nearest integer; null bounds from a failed fallback give 0.
		Rectangle2D	stringBounds = getStringBounds(str, null);

		if (stringBounds != null)
			return (int) Math.round(stringBounds.getWidth());

		return 0;
	}

	@Override
	public Rectangle2D getStringBounds(String str, Graphics context) {
		FontOutlines outlines = font.getOutlines();

		if (outlines != null && outlines.getWidthTable() != null) {
			double strw = 0;
			
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				// Widths are looked up by char, not by glyph code. For example, size 12 and a
				// width of 500 give 6, or 12 if the transform's X scale is 2.
				double w = (size * outlines.getGlyphWidth(c)) / 1000.0f;
				if (transform != null) {
					w *= transform.getScaleX();
				}
				strw += w;
			}
			
			// The width is truncated to five decimals: 6.1234567 becomes 6.12345. The box starts
			// at minus the descent, and its height is ascent plus descent, both taken from the
			// rounded integer metrics.
			return new Rectangle2D.Double(0, -getDescent(), (int) (strw * 100000) / 100000.0, getAscent() + getDescent());
		} else {
			try {
				com.solvalio.font.PDFFont fontOutlines = fontLoader.loadFont(font.getBaseFontName(), size, null);
				// Widths on this path are not multiplied by size/1000 as in the outline path; only
				// the transform's X scale is applied, and the height is the loaded font's ascent
				// minus its descent.
				char[] codes = fontOutlines.stringToCodes (str).getGlyphs (false);
				
				if (codes == null) {
					// A null result here becomes a width of 0 in stringWidth.
					return null;
				}
				
				double strw = 0;
				for (int i = 0; i < codes.length; i++) {
					double w = fontOutlines.getWidthOf(codes[i]);
					if (transform != null) {
						w *= transform.getScaleX();
					}
					strw += w;
				}
				
				return new Rectangle2D.Double(0, -fontOutlines.getDescent(), (int) (strw * 100000) / 100000.0, fontOutlines.getAscent() - fontOutlines.getDescent());
				
			} catch (Exception e) {
				// Any failure is printed and null is returned.
				e.printStackTrace();
			}
				
			return null;
		}
	}

	@Override
	public Rectangle2D getStringBounds(String str, int beginIndex, int limit, Graphics context) {
		return getStringBounds(str.substring(beginIndex, limit), context);
	}

	@Override
	public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, Graphics context) {
		String str = ""; //$NON-NLS-1$
		
		// limit is exclusive, as in substring.
		for (int i = beginIndex; i < limit; ++i)
			str +=  chars[i];
		
		return getStringBounds(str, context);
	}

	@Override
	public int getLeading() {
		// With leading fixed at 0, getHeight is just ascent plus descent.
		return 0;
	}

	private void initLineMetrics() {
		lineMetrics = new LineMetricsImpl(fontLoader, font, size);
	}

	@Override
	public boolean hasUniformLineMetrics() {
		// The line metrics object is the same whatever string is passed.
		return true;
	}

	@Override
	public LineMetrics getLineMetrics(String str, Graphics context) {
		// Created on first use and reused by all four overloads.
		if (lineMetrics == null) {
			initLineMetrics();
		}
		return lineMetrics;
	}

	@Override
	public LineMetrics getLineMetrics(String str, int beginIndex, int limit, Graphics context) {
		if (lineMetrics == null) {
			initLineMetrics();
		}
		return lineMetrics;
	}

	@Override
	public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, Graphics context) {
		if (lineMetrics == null) {
			initLineMetrics();
		}
		return lineMetrics;
	}

	@Override
	public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, Graphics context) {
		if (lineMetrics == null) {
			initLineMetrics();
		}
		return lineMetrics;
	}

	@Override
	public int getAscent() {
		FontOutlines outlines = font.getOutlines();
		
		if (outlines != null) {
			// For example, size 10 and an ascent value of 800 give 8.
			return Math.round((size * outlines.getAscentValue()) / 1000.0f);
		}

		return 0;
	}

	@Override
	public int getDescent() {
		FontOutlines outlines = font.getOutlines();
		
		if (outlines != null) {
			return Math.round((size * outlines.getDescentValue()) / 1000.0f);
		}

		return 0;
	}

	@Override
	public int getHeight() {
		return getLeading() + getAscent() + getDescent();
	}

	@Override
	public int getMaxAscent() {
		FontOutlines outlines = font.getOutlines();
		
		if (outlines != null) {
			// Uses the top of the outline bounds rather than the ascent value, so it can differ
			// from getAscent.
			return (int) Math.round(size * outlines.getBounds().getMaxY() / 1000.0);
		}

		return 0;
	}

	@Override
	public float getMaxAscentExact() {
		FontOutlines outlines = font.getOutlines();
		
		if (outlines != null) {
			return (float) (size * outlines.getBounds().getMaxY() / 1000.0);
		} else {
			// Without outlines, the exact ascent comes from the shared line metrics, which ignore
			// the null string.
			LineMetrics lm = getLineMetrics(null, null);
			return lm.getAscent();
		}
	}

	@Override
	public int getMaxDescent() {
		FontOutlines outlines = font.getOutlines();
		
		if (outlines != null) {
			// The bounds' minimum Y is negated so the result is a positive distance below the baseline.
			return (int) Math.round(-size * outlines.getBounds().getMinY() / 1000.0);
		}

		return 0;
	}

	@Override
	public int getMaxAdvance() {
		FontOutlines outlines = font.getOutlines();
		
		if (outlines != null) {
			// The widest glyph width is scaled to size; for example, 1000 at size 12 gives 12.
			return Math.round((size * outlines.getMaxWidth()) / 1000.0f);
		}
		return 0;
	}

}
