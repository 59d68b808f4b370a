/*
 * Draws text with an AWT font and moves glyphs by fixed shift values when the writing mode is
 * vertical. Drawing turns the chars back into bytes, lets the encoding split them into glyph ids
 * and offsets, and builds an AWT GlyphVector. It then fills, strokes or clips that vector as the
 * text state asks and returns the advance. The graphics transform is saved first and restored
 * last, so neither the shift nor the flip carries into later drawing.
 */
package com.solvalio.font;

import com.solvalio.text.font.encoding.CodeSequence;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.TextState;

import java.awt.Font;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * ShiftedAwtFont is a metrics implementation that uses java AWT fonts to
 * display text, shifting the glyphs in vertical writing mode.
 * 
 */
public class ShiftedAwtFont extends AwtGlyphFont {
	
	/**
	 * Shift amounts in thousandths of the font size; shiftX is halved when applied.
	 */
	private int shiftX;
	private int shiftY;
		
	public ShiftedAwtFont(PDFFont fontRef, Font font, float size, Encoding encoding, CMapOptions cidOptions, int shiftX, int shiftY) {
		super(fontRef, font, size, encoding, cidOptions);
		this.shiftX = shiftX;
		this.shiftY = shiftY;
	}
		
	@Override
	protected void applyOffset(double offset, Point2D offsetPoint) {
		// writing mode 0 is horizontal
		if (getWritingMode() == 0) {
			// Horizontal mode replaces only x with the offset and keeps y; vertical mode clears x
			// and puts the offset in y.
			offsetPoint.setLocation(offset, offsetPoint.getY());
		} else {
			offsetPoint.setLocation(0.0, offset);
		}
	}
	
	/**
	 * layoutBytes creates a GlyphRun instance containing the glyph sequence,
	 * and the width of the layed out text
	 * 
	 * @param chars
	 * @param state
	 */
	private GlyphRun layoutBytes(byte[] chars, TextState state) {
		CodeSequence codes = encoding.toCodes(chars);
		// getChars gives the glyph ids to draw; getGlyphs gives the values computeAdvance uses for
		// the width.
		char[] glyphIds = codes.getChars(false);
		char[] offsets = codes.getGlyphs(false);
			
		GlyphVector vector = awtFont.createGlyphVector(fontRenderContext, glyphIds);
		double width = computeAdvance(vector, offsets, state);
		
		return new GlyphRun(vector, width);
	}

	/**
	 * drawChars renders the glyphs in a string to the context.
	 * 
	 */
	@Override
	public double drawChars(char[] chars, RenderContext context, Stroke stroke, AffineTransform xform) {
		AffineTransform old = context.graphics.getTransform();
		// For example, shiftX 500 and shiftY 880 at size 10 translate the graphics by (-2.5, 8.8)
		// before drawing.
		if (getWritingMode() == 1) {
			// in vertical writing mode, shift the glyphs by the shift values
			context.graphics.translate(-shiftX * getSize() / 2000.0F, shiftY * getSize() / 1000.0F);
		}
		
		context.graphics.setFont(awtFont);
		// Mirrors the y axis for the glyph drawing; the final setTransform undoes it.
		context.graphics.scale(1.0, -1.0);
		
		// convert the chars to a byte sequence
		byte[] bytes = PdfByteString.of(new String(chars));
		
		// layout the string as a glyph vector. The advance of the drawn string
		// is returned in the advance field of GlyphRun.
		GlyphRun run = layoutBytes(bytes, context.getState().textState);
		
		// fill the glyph vector
		if (context.getState().textState.isFill()) {
			context.fillGlyphs(run.glyphs, 0.0F, 0.0F); 
		}
		
		// draw an outline of the glyphs
		if (context.getState().textState.isStroke()) {
			// The context's stroke is swapped only for the outline and put back afterwards.
			Stroke cur = context.graphics.getStroke();
			context.graphics.setStroke(stroke);
			context.strokeShape(run.glyphs.getOutline());
			context.graphics.setStroke(cur);						
		}
		
		// set the clipping area to the current set of glyphs that need to be drawn
		if (context.getState().textState.isClip()) {
			context.clipShape(run.glyphs.getOutline());
		}
		
		if (getWritingMode() == 0) {
			context.graphics.translate(run.advance, 0.0);
		} else {
			context.graphics.translate(0.0, run.advance);
		}
		context.graphics.setTransform(old);
		// The transform is back to its state on entry, so the returned advance is the only report
		// of the width drawn.
		return run.advance;
	}

	/**
	 * The advance is scaled by the text state's scale, so an advance of 20 with scale 0.5 gives
	 * 10.
	 */
	public double measureBytes(byte[] ins, TextState state) {
		// layout the chars in the string
		GlyphRun run = layoutBytes(ins, state);

		// return the width of the layed out text
		return run.advance * state.scale; 
	}

	/**
	 * Pairs the glyph vector built by layoutBytes with its advance.
	 */
	protected static class GlyphRun {
		public GlyphVector glyphs;
		public double advance;

		public GlyphRun(GlyphVector glyphs, double advance) {
			this.glyphs = glyphs;
			this.advance = advance;
		}
	}
	
	@Override
	public FontMetrics2 derive(PDFFont parent, Encoding encoding, float size) {
		// Keeps the AWT font, CMap options and both shifts; only the parent, encoding and size
		// change.
		return new ShiftedAwtFont(parent, awtFont, size, encoding, cmapOptions, shiftX, shiftY);
	}
}
