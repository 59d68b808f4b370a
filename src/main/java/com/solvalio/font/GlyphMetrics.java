/*
 * Turns a font's glyph-space outlines and widths, supplied by a subclass, into text-space sizes
 * and drawings at one font size, and answers descriptive questions from the optional CMapOptions,
 * falling back to the glyphs or to fixed defaults. The inner Run lays out shown strings: LayoutRun
 * splits the bytes into codes, Run.addGlyph places each code at the pen using advance or vertical,
 * and draw later merges the outlines at those positions into one path. Every Run reads the
 * encoding field whenever it lays out, so setEncoding also affects existing runs at their next
 * addChars. The writing mode depends only on the encoding name.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.layout.GlyphPositions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.encoding.FontSource;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.List;

/**
 * Metrics and drawing of a font at one size, from glyph outlines and advances in a 1000 unit
 * glyph space that the subclass supplies (from a font program or an AWT font). Codes are the
 * codes of the shown strings; widths from the font dictionary win over the glyphs' own.
 */
abstract class GlyphMetrics implements FontMetrics2 {
	/**
	 * May be null; then the program widths are used unchanged and every glyph counts as standard.
	 */
	protected PDFFont fontRef;
	protected Encoding encoding;
	protected float size;
	/**
	 * May be null; each descriptive getter then falls back to the glyph program or a fixed
	 * default.
	 */
	protected CMapOptions cmapOptions;

	protected GlyphMetrics(PDFFont fontRef, Encoding encoding, float size, CMapOptions options) {
		this.fontRef = fontRef;
		this.encoding = encoding;
		this.size = size;
		this.cmapOptions = options;
	}

	/**
	 * The outline of a code's glyph in glyph space (y up), at the origin.
	 */
	protected abstract Shape outline(int code);

	/**
	 * The advance of a code's glyph in glyph space.
	 */
	protected abstract double programWidth(int code);

	/**
	 * A false answer does not stop layout; the glyph is still placed, but the run is marked
	 * incomplete.
	 */
	protected abstract boolean hasGlyphFor(int code);

	/**
	 * Ascent and descent of the glyphs in glyph space, used when the descriptor gives none.
	 */
	protected abstract double[] programExtent();

	/**
	 * A FontSource encoding maps the shown code to a CID; with any other encoding the code is used
	 * as is.
	 */
	protected int toCid(int code) {
		return encoding instanceof FontSource ? ((FontSource) encoding).toCid(code) : code;
	}

	/**
	 * The advance of a code in text space at this size.
	 */
	protected double advance(int code) {
		// Worked example: a program width of 500 at size 12 gives 6000 here, and 6.0 after the
		// division by 1000.
		double programWidth = programWidth(code) * size;
		// fontRef.glyphWidth gets the CID and this scaled program width, and its answer is scaled
		// by the same division.
		return (fontRef != null ? fontRef.glyphWidth((char) toCid(code), programWidth) : programWidth) / 1000.0;
	}

	/**
	 * The vertical metrics of a code in text space at this size: the advance down the column and
	 * the position vector (vx, vy) from the glyph's horizontal origin to its vertical origin (W2,
	 * DW2; by default [880 -1000] and half the width).
	 */
	protected double[] vertical(int code) {
		// Only a BaseFontImpl supplies these metrics: m[0] is the vertical displacement, m[1] the
		// x of the position vector (NaN when unset) and m[2] its y.
		double[] m = fontRef instanceof BaseFontImpl ? ((BaseFontImpl) fontRef).verticalMetrics((char) toCid(code)) : null;
		if (m == null) {
			m = new double[] { -1000, Double.NaN, 880 };
		}
		double s = size / 1000.0;
		// The displacement is negated so the advance down the column is positive; at size 12 the
		// default gives an advance of 12, a vy of 10.56 and a vx of half the horizontal advance.
		return new double[] { -m[0] * s, Double.isNaN(m[1]) ? advance(code) / 2 : m[1] * s, m[2] * s };
	}

	public float getSize() {
		return size;
	}

	public float getScale() {
		return size / 1000f;
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	public CMapOptions getCMapOptions() {
		return cmapOptions;
	}

	public boolean isVertical() {
		return getWritingMode() == 1;
	}

	public int getWritingMode() {
		String name = getEncodingName();
		// For example, Identity-V gives 1; a null name, as a simple encoding gives, means
		// horizontal writing.
		return name != null && name.endsWith("-V") ? 1 : 0;
	}

	public String getBaseName() {
		return fontRef != null ? fontRef.getName() : getFontName();
	}

	public String getPostScriptName() {
		return getFontName();
	}

	public String getDisplayName() {
		return getFamilyName() != null ? getFamilyName() : getFontName();
	}

	public String getFamilyName() {
		// With no options the family is the font name, so getDisplayName then also returns the
		// font name.
		return cmapOptions != null ? cmapOptions.getFamilyName() : getFontName();
	}

	public boolean isSubset() {
		String name = getBaseName();
		// Matches a tag of six capital letters followed by a plus sign, as in ABCDEF+Helvetica; a
		// bare name or a shorter tag gives false.
		return name != null && name.matches("[A-Z]{6}\\+.+");
	}

	public String getEncodingName() {
		if (encoding instanceof BuiltInEncoding) {
			return ((BuiltInEncoding) encoding).getName();
		}
		// A composite FontSource with no CMap name is treated as Identity-H; a simple FontSource
		// falls through to null.
		if (encoding instanceof FontSource && ((FontSource) encoding).isComposite()) {
			String name = ((FontSource) encoding).getFontData().encodingName;
			return name != null ? name : "Identity-H";
		}
		return null;
	}

	public int getEncodingFlags() {
		return cmapOptions != null ? cmapOptions.getFlags() : 0;
	}

	public int getAscent() {
		// A descriptor ascent of 0 counts as missing, so the rounded program extent is used
		// instead; getDescent does the same.
		return cmapOptions != null && cmapOptions.getAscent() != 0 ? cmapOptions.getAscent() : (int) Math.round(programExtent()[0]);
	}

	public int getDescent() {
		return cmapOptions != null && cmapOptions.getDescent() != 0 ? cmapOptions.getDescent() : (int) Math.round(programExtent()[1]);
	}

	public int getStyle() {
		return cmapOptions == null ? 0 : (cmapOptions.isBold() ? Font.BOLD : 0) | (cmapOptions.isItalic() ? Font.ITALIC : 0);
	}

	public int getStemWidth() {
		return cmapOptions != null ? (int) cmapOptions.getStemV() : 0;
	}

	public int getWeight() {
		return cmapOptions != null ? cmapOptions.getFontWeight() : 400;
	}

	public boolean isFixedWidth() {
		return cmapOptions != null && (cmapOptions.getFlags() & FontDescriptor.FLAG_FIXED_PITCH) != 0;
	}

	public double getLineGap() {
		return cmapOptions != null ? cmapOptions.getLeading() * size / 1000.0 : 0;
	}

	public double getLineHeight() {
		// Glyph-space ascent minus descent, scaled to the size; an ascent of 718 and a descent of
		// -207 at size 10 give 9.25.
		return (getAscent() - getDescent()) * size / 1000.0;
	}

	public double getGlyphHeight() {
		return getLineHeight();
	}

	public double getMaxWidth() {
		// Without a positive descriptor MaxWidth, 1000 glyph units (one em) are assumed.
		return (cmapOptions != null && cmapOptions.getMaxWidth() > 0 ? cmapOptions.getMaxWidth() : 1000) * size / 1000.0;
	}

	public int getMaxCharCode() {
		// Two-byte encodings allow codes up to 0xFFFF; all others, and a null encoding, stop at
		// 0xFF.
		return encoding != null && encoding.bytesPerCode() == 2 ? 0xFFFF : 0xFF;
	}

	public boolean isValidCode(int code) {
		return code >= 0 && code <= getMaxCharCode();
	}

	public boolean hasCode(int code) {
		return isValidCode(code) && hasGlyphFor(code);
	}

	public double getWidthOfCode(int code) {
		return advance(code);
	}

	public double getWidthOf(char code) {
		return advance(code);
	}

	public double getGlyphAdvance(char code) {
		// Unlike getWidthOf, this is the unscaled glyph-space width, and fontRef plays no part.
		return programWidth(code);
	}

	/**
	 * The outline of a code's glyph in text space at this size.
	 */
	public Shape getGlyphShape(char code) {
		// Glyph space is scaled by size / 1000, so at size 12 an outline 1000 units tall becomes
		// 12 units tall.
		return AffineTransform.getScaleInstance(size / 1000.0, size / 1000.0).createTransformedShape(outline(code));
	}

	/**
	 * Whether a Unicode character can be encoded and shown.
	 */
	public boolean canRender(char ch) {
		// A character the encoding cannot map gives -1 and so false, without the glyph being
		// looked up.
		int code = encoding != null ? encoding.indexOf(ch) : -1;
		return code >= 0 && hasGlyphFor(code);
	}

	public boolean hasChar(char ch) {
		return canRender(ch);
	}

	public boolean canEncode(String text) {
		return encoding != null && encoding.encode(text, true) != null;
	}

	/**
	 * Whether every character of a text (such as a glyph name's character) can be shown.
	 */
	public boolean containsName(String name) {
		for (int i = 0; i < name.length(); i++) {
			if (!canRender(name.charAt(i))) {
				return false;
			}
		}
		// An empty text gives false, even though the loop finds no failing character.
		return name.length() > 0;
	}

	public AffineTransform adjustTransform(AffineTransform transform) {
		// Works on a copy, so the caller's transform is left as it was.
		AffineTransform t = new AffineTransform(transform);
		if (isVertical()) {
			// In vertical writing the origin moves left by half the size and down by the scaled
			// ascent; at size 10 with an ascent of 800 that is (-5, -8).
			t.translate(-size / 2.0, -getAscent() * size / 1000.0);
		}
		return t;
	}

	public GlyphRun getGlyphRun(TextState text, FontRenderContext fontRenderContext, char[] characters) {
		Run run = new Run(text);
		run.addChars(characters);
		return run;
	}

	public GlyphRun getGlyphRun(TextState text, FontRenderContext fontRenderContext, PdfArray arr) {
		Run run = new Run(text);
		for (int i = 0; i < arr.size(); i++) {
			try {
				PdfObject item = arr.getResolved(i);
				if (item instanceof PdfByteString) {
					// Byte strings are laid out from the current pen, continuing the same run.
					run.addChars(((PdfByteString) item).getChars());
				} else if (item != null) {
					// A number is negated before adjustPosition, which takes positive amounts as
					// forward moves; a TJ entry of -250 with a font size of 10 thus moves the pen
					// 2.5 forward.
					run.adjustPosition(-item.doubleValue());
				}
			} catch (PDFException e) {
				// an entry that cannot be read is left out
			}
		}
		return run;
	}

	public GlyphPositions layoutChars(char[] chars, TextState text) {
		GlyphPositions positions = new GlyphPositions();
		Run run = new Run(text);
		run.addChars(chars);
		List<GlyphRun.Glyph> glyphs = run.getGlyphs();
		int n = encoding.bytesPerCode();
		for (int i = 0; i < glyphs.size(); i++) {
			GlyphRun.Glyph g = glyphs.get(i);
			// Each glyph's width is the distance to the next glyph, or to the run's end for the
			// last one, so character and word spacing are counted in it.
			double next = i + 1 < glyphs.size() ? glyphs.get(i + 1).x : run.getAdvance();
			// Two-byte codes are split high byte first, so 0x0102 becomes {0x01, 0x02}; one-byte
			// codes keep their low 8 bits.
			byte[] code = n == 2 ? new byte[] { (byte) (g.rawCode >> 8), (byte) g.rawCode } : new byte[] { (byte) g.rawCode };
			positions.add(code, next - g.x, encoding.isSpace(g.rawCode));
		}
		return positions;
	}

	/**
	 * The advance of a shown string, spacing included, before horizontal scaling.
	 */
	public double measureChars(char[] chars, TextState text) {
		Run run = new Run(text);
		run.addChars(chars);
		return run.getAdvance();
	}

	public double drawChars(char[] chars, RenderContext context, Stroke stroke, AffineTransform at) {
		// Layout uses the text state held in the context's graphics state, so spacing and render
		// mode come from there.
		return getGlyphRun(context.getState().textState, null, chars).draw(context, stroke, at);
	}

	/**
	 * A run of this font's glyphs.
	 */
	protected class Run extends LayoutRun {

		protected Run(TextState state) {
			super(state);
		}

		@Override
		protected GlyphRun.Glyph addGlyph(char rawCode, char mappedCode, String name, List<GlyphRun.Glyph> lineGlyphs, boolean isSpace) {
			// vertical writing moves down by the vertical advance
			double[] v = isVertical() ? vertical(rawCode) : null;
			// In vertical writing the advance is the vertical one, so the pen moves down the
			// column rather than across.
			double width = v != null ? v[0] : advance(rawCode);
			// A missing glyph marks the run incomplete but is still recorded and advanced, and
			// errors is left unchanged.
			if (!hasGlyphFor(rawCode)) {
				complete = false;
			}
			GlyphRun.Glyph glyph = new GlyphRun.Glyph(mappedCode, rawCode, name, penX, width);
			if (v != null) {
				glyph.vx = v[1];
				glyph.vy = v[2];
			}
			lineGlyphs.add(glyph);
			// endX marks where the glyph ends before spacing, while penX also takes the spacing:
			// width 6, charSpacing 1 and wordSpacing 2 on a space put endX at pen + 6 and the pen
			// at pen + 9.
			endX = penX + width;
			penX += width + state.charSpacing + (isSpace ? state.wordSpacing : 0);
			return glyph;
		}

		@Override
		public double draw(RenderContext context, Stroke lineStroke, AffineTransform docBaseMatrix) {
			// All outlines go into one path, so fill, stroke and clip each act on the whole run
			// once.
			GeneralPath shapes = new GeneralPath();
			for (GlyphRun.Glyph g : getGlyphs()) {
				// a vertical glyph hangs from its vertical origin, (vx, vy) from the horizontal one
				AffineTransform at = isVertical() ? AffineTransform.getTranslateInstance(-g.vx, -g.x - g.vy)
						: AffineTransform.getTranslateInstance(g.x, 0);
				// Scaling after the translation keeps the offset in text-space units while the
				// outline is scaled from glyph space.
				at.scale(size / 1000.0, size / 1000.0);
				shapes.append(at.createTransformedShape(outline(g.rawCode)), false);
			}
			if (state.isFill()) {
				context.fillShape(shapes);
			}
			if (state.isStroke()) {
				// The graphics stroke is swapped only for this stroke and then put back, so later
				// drawing keeps its own stroke.
				Stroke old = context.graphics.getStroke();
				if (lineStroke != null) {
					context.graphics.setStroke(lineStroke);
				}
				context.strokeShape(shapes);
				context.graphics.setStroke(old);
			}
			if (state.isClip()) {
				context.clipShape(shapes);
			}
			// Moves the given matrix by the run's advance, down the column (negative y) in
			// vertical writing, so the next run starts where this one ended.
			if (docBaseMatrix != null) {
				if (isVertical()) {
					docBaseMatrix.translate(0, -penX);
				} else {
					docBaseMatrix.translate(penX, 0);
				}
			}
			return penX;
		}

		@Override
		protected Encoding getEncoding() {
			return encoding;
		}

		@Override
		protected PDFFont getFont() {
			return fontRef;
		}

		@Override
		protected double getCharWidth(char charCode) {
			return advance(charCode);
		}

		@Override
		protected boolean isVertical() {
			return GlyphMetrics.this.isVertical();
		}

		@Override
		protected boolean isStandardGlyph(char code, char ch) {
			// Without fontRef every glyph counts as standard; otherwise isStandardChar is given
			// the program width times the size.
			return fontRef == null || fontRef.isStandardChar(code, programWidth(code) * size);
		}
	}
}
