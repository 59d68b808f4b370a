/*
 * Abstract base for fonts used in drawing and text extraction. Nearly every query delegates to the
 * FontMetrics2 object, which lays out, measures and paints. The Encoding turns bytes, chars and
 * strings into CodeSequence objects and encodes strings back to bytes. setEncoding replaces both
 * this font's and the metrics' encoding, keeping the two in step. Since most methods dereference
 * metrics directly, metrics must be set before they are called; only getResolvedName and getStyle
 * handle null.
 */
package com.solvalio.font;

import com.solvalio.text.font.encoding.CodeSequence;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.pdf.layout.GlyphPositions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.TextState;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

public abstract class PDFFont {
	protected String name;
	/**
	 * Stays -1 until setFlags assigns a value.
	 */
	protected int flags = -1;
	public static final int DEFAULT_FLAG = 1;
	
	/**
	 * the indirect reference of the dictionary that defines this font
	 */
	protected PdfRef fontDict;

	/**
	 * the encoding used by this font. A different encoding can be explicitly
	 * set via the setEncoding() method.
	 */
	protected Encoding encoding;

	/**
	 * this field stores the metrics for this font, and is a driver for all text
	 * operation that can be supported with this font.
	 * 
	 */
	protected FontMetrics2 metrics;

	/**
	 * boolean value that indicates whether or not this font was loaded from a
	 * file embedded in this PDF document
	 */
	private boolean embedded;
	
	/**
	 * flag that indicates that this font uses a subset character set
	 */
	private boolean subset;
	
	/**
	 * the name used in the PDF to refer to this font
	 */
	private String pdfName;

	/**
	 * constructor
	 * 
	 * @param name
	 */
	protected PDFFont(String name, FontMetrics2 metrics, Encoding encoding, PdfRef fontDict) {
		// Nothing is checked here, so any argument may be null; metrics can be supplied later
		// through setMetrics.
		this.metrics = metrics;
		this.encoding = encoding;
		this.name = name;
		this.fontDict = fontDict;
	}

	public String getPdfName() {
		return pdfName;
	}

	public void setPdfName(String pdfName) {
		this.pdfName = pdfName;
	}

	/**
	 * Accessor that returns the name used to refer to this font
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * getResolvedName gets the display name of the metrics, or the font name
	 * if there are no metrics
	 */
	public String getResolvedName() {
		// Falls back to the font's own name only when no metrics are present.
		if (metrics != null) {
			return metrics.getDisplayName();
		} else {
			return name;
		}
	}

	public int getStyle() {
		if (metrics != null) {
			return metrics.getStyle();
		} else {
			return 0;
		}
	}

	public void setMetrics(FontMetrics2 metrics) {
		this.metrics = metrics;
	}

	public FontMetrics2 getMetrics() {
		return metrics;
	}

	/**
	 * getEncoding gets the encoding object for the font.
	 */
	public Encoding getEncoding() {
		return encoding;
	}

	/**
	 * setEncoding sets the encoding for the font.
	 * 
	 * @param encoding
	 */
	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
		// Requires metrics to be non-null; this keeps the metrics using the same encoding object
		// as the font.
		metrics.setEncoding(encoding);
	}
	
	/**
	 * create a copy of this font but with the new size. Only the size will be different,
	 * all other properties of the font will be the same.
	 * 
	 * @param newSize
	 */
	public abstract PDFFont withSize(float newSize);

	/**
	 * glyphWidth returns the width in glyph space of a character.
	 * 
	 * @param code
	 */
	protected abstract double glyphWidth(char code, double defaultWidth);

	protected abstract boolean hasSymbolEncoding();

	/**
	 * hasGlyph method returns true if the font can render a glyph for the
	 * given unicode character.
	 * 
	 * @param unicode
	 */
	protected abstract boolean hasGlyph(char unicode);

	public abstract double getDefaultWidth();

	/**
	 * isStandardChar calculates if a character uses the standard width or not
	 *
	 * @param code
	 */
	protected abstract boolean isStandardChar(char code, double avgWidth);

	/**
	 * calculates the advance of a character
	 *
	 * @param code
	 */
	protected abstract double getCharAdvance(char code, double tracking);

	/**
	 * bytesToCodes returns a visitor that can be used to iterate over the group
	 * of glyph codes represented by the byte array. Each code refers to a glyph
	 * in the font.
	 * 
	 * @param glyphCodes
	 */
	public CodeSequence bytesToCodes(byte[] glyphCodes) {
		return encoding.toCodes(glyphCodes);
	}
	
	/**
	 * stringToCodes returns a visitor that can be used to iterate over the
	 * group of glyph codes represented by the unicode string. Each code refers
	 * to a glyph in the font.
	 * 
	 * @param chars
	 */
	public CodeSequence stringToCodes(String chars) {
		return encoding.toCodes(chars);
	}

	/**
	 * charsToCodes returns a visitor that can be used to iterate over the group
	 * of glyph codes represented by the unicode string. Each code refers to a
	 * glyph in the font.
	 * 
	 * @param chars
	 */
	public CodeSequence charsToCodes(char[] chars) {
		return encoding.toCodes(chars);
	}

	/**
	 * setFlags reassigns the flags for a font
	 * 
	 * @param value
	 */
	public void setFlags(int value) {
		flags = value;
	}

	/**
	 * gets the size of the font
	 */
	public float getSize() {
		// The font stores no size of its own; it is always read from the metrics.
		return metrics.getSize();
	}

	/**
	 * draw a string and return the advance of the characters that were drawn.
	 * 
	 * @param chars
	 * @param context
	 * @param stroke
	 * @param xform
	 */
	public double drawChars(char[] chars, RenderContext context, Stroke stroke, AffineTransform xform) {
		return metrics.drawChars(chars, context, stroke, xform);
	}

	public double measureChars(char[] chars, TextState state) {
		return metrics.measureChars(chars, state);
	}

	public double getWidthOf(char add) {
		return metrics.getWidthOf(add);
	}

	public double getLineHeight() {
		return metrics.getLineHeight();
	}

	public int getWritingMode() {
		return metrics.getWritingMode();
	}

	public Shape getGlyphShape(char selected) {
		return metrics.getGlyphShape(selected);
	}

	public int getStemWidth() {
		return metrics.getStemWidth();
	}

	public GlyphPositions layoutChars(char[] chars, TextState state) {
		return metrics.layoutChars(chars, state);
	}

	/**
	 * isEmbedded returns whether or not this font was embedded in the file.
	 */
	public boolean isEmbedded() {
		return embedded;
	}

	/**
	 * setEmbedded sets whether or not this font was embedded or perhaps a font
	 * replacement.
	 * 
	 * @param isEmbedded
	 */
	public void setEmbedded(boolean isEmbedded) {
		this.embedded = isEmbedded;
	}

	/**
	 * encodeString encodes the string with this font's encoding.
	 */
	public byte[] encodeString(String str, boolean decompose) {
		return encoding.encode(str, decompose);
	}

	/**
	 * containsName returns true if this font contains this name in the char
	 * set, false otherwise
	 * 
	 * @param name
	 */
	public boolean containsName(String name) {
		return metrics.containsName(name);
	}

	/**
	 * Always false here; subclasses may override it.
	 */
	public boolean hasNoMetrics() {
		return false;
	}

	public PdfRef getFontDict() {
		return fontDict;
	}

	public void setFontDict(PdfRef fontDict) {
		this.fontDict = fontDict;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isSimpleFont() {
		// Also true for subclasses of AwtGlyphFont, such as ShiftedAwtFont.
		return metrics instanceof AwtGlyphFont;
	}

	/**
	 * @return a font ascent, in text space at the font size
	 */
	public double getAscent() {
		// Metrics give the ascent per 1000 units of font size, so an ascent of 800 at size 12
		// gives 800 * 12 / 1000 = 9.6.
		return metrics.getAscent() * getSize() / 1000.0;
	}

	/**
	 * @return a font descent, in text space at the font size (negative below the baseline)
	 */
	public double getDescent() {
		// Uses the same scaling as getAscent, so a descent of -200 at size 10 gives -2.0.
		return metrics.getDescent() * getSize() / 1000.0;
	}

	public boolean isSpaceCode(byte[] code) {
		// The answer comes from the CodeSequence the encoding builds, so it depends on this font's
		// encoding rather than on the raw byte value.
		return encoding.toCodes(code).isSpace();
	}

	public GlyphRun getGlyphRun(TextState textState, FontRenderContext fontRenderContext, char[] chars) {
		return metrics.getGlyphRun(textState, fontRenderContext, chars);
	}

	public abstract boolean isCidFont();
	
	public GlyphRun getGlyphRun(TextState textState, FontRenderContext fontRenderContext, PdfArray runArray) {
		return metrics.getGlyphRun(textState, fontRenderContext, runArray);
	}
	
	public double[] getOffsetVector() {
		// Points one line height down the y axis with no horizontal component.
		return new double[] { 0.0, -getLineHeight() };
	}
	
	/**
	 * checks the BaseFont name, the descendant font name and the font
	 * descriptor's FontName for a subset prefix
	 */
	public boolean hasSubsetPrefix() {
		try {			
			// Any failure below, such as a null fontDict, a missing or wrongly typed entry, or an
			// empty DescendantFonts array, is caught at the end and reported as false.
			PdfDictionary fontDictObj = (PdfDictionary) fontDict.resolve();
			
			PdfObject pBaseFontObj = fontDictObj.getResolved("BaseFont");
			// The first name checked is the BaseFont of the font dictionary itself. SUBSET_PATTERN
			// means six capital letters, a plus sign, then anything: ABCDEF+Helvetica matches,
			// while Helvetica and ABCDE+Helvetica do not.
			if(pBaseFontObj != null && pBaseFontObj.asString().matches(SUBSET_PATTERN)) {
				return true;
			}			
			
			PdfDictionary fontDescriptor = null;
		
			PdfObject pSubtypeObj = fontDictObj.getResolved("Subtype");
			String sSubtype = "";
			if (pSubtypeObj != null) {
				sSubtype = fontDictObj.getResolved("Subtype").asString();
			}
			
			// For a Type0 font, only the first DescendantFonts entry is read, both for its
			// FontName and for its FontDescriptor.
			if (sSubtype.equals("Type0")) {
				PdfArray descArray = (PdfArray) fontDictObj.getResolved("DescendantFonts");
				PdfDictionary descendantFont = (PdfDictionary) descArray.getResolved(0);
				
				PdfObject fontNameObj = descendantFont.getResolved("FontName");
				if(fontNameObj != null && fontNameObj.asString().matches(SUBSET_PATTERN)) {
					return true;
				}
				
				PdfObject fontDescriptorObject = descendantFont.getResolved("FontDescriptor");
				// The descriptor may be inline or a reference, so both forms are resolved to a
				// dictionary.
				if (fontDescriptorObject instanceof PdfDictionary) {
					fontDescriptor = (PdfDictionary) fontDescriptorObject;
				} else if (fontDescriptorObject instanceof PdfRef) {
					fontDescriptor = (PdfDictionary) ((PdfRef) fontDescriptorObject).resolve();
				}
			} else {
				PdfObject fontDescriptorObject = fontDictObj.getResolved("FontDescriptor");
				if (fontDescriptorObject instanceof PdfDictionary) {
					fontDescriptor = (PdfDictionary) fontDescriptorObject;
				} else if (fontDescriptorObject instanceof PdfRef) {
					fontDescriptor = (PdfDictionary) ((PdfRef) fontDescriptorObject).resolve();
				}
			}
			
			// Without a descriptor there are no more names to check.
			if (fontDescriptor == null) {
				return false;
			}
			
			PdfObject fontNameObj = fontDescriptor.getResolved("FontName");
			if(fontNameObj != null && fontNameObj.asString().matches(SUBSET_PATTERN)) {
				return true;
			}
			
			return false;
		} catch (Exception e) {
			return false;
		}		
	}
	
	/**
	 * A pattern to help identify the subset prefix that may be present in the BaseFont name
	 */
	private static final String SUBSET_PATTERN = "[A-Z]{6}[+].*";
	
	/**
	 * @param subset the subset to set
	 */
	public void setSubset(boolean subset) {
		// Set independently of hasSubsetPrefix; neither is derived from the other here.
		this.subset = subset;
	}

	/**
	 * @return the subset
	 */
	public boolean isSubset() {
		return subset;
	}
	
	public boolean hasChar(char ch) {
		return metrics.hasChar(ch);
	}

	public String getEncodingName() {
		return metrics.getEncodingName();
	}
	
	public String getFamilyName() {
		return metrics.getFamilyName();
	}

	public boolean isFixedWidth() {
		return metrics.isFixedWidth();
	}
}
