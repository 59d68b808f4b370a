/*
 * Wraps a font name and derives from it the display names, resource name, font dictionary and
 * sized font used when text is set in a standard font. forName turns a name or alias into the
 * canonical name through FontMappings. For a name that is not a standard font, the dictionary and
 * the sized font fall back to Helvetica data but keep the given name where the dictionary shows
 * it. Equality and hashing use the exact stored name only.
 */
package com.solvalio.core.fonts;

import com.solvalio.font.FontMappings;
import com.solvalio.font.StandardFontEntry;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontBase;
import com.solvalio.pdf.font.cache.FontCache;
import com.solvalio.pdf.font.cache.PDFFont;
import com.solvalio.pdf.font.cache.TransformedFont;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.text.font.encoding.BuiltInEncoding;

/**
 * One of the 14 standard fonts, by its PostScript name (Helvetica-Bold); for other names, a font
 * of that name that is not embedded.
 */
public class StandardFont implements FontDefinition {
	private final String fontName;

	public StandardFont(String fontName) {
		this.fontName = fontName;
	}

	/**
	 * The standard font of a name or alias, case ignored; null for other names.
	 */
	public static StandardFont forName(String name) {
		if (name == null) {
			return null;
		}
		// Exact names are tried before aliases, and the result carries the canonical name from the
		// metrics, so an alias is never stored as the name.
		StandardFontEntry entry = FontMappings.getBaseFont(name);
		if (entry == null) {
			entry = FontMappings.getBaseFontByAlias(name);
		}
		return entry != null ? new StandardFont(entry.getMetrics().getFontName()) : null;
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * The name with its style as words: "Helvetica Bold Oblique".
	 */
	public String getFullName() {
		// Helvetica-BoldOblique becomes Helvetica BoldOblique once the dash is replaced, then
		// Helvetica Bold Oblique.
		return fontName.replace('-', ' ').replace("BoldItalic", "Bold Italic").replace("BoldOblique", "Bold Oblique");
	}

	public String getFamilyName() {
		int dash = fontName.indexOf('-');
		// Times-Roman gives Times; a name with no dash, or one that starts with a dash, is
		// returned whole.
		return dash > 0 ? fontName.substring(0, dash) : fontName;
	}

	public String getBaseFont() {
		return fontName;
	}

	/**
	 * The name of this font in form resources (Helv).
	 */
	public String getResourceName() {
		String name = FontBase.standardFontNames.get(fontName);
		// A name missing from FontBase.standardFontNames serves as its own resource name.
		return name != null ? name : fontName;
	}

	/**
	 * A font dictionary for this font: Type 1, WinAnsi encoded unless symbolic.
	 */
	public PdfDictionary toDictionary() {
		PdfDictionary dict = FontCache.standardFontDictionary(fontName, "WinAnsiEncoding");
		if (dict == null) {
			// For a name that FontCache has no dictionary for, a Helvetica dictionary is used with
			// only its BaseFont renamed.
			dict = FontCache.standardFontDictionary("Helvetica", "WinAnsiEncoding");
			dict.put("BaseFont", new PdfName(fontName));
		}
		return dict;
	}

	/**
	 * This font as a Java font of the given size, measuring with the standard metrics.
	 */
	public TransformedFont atSize(float size) throws PDFException {
		StandardFontEntry entry = FontMappings.getBaseFont(fontName);
		// Unknown names are measured as Helvetica; symbolic standard fonts get no WinAnsi
		// encoding, and all others do.
		String name = entry != null ? fontName : "Helvetica";
		com.solvalio.font.PDFFont font = FontMappings.createFont(name, size, entry != null && entry.getMetrics().isSymbolic() ? null : BuiltInEncoding.forName("WinAnsiEncoding"), null);
		return new TransformedFont(new PDFFont(font), size);
	}

	@Override
	public boolean equals(Object obj) {
		// A case-sensitive comparison of the stored name, consistent with hashCode.
		return obj instanceof StandardFont && ((StandardFont) obj).fontName.equals(fontName);
	}

	@Override
	public int hashCode() {
		return fontName.hashCode();
	}
}
