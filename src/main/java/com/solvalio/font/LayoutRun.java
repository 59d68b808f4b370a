/*
 * Walks the codes of shown strings and hands each one to the subclass's addGlyph, keeping
 * GlyphRun's pen state across calls, so several strings with TJ numbers between them form one run.
 * Calls must come in the order the strings are shown, because every glyph is placed where the
 * previous call left the pen.
 */
package com.solvalio.font;

import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.text.font.encoding.CodeSequence;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.encoding.FontSource;

import java.util.List;

/**
 * A glyph run laid out code by code: the subclass sizes and records each glyph, this class walks
 * the codes and applies TJ adjustments.
 */
public abstract class LayoutRun extends GlyphRun {

	protected LayoutRun(TextState state) {
		super(state);
	}

	protected abstract Encoding getEncoding();

	/**
	 * The advance of a code in text space at the font size.
	 */
	protected abstract double getCharWidth(char charCode);

	protected abstract boolean isVertical();

	protected abstract boolean isStandardGlyph(char code, char ch);

	/**
	 * Records the glyph of a code at penX in the line, and moves penX past it and the character
	 * and word spacing.
	 */
	protected abstract GlyphRun.Glyph addGlyph(char rawCode, char mappedCode, String name, List<GlyphRun.Glyph> lineGlyphs, boolean isSpace) throws GlyphRun.MissingGlyphException;

	/**
	 * Lays out a shown string, given as its bytes (one char per byte).
	 */
	public void addChars(char[] chars) {
		Encoding encoding = getEncoding();
		// The chars are turned back into bytes, and the encoding splits them into codes of one or
		// two bytes.
		CodeSequence codes = encoding.toCodes(PdfByteString.of(new String(chars)));
		List<GlyphRun.Glyph> line = lines.get(lines.size() - 1);
		for (int i = 0; i < codes.size(); i++) {
			int code = codes.getCode(i);
			// A FontSource maps the code to a CID; other encodings use the code itself.
			int mapped = encoding instanceof FontSource ? ((FontSource) encoding).toCid(code) : code;
			// word spacing applies to the single-byte code 32 only
			boolean space = encoding.bytesPerCode() == 1 && encoding.isSpace(code);
			try {
				GlyphRun.Glyph glyph = addGlyph((char) code, (char) mapped, encoding.glyphName(code), line, space);
				glyph.text = codes.getText(i);
			} catch (GlyphRun.MissingGlyphException e) {
				// A code without a glyph is counted and still moves the pen by its width and
				// spacing, so later glyphs keep their places.
				errors++;
				complete = false;
				penX += getCharWidth((char) mapped) + state.charSpacing + (space ? state.wordSpacing : 0);
			}
		}
		// After the loop endX equals the pen, spacing included.
		endX = penX;
	}

	/**
	 * Moves the pen by a TJ adjustment, in thousandths of text space (negative numbers in the array
	 * are passed as positive amounts); in vertical writing a negative number moves up the column.
	 */
	public void adjustPosition(double amount) {
		// With an amount of 250 and a font size of 10 the pen moves 2.5 forward, or 2.5 back in
		// vertical writing.
		penX += (isVertical() ? -amount : amount) / 1000.0 * getFont().getSize();
	}
}
