/*
 * Wraps a font program and a font source, built from font parameters and a font size, in one font.
 * A TrueType table is wrapped in an EmbeddedFont and marked embedded. A Java font is wrapped in a
 * SubstitutedFont when glyphs are embedded, otherwise in a JavaFont. deriveFont copies this font's
 * width and system data into a new FontContext. It then has the existing font source create its
 * counterpart for a cloned program at the new size.
 */
package com.solvalio.font;

import com.solvalio.render.font.truetype.TrueTypeTable;
import com.solvalio.render.font.encoding.FontProgram;
import com.solvalio.pdf.objects.FontDictionary;

import java.awt.Font;

/**
 * <p>
 * Font built from font parameters, backed either by a TrueType table or by a Java font.
 */
public class CompositeFont extends FontCore {

	public CompositeFont(TrueTypeTable table, FontParams fp, float flSize, boolean bEmbedGlyphs) {
		super(fp.baseFont, null, null, fp.fontDictionary, fp.context);

		// The flag only sets the font program's third argument here; the font source is an
		// EmbeddedFont either way.
		if (bEmbedGlyphs)
			fontProgram = new FontProgram(fp, null, true, fp.cmap);
		else
			fontProgram = new FontProgram(fp, null, false, fp.cmap);

		fontSource = new EmbeddedFont(table, this, fontProgram, flSize, fp.cmap);

		setEmbedded(true);
	}

	public CompositeFont(Font jf, FontParams fp, float flSize, boolean bEmbedGlyphs) {
		super(fp.baseFont, null, null, fp.fontDictionary, fp.context);
		// In this constructor the program always receives true, and the flag instead picks the
		// font source class.
		fontProgram = new FontProgram(fp, null, true, fp.cmap);

		if (bEmbedGlyphs)
			fontSource = new SubstitutedFont(this, jf, flSize, fontProgram, fp.cmap, fp.context.cidWidths, fp.context.verticalWidths);
		else
			fontSource = new JavaFont(this, jf, flSize, fontProgram, fp.cmap);
	}

	private CompositeFont(String strName, FontProgram fontProgram, FontSource fontsource, FontDictionary fontDictionary,
			FontContext fc, float size) {
		super(strName, null, fontProgram, fontDictionary, fc);
		this.fontSource = fontsource.createFor(this, fontProgram, size);
	}

	@Override
	public PdfFont deriveFont(float flSize) {
		FontContext fc = new FontContext();
		fc.systemInfo = systemInfo;
		fc.cidWidths = cidWidths;
		fc.verticalWidths = verticalWidths;
		fc.missingWidth = missingWidth;
		fc.cidToGidMap = cidToGidMap;

		// The derived font gets its own clone of the font program, not this font's instance.
		return new CompositeFont(getBaseFontName(), (FontProgram) fontProgram.clone(), fontSource, getFontDictionary(), fc, flSize);
	}

}
