/*
 * Shared font helpers for the font mappers, built around a static two-way table between the
 * four-letter form resource names and the standard font names. findStandardFont maps a name
 * through that table and FontMappings to a PDFFont, WinAnsi-encoded unless the font is symbolic.
 * resolveEncoding picks the encoding for writing text from a font dictionary, falling back step by
 * step; the FontLoader given to the constructor is kept for subclasses.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.font.CMapOptions;
import com.solvalio.font.FontMappings;
import com.solvalio.font.PDFFont;
import com.solvalio.font.StandardFontEntry;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.program.FontProgram;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the font mappers that find fonts for a document's font loader, with the font helpers
 * they and the form code share: the default and standard fonts, their resource names, and the
 * encoding of a font resource.
 */
public class FontBase {
	/**
	 * The names of the standard fonts in form resources and the standard fonts they stand for,
	 * both ways (Helv and Helvetica).
	 */
	public static final Map<String, String> standardFontNames = new HashMap<String, String>();

	static {
		// Pairs of resource name and standard name; the loop stores both directions, so every key
		// is either a four-letter short name or a longer full name.
		String[] pairs = { "Helv", "Helvetica", "HeBo", "Helvetica-Bold", "HeOb", "Helvetica-Oblique", "HeBO", "Helvetica-BoldOblique", "Cour", "Courier", "CoBo", "Courier-Bold", "CoOb", "Courier-Oblique", "CoBO", "Courier-BoldOblique", "TiRo", "Times-Roman", "TiBo", "Times-Bold", "TiIt", "Times-Italic", "TiBI", "Times-BoldItalic", "Symb", "Symbol", "ZaDb", "ZapfDingbats" };
		for (int i = 0; i < pairs.length; i += 2) {
			standardFontNames.put(pairs[i], pairs[i + 1]);
			standardFontNames.put(pairs[i + 1], pairs[i]);
		}
	}

	/**
	 * Kept for subclasses; the static helpers do not use it.
	 */
	protected final FontLoader fontLoader;

	public FontBase(FontLoader fontLoader) {
		this.fontLoader = fontLoader;
	}

	/**
	 * Helvetica at 12 points, WinAnsi encoded.
	 */
	public static PDFFont defaultFont() {
		return findStandardFont("Helvetica", 12);
	}

	/**
	 * Same result as defaultFont.
	 */
	public static PDFFont getInstance() {
		return defaultFont();
	}

	/**
	 * A standard font by its name, an alias (Arial) or its form resource name (Helv); null for
	 * other names.
	 */
	public static PDFFont findStandardFont(String name, float size) {
		// Only four-letter keys are translated, because the map also holds the reverse direction:
		// "Helv" becomes "Helvetica", while "Helvetica" is looked up as given rather than turned
		// into "Helv".
		String n = standardFontNames.containsKey(name) && name.length() == 4 ? standardFontNames.get(name) : name;
		// Exact base font names are tried first, then aliases; a name that neither knows gives
		// null.
		StandardFontEntry entry = FontMappings.getBaseFont(n);
		if (entry == null) {
			entry = FontMappings.getBaseFontByAlias(n);
		}
		if (entry == null) {
			return null;
		}
		// Symbolic fonts get a null encoding, all others WinAnsiEncoding.
		Encoding encoding = entry.getMetrics().isSymbolic() ? null : BuiltInEncoding.forName("WinAnsiEncoding");
		return entry.createFont(entry.getMetrics().getFontName(), size, encoding, null, null);
	}

	/**
	 * The font descriptor of a descriptor dictionary, or null.
	 */
	public static CMapOptions parseDescriptor(PdfDictionary descriptor) throws PDFException {
		return descriptor != null ? new CMapOptions(descriptor) : null;
	}

	/**
	 * The encoding to write text in with a simple font resource: its /Encoding (with
	 * Differences); without one, the program's own encoding for symbolic and embedded fonts, the
	 * built-in encoding of Symbol and ZapfDingbats, else StandardEncoding.
	 */
	public static Encoding resolveEncoding(String psName, PdfDictionary fontDict, Encoding programEncoding, FontProgram glyphSet) throws PDFException {
		// A null fontDict is handled like a dictionary without /Encoding.
		PdfObject enc = fontDict != null ? fontDict.getResolved("Encoding") : null;
		// A name BuiltInEncoding does not know falls through to the program, standard-font and
		// StandardEncoding steps below.
		if (enc instanceof PdfName) {
			Encoding e = BuiltInEncoding.forName(((PdfName) enc).getValue());
			if (e != null) {
				return e;
			}
		} else if (enc instanceof PdfDictionary) {
			PdfObject base = ((PdfDictionary) enc).getResolved("BaseEncoding");
			// The base is /BaseEncoding when present, else the program's own encoding; when that
			// is not a BuiltInEncoding (null included) StandardEncoding is used, and /Differences
			// is applied on top when it is an array.
			Encoding e = base != null ? BuiltInEncoding.forName(base.asString()) : programEncoding;
			BuiltInEncoding b = e instanceof BuiltInEncoding ? (BuiltInEncoding) e : BuiltInEncoding.forName("StandardEncoding");
			PdfObject diffs = ((PdfDictionary) enc).getResolved("Differences");
			return diffs instanceof PdfArray ? b.withDifferences((PdfArray) diffs) : b;
		}
		if (programEncoding != null) {
			return programEncoding;
		}
		// Reached when /Encoding gave nothing and there is no program encoding: a standard font
		// then uses its built-in encoding.
		StandardFontEntry entry = psName != null ? FontMappings.getBaseFont(psName) : null;
		if (entry != null) {
			return entry.getBuiltInEncoding();
		}
		// With a glyph set and nothing else known the result is null; StandardEncoding applies
		// only when glyphSet is null as well.
		return glyphSet != null ? null : BuiltInEncoding.forName("StandardEncoding");
	}

	/**
	 * Same result as resolveEncoding.
	 */
	public static Encoding selectEncoding(String psName, PdfDictionary fontDict, Encoding programEncoding, FontProgram glyphSet) throws PDFException {
		return resolveEncoding(psName, fontDict, programEncoding, glyphSet);
	}
}
