/*
 * Parses a Type 3 glyph's procedure through the inherited operator collection, with two changes.
 * Resources come from the font dictionary when it has its own, else the given ones. After the d1
 * operator, every colour and colour-space callback is swallowed, so the glyph keeps whatever
 * colour the text is drawn with.
 */
package com.solvalio.pdf.content;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.util.Diagnostics;

import java.awt.geom.Rectangle2D;

/**
 * Parses the procedure of a Type 3 glyph, with the font's resources (or the given ones). A
 * glyph that starts with d1 is a shape painted in the colour of the text, so its colour
 * operators are dropped.
 */
public class GlyphProcParser extends OperatorCollector {
	/**
	 * Set by d1 and never cleared, so every colour operator after it in the same procedure is
	 * ignored; a d0 glyph leaves it false and keeps its own colours.
	 */
	private boolean uncolored;

	public GlyphProcParser(PdfResources resources, FontLoader fontLoader, PdfDictionary fontDict) {
		super(fontResources(resources, fontDict), fontLoader, null);
	}

	/**
	 * When the font dictionary has a Resources dictionary, that dictionary and the given resources
	 * are combined into a new PdfResources. A null font dictionary, a missing or non-dictionary
	 * Resources entry, or a failed lookup (logged) all return the given resources unchanged.
	 */
	private static PdfResources fontResources(PdfResources resources, PdfDictionary fontDict) {
		try {
			if (fontDict != null && fontDict.getResolved("Resources") instanceof PdfDictionary)
				return new PdfResources(fontDict, resources);
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
		return resources;
	}

	@Override
	protected void onCharWidthBox(double wx, Rectangle2D bbox) {
		// Must be set before the superclass handles d1, so any colour callbacks it triggers are
		// already dropped.
		uncolored = true;
		super.onCharWidthBox(wx, bbox);
	}

	@Override
	protected void onSetColor(float[] ranges, boolean background, boolean stroking, String patternName) {
		// The four colour overrides share this guard, so a shape glyph cannot change fill, stroke,
		// colour space or pattern.
		if (!uncolored)
			super.onSetColor(ranges, background, stroking, patternName);
	}

	@Override
	protected void onSetColorSpace(DeviceColorSpace cs, PdfObject csObj, boolean background) {
		if (!uncolored)
			super.onSetColorSpace(cs, csObj, background);
	}

	@Override
	protected void onSetColorSpaceColor(float[] ranges, DeviceColorSpace cs, boolean background, String patternName) {
		if (!uncolored)
			super.onSetColorSpaceColor(ranges, cs, background, patternName);
	}

	@Override
	protected void onSetPatternColor(PaintSource tp, float[] operands, boolean background, String patternName) {
		if (!uncolored)
			super.onSetPatternColor(tp, operands, background, patternName);
	}
}
