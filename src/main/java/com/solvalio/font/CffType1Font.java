/*
 * Builds an embedded font whose metrics come from a GlyphLayout over a font program, and makes
 * resized copies through withSize. The public constructor creates one FontSource from the font
 * data and uses it as both the encoding and the layout's source. The private constructor instead
 * asks the existing metrics to derive new ones for the copy and its encoding, so a copy never
 * needs the font program.
 */
package com.solvalio.font;

import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.text.font.encoding.FontSource;
import com.solvalio.text.font.program.FontProgram;

public class CffType1Font extends EmbeddedFont2 {

	public CffType1Font(FontProgram fontProgram, FontData fontData, float size) {
		super(fontData.baseFontName, null, null, fontData.descriptorObject, fontData.fontOptions);

		FontSource source = new FontSource(fontData, null, false, fontData.cidOptions);

		assert source != null;
		GlyphLayout layout = new GlyphLayout(fontProgram, this, source, size, fontData.cidOptions);

		this.encoding = source;
		this.metrics = layout;

		setEmbedded(true);
	}

	private CffType1Font(String baseFontName, FontSource newSource, FontMetrics2 oldMetrics, PdfRef refDict, FontOptions options, float size) {
		super(baseFontName, null, newSource, refDict, options);

		this.metrics = oldMetrics.derive(this, newSource, size);

		setEmbedded(true);
	}

	@Override
	public PDFFont withSize(float sz) {
		FontOptions options = new FontOptions();
		options.defaultWidth = this.defaultWidth;
		options.ascent = this.ascent;
		options.descent = this.descent;
		options.flags = this.flags;
		options.glyphWidths = this.glyphWidths;

		// Passes a clone of the encoding rather than the same instance; widths, ascent, descent
		// and flags reach the copy only through the options filled in above.
		CffType1Font font = new CffType1Font(getName(), (FontSource) encoding.clone(), metrics, getFontDict(), options, sz);
		return font;
	}
}
