/*
 * Supplies java.awt.font.LineMetrics values for a document font at a given size. When the font has
 * outlines, ascent, descent and line height are taken from them and scaled by size / 1000;
 * otherwise they come from a font loaded by its base name. Underline and strikethrough values use
 * the outlines or fixed fractions of the size, and leading is always 20% of the size.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.outline.FontOutlines;

import java.awt.font.LineMetrics;

/** A generic implementation of the LineMetrics abstract class that takes its
 *  metrics from the font's program or, lacking one, from a loaded font.
 */
public class LineMetricsImpl extends LineMetrics {
	private float height, ascent, descent, leading, fontSize;
	private PDFFont fontDescriptor;


	public LineMetricsImpl(FontLoader fontLoader, PDFFont fontDescriptor, float size) {
		fontSize = size;
		// Fixed at a fifth of the size: a size of 12 gives a leading of 2.4, whatever the font.
		leading = fontSize * 0.2f;
		this.fontDescriptor = fontDescriptor;
		
		FontOutlines fd = fontDescriptor.getOutlines();
		
		if (fd == null) {
			com.solvalio.font.PDFFont font = null;
			try {
				// If loading fails, the stack trace is printed and ascent, descent and height stay
				// 0.
				font = fontLoader.loadFont(fontDescriptor.getBaseFontName(), size, null);
			} catch (PDFException ex) {
				ex.printStackTrace();
			}
			if (font != null) {
				ascent = (float) font.getAscent();
				// Descent is stored as a positive distance in both branches.
				descent = (float) Math.abs(font.getDescent());
				height = (float) font.getLineHeight();
			}
		} else {
			// Outline metrics are in thousandths of the size: at size 12, an ascent of 718 gives
			// 8.616.
			ascent = (fontSize * fd.getAscent()) / 1000;
			descent = Math.abs((fontSize * fd.getDescent()) / 1000);
			height = (fontSize * fd.getLineHeight()) / 1000;
		}
	}


	public float getHeight() {
		return height;
	}

	public float getAscent() {
		return ascent;
	}

	public float getDescent() {
		return descent;
	}

	public float getLeading() {
		return leading;
	}

	public float getUnderlineOffset() {
		
		FontOutlines fd = fontDescriptor.getOutlines();
		// Without outlines, fixed fractions apply: at size 10 the underline offset is -1.0 and its
		// thickness 0.5.
		if (fd == null)
			return fontSize * -0.1f;

		return (fontSize * fd.getUnderlinePosition());	
	}

	public float getUnderlineThickness() {
		
		FontOutlines fd = fontDescriptor.getOutlines();
		if (fd == null)
			return fontSize * 0.05f;
		
		return (fontSize * fd.getUnderlineThickness());	
	}
	
	public float getStrikethroughOffset() {
		FontOutlines fd = fontDescriptor.getOutlines();
		if (fd == null)
			return fontSize * 0.26f;
		
		return (fontSize * fd.getStrikethroughPosition());	
	}

	public float getStrikethroughThickness() {
		FontOutlines fd = fontDescriptor.getOutlines();
		if (fd == null)
			return fontSize * 0.05f;

		return (fontSize * fd.getStrikethroughThickness());	
	}
	

	/**
	 * Always reports zero characters; the constructor is given no text.
	 */
	public int getNumChars () {
		return 0;
	}
	
	public float [] getBaselineOffsets() {
		System.out.println ("MultiFontLineMetrics.getBaselineOffsets() - not implemented!");
		return null;
	}
	
	
	public int getBaselineIndex () {
		System.out.println ("MultiFontLineMetrics.getBaselineIndex() - not implemented!");
		return 0;
	}

}
