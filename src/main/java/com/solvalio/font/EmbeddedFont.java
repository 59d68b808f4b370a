/*
 * Builds a font whose metrics come either from a parsed font program (GlyphLayout) or from an AWT
 * font (ShiftedAwtFont or AwtGlyphFont). Each is paired with a FontSource that decides how codes
 * reach glyphs. Copies at another size reuse the name, dictionary reference and options, and
 * derive their metrics from the current ones.
 */
package com.solvalio.font;

import com.solvalio.text.font.program.FontProgram;
import com.solvalio.text.font.encoding.DefaultEncoding;
import com.solvalio.text.font.encoding.FontSource;
import com.solvalio.text.font.encoding.IdentityMapping;
import com.solvalio.pdf.objects.PdfRef;

import java.awt.Font;

/**
 * EmbeddedFont is a font that is created from an embedded font program or an
 * AWT font. It uses GlyphLayout, ShiftedAwtFont or AwtGlyphFont as the
 * implementation for the metrics.
 * 
 */
public class EmbeddedFont extends BaseFontImpl {

	/**
	 * EmbeddedFont constructor that lays out glyphs from a font program. If the
	 * noEncoding flag is true, no glyph mapping is given to the font source.
	 * 
	 */
	public EmbeddedFont(FontProgram font, FontData fontData, float size, boolean noEncoding) {
		super(fontData.baseFontName, null, null, fontData.descriptorObject, fontData.fontOptions);

		// noEncoding gives the FontSource no mapping object and sets its flag to true; otherwise
		// DefaultEncoding supplies the mapping.
		if (noEncoding) {
			encoding = new FontSource(fontData, null, true, fontData.cidOptions);
		} else {
			encoding = new FontSource(fontData, new DefaultEncoding(), false, fontData.cidOptions);
		}

		metrics = new GlyphLayout(font, this, encoding, size, fontData.cidOptions);
	}

	/**
	 * EmbeddedFont constructor that uses an AWT font. If the
	 * hasExtractableCharset flag is true, the metrics are shifted by the
	 * font options' shift values.
	 * 
	 */
	public EmbeddedFont(Font font, FontData fontData, float size, boolean hasExtractableCharset) {
		super(fontData.baseFontName, null, null, fontData.descriptorObject, fontData.fontOptions);

		// With an extractable charset, the shift values from the font options go to
		// ShiftedAwtFont, which applies them only in vertical writing mode.
		if (hasExtractableCharset) {
			encoding = new FontSource(fontData, null, true, fontData.cidOptions);
			metrics = new ShiftedAwtFont(this, font, size, encoding, fontData.cidOptions, fontData.fontOptions.shiftX, fontData.fontOptions.shiftY);
		} else {
			// if there is no cmap at all, then we will be using identity
			// encoding
			boolean hasUnicodeCMap = false;
			// Either CMap is enough here. The AwtGlyphFont flag is the inverse, true only when
			// both CMaps are null and IdentityMapping is in use.
			if (fontData.encodingCMap != null || fontData.toUnicodeCMap != null) {
				encoding = new FontSource(fontData, null, false, fontData.cidOptions);
				hasUnicodeCMap = true;
			} else {
				encoding = new FontSource(fontData, new IdentityMapping(), false, fontData.cidOptions);
			}
			metrics = new AwtGlyphFont(this, font, size, encoding, fontData.cidOptions, !hasUnicodeCMap);
		}
	}

	/**
	 * EmbeddedFont constructor that takes an existing font's metrics and
	 * encoding, and creates a copy with a new size.
	 * 
	 */
	private EmbeddedFont(String name, FontSource encoding, FontMetrics2 base, PdfRef fontDict, FontOptions options, float newSize) {
		super(name, null, encoding, fontDict, options);
		metrics = base.derive(this, encoding, newSize);
	}

	/**
	 * create a copy of this embedded font. The copy has everything the same
	 * except for the font size.
	 * 
	 */
	@Override
	public PDFFont withSize(float newSize) {
		FontOptions options = new FontOptions();
		options.hinting = this.hinting;
		options.shiftX = this.shiftX;
		options.shiftY = this.shiftY;
		options.flags = this.flags;
		options.tracking = this.tracking;
		// The encoding is cloned rather than shared with this font, and the current metrics serve
		// only as the template for derive.
		return new EmbeddedFont(getName(), (FontSource) encoding.clone(), metrics, getFontDict(), options, newSize);
	}
}
