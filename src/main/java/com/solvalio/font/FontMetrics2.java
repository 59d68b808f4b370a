/*
 * Defines what a font implementation provides for metrics and rendering: naming, encoding queries,
 * vertical measures, per-character and per-code widths, layout and measurement of char arrays
 * under a TextState, and drawing into a RenderContext. derive produces metrics bound to another
 * font, encoding and size, which is how resized fonts obtain their metrics.
 */
package com.solvalio.font;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.layout.GlyphPositions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.text.font.encoding.Encoding;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

public interface FontMetrics2 {

	boolean isVertical();

	String getPostScriptName();

	String getBaseName();

	CMapOptions getCMapOptions();

	boolean isSubset();

	int getGlyphCount();

	int getDescent();

	boolean canRender(char ch);

	boolean isValidCode(int code);

	int getAscent();

	boolean hasCode(int code);

	int getMaxCharCode();

	Shape getGlyphShape(char ch);

	double getWidthOfCode(int code);

	GlyphPositions layoutChars(char[] chars, TextState text);

	/**
	 * The PdfArray overload takes a text array that mixes strings with positioning numbers.
	 * Type3Font adds glyphs for the strings, shifts the pen for the numbers, and skips entries it
	 * cannot read.
	 */
	GlyphRun getGlyphRun(TextState text, FontRenderContext fontRenderContext, PdfArray arr);

	GlyphRun getGlyphRun(TextState text, FontRenderContext fontRenderContext, char[] characters);

	/**
	 * CffType1Font and DerivedFont call this from withSize, passing the newly built font and a
	 * cloned encoding.
	 */
	FontMetrics2 derive(PDFFont font, Encoding encoding, float size);

	double getLineGap();

	double getMaxWidth();

	double getGlyphHeight();

	AffineTransform adjustTransform(AffineTransform transform);

	void setEncoding(Encoding encoding);

	int getEncodingFlags();

	String getFontName();

	double getGlyphAdvance(char c);

	int getWeight();

	float getScale();

	double measureChars(char[] chars, TextState text);

	double drawChars(char[] chars, RenderContext context, Stroke stroke, AffineTransform at);

	boolean canEncode(String symbol);

	String getDisplayName();

	String getFamilyName();

	String getEncodingName();

	int getStyle();

	float getSize();

	/**
	 * The advance of a character code in text space at the font size.
	 */
	double getWidthOf(char code);

	double getLineHeight();

	int getWritingMode();

	int getStemWidth();

	boolean containsName(String name);

	boolean hasChar(char ch);

	boolean isFixedWidth();
}
