/*
 * Per-document store of the font resources added for new content. Standard fonts are kept by name
 * and encoding, watermark fonts by object store, and fonts embedded from TrueType or Type 1
 * programs by Java font name. addFont and getMeasuringFont check the embedded fonts first and
 * otherwise map a java.awt.Font to a standard font. The maps are accessed under the cache's lock,
 * while reading and building an embedded font run outside it; flushCache clears standard and
 * watermark fonts but keeps embedded ones.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.font.FontDescriptor;
import com.solvalio.font.FontMappings;
import com.solvalio.font.StandardFontEntry;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.program.FontProgram;

import org.apache.fontbox.type1.Type1Font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The fonts a document adds for new content: font dictionaries of the standard fonts, registered
 * once per document and kept by name.
 */
public class FontCache {
	/**
	 * Gives the parser new objects are added to and the document used by createLoader.
	 */
	private final FontLoader loader;
	/**
	 * Keyed by name + "/" + encoding, e.g. "Helvetica/WinAnsiEncoding"; a null encoding gives the
	 * suffix "null".
	 */
	private final Map<String, PDFFont> fonts = new HashMap<String, PDFFont>();
	/**
	 * One Helvetica reference per object store, so each store receives the font once.
	 */
	private final Map<XrefParser, PdfRef> watermarkFonts = new HashMap<XrefParser, PdfRef>();
	/**
	 * Java font name to the embedded font dictionary; flushCache leaves it alone.
	 */
	private final Map<String, PdfRef> embedded = new HashMap<String, PdfRef>();

	public FontCache(FontLoader loader) {
		this.loader = loader;
	}

	/**
	 * The font dictionary of a standard font (Type 1, with the encoding unless the font is
	 * symbolic); null when the name is not a standard font or an alias of one.
	 */
	public static PdfDictionary standardFontDictionary(String name, String encoding) {
		// The name is tried as a base font, then as an alias; /BaseFont is always the metrics'
		// canonical name, so an alias never reaches the output.
		StandardFontEntry entry = FontMappings.getBaseFont(name);
		if (entry == null) {
			entry = FontMappings.getBaseFontByAlias(name);
		}
		if (entry == null) {
			return null;
		}
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName("Type1"));
		dict.put("BaseFont", new PdfName(entry.getMetrics().getFontName()));
		// Symbolic fonts get no /Encoding even when one is requested.
		if (encoding != null && !entry.getMetrics().isSymbolic()) {
			dict.put("Encoding", new PdfName(encoding));
		}
		return dict;
	}

	/**
	 * The document's font resource for a standard font and encoding, added to the document the
	 * first time.
	 */
	public synchronized PDFFont loadFont(String name, String encoding) throws PDFException {
		// The key uses the requested name, so an alias and the canonical name get separate entries
		// and separate objects.
		String key = name + "/" + encoding;
		PDFFont font = fonts.get(key);
		if (font == null) {
			PdfDictionary dict = standardFontDictionary(name, encoding);
			if (dict == null) {
				// Unknown names throw here, whereas standardFontDictionary returns null.
				throw new PDFException("Font not available: " + name);
			}
			// The dictionary is added to the loader's parser and the PDFFont wraps the returned
			// reference.
			font = new PDFFont(loader, loader.getParser().addObject(dict));
			fonts.put(key, font);
		}
		return font;
	}

	public PDFFont loadFont(FontKey key, String encoding) throws PDFException {
		// Looks up the key font's base font name, so it shares the entry used by a call with that
		// name.
		return loadFont(key.getFont().getBaseFontName(), encoding);
	}

	/**
	 * Forgets the fonts, so that the next requests add them again (after the document's objects
	 * were renumbered or replaced).
	 */
	public synchronized void flushCache() {
		// embedded stays, so fonts loaded from programs keep their references after a flush.
		fonts.clear();
		watermarkFonts.clear();
	}

	/**
	 * A resource loader of the same document for another parser (a document being saved).
	 */
	public FontLoader createLoader(XrefParser parser) {
		// Pairs the current loader's document with the given parser; the new loader is not cached.
		return new FontLoader(loader.getDocument(), parser);
	}

	/**
	 * The Helvetica font of the demo watermark, added once to the given object store.
	 */
	public synchronized PdfRef getWatermarkFont(XrefParser store) throws PDFException {
		PdfRef ref = watermarkFonts.get(store);
		if (ref == null) {
			// Always WinAnsi-encoded Helvetica, added to the given store rather than to this
			// cache's loader.
			ref = store.addObject(standardFontDictionary("Helvetica", "WinAnsiEncoding"));
			watermarkFonts.put(store, ref);
		}
		return ref;
	}

	/**
	 * Adds a font dictionary for a Java font: the font embedded through loadFont, else the standard
	 * font of its family and style (SansSerif and Dialog as Helvetica, Serif as Times, Monospaced
	 * as Courier), WinAnsi encoded when doEncoding is set. Returns null for other fonts.
	 */
	public PdfRef addFont(Font font, boolean doEncoding, int embedding) throws PDFException {
		// Only the embedded lookup is locked; standardEntry runs unlocked and loadFont takes the
		// lock itself.
		synchronized (this) {
			if (embedded.containsKey(font.getFontName())) {
				return embedded.get(font.getFontName());
			}
		}
		StandardFontEntry entry = standardEntry(font);
		// doEncoding chooses between WinAnsiEncoding and no /Encoding; fonts with no standard
		// counterpart give null.
		return entry != null ? loadFont(entry.getMetrics().getFontName(), doEncoding ? "WinAnsiEncoding" : null).getObject() : null;
	}

	/**
	 * The standard font addFont writes for a Java font that is not embedded; null for other fonts.
	 */
	private static StandardFontEntry standardEntry(Font font) {
		// a name Java does not know (Symbol, Times-Roman...) gives the family Dialog: the name is used then
		String family = ("Dialog".equals(font.getFamily()) ? font.getName() : font.getFamily()).toLowerCase().replace(" ", "");
		// Families are grouped by prefix: serif or times to Times, mono, dialoginput or courier to
		// Courier, and exactly sansserif or dialog, or prefixes helvetica or arial, to Helvetica.
		// Example: "Times New Roman" becomes "timesnewroman", which starts with "times".
		String base = family.startsWith("serif") || family.startsWith("times") ? "Times" : family.startsWith("mono") || family.startsWith("dialoginput") || family.startsWith("courier") ? "Courier" : family.equals("sansserif") || family.equals("dialog") || family.startsWith("helvetica") || family.startsWith("arial") ? "Helvetica" : null;
		if (base == null) {
			// Other families are looked up by the font's exact name as a base font, which gives
			// null for non-standard fonts.
			return FontMappings.getBaseFont(font.getName());
		}
		// A style suffix is added to an alias name: a bold italic Serif font asks for
		// "timesnewroman,bolditalic", and the alias table decides the standard font.
		String style = font.isBold() && font.isItalic() ? ",bolditalic" : font.isBold() ? ",bold" : font.isItalic() ? ",italic" : "";
		return FontMappings.getBaseFontByAlias(base.equals("Times") ? "timesnewroman" + style : base.equals("Courier") ? "couriernew" + style : "arial" + style);
	}

	/**
	 * The Java font that measures text as addFont writes it: a standard font's bundled program
	 * (its widths are the standard ones), else the font itself.
	 */
	public Font getMeasuringFont(Font font) {
		synchronized (this) {
			// An embedded font measures with itself, because its own program is what the PDF
			// holds.
			if (embedded.containsKey(font.getFontName())) {
				return font;
			}
		}
		StandardFontEntry entry = standardEntry(font);
		// Standard fonts measure with the Java font their entry supplies; anything else with the
		// font itself.
		return entry != null ? entry.getMeasuringFont(font) : font;
	}

	/**
	 * Embeds a TrueType (Font.TRUETYPE_FONT) or Type 1 (Font.TYPE1_FONT, PFB) font program as a
	 * WinAnsi-encoded simple font and returns it as a Java font; addFont then gives the embedded
	 * font dictionary for that font (and its derived sizes and styles).
	 */
	public Font loadFont(InputStream in, int fontType, Hashtable<String, PdfRef> embeddedFonts) throws IOException, FontFormatException, PDFException {
		// The stream is read fully into memory because the bytes are parsed more than once: by
		// Java, by FontProgram and, for Type 1, by Type1Font.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		byte[] data = bytes.toByteArray();
		Font font = Font.createFont(fontType, new ByteArrayInputStream(data));
		boolean type1 = fontType == Font.TYPE1_FONT;
		FontProgram program = FontProgram.parse(data, type1 ? FontProgram.TYPE1 : FontProgram.TRUETYPE, 0);
		// Spaces are removed for /FontName and /BaseFont, e.g. "My Font Bold" becomes
		// "MyFontBold"; the maps below still use the unmodified getFontName.
		String name = font.getFontName().replace(" ", "");
		BuiltInEncoding win = BuiltInEncoding.forName("WinAnsiEncoding");
		PdfArray widths = new PdfArray();
		// Widths cover codes 32 to 255, 224 entries matching FirstChar and LastChar below; each
		// glyph is found by code and its WinAnsi glyph name, and its width is rounded.
		for (int c = 32; c < 256; c++) {
			widths.add(new PdfInteger((int) Math.round(program.getWidth(program.glyphFor(c, win.glyphName(c))))));
		}
		PdfStream file = new PdfStream();
		if (type1) {
			// The PFB is split into its clear-text and binary segments, which are written one
			// after another and flate-compressed; Length1 and Length2 give their sizes and Length3
			// is 0, as no trailer segment is stored.
			Type1Font t1 = Type1Font.createWithPFB(data);
			ByteArrayOutputStream segments = new ByteArrayOutputStream();
			segments.write(t1.getASCIISegment());
			segments.write(t1.getBinarySegment());
			file.setFlateData(segments.toByteArray());
			file.put("Length1", new PdfInteger(t1.getASCIISegment().length));
			file.put("Length2", new PdfInteger(t1.getBinarySegment().length));
			file.put("Length3", new PdfInteger(0));
		} else {
			// A TrueType program is stored whole, with Length1 as its uncompressed size.
			file.setFlateData(data);
			file.put("Length1", new PdfInteger(data.length));
		}
		Rectangle2D box = program.getBounds();
		PdfDictionary descriptor = new PdfDictionary();
		descriptor.put("Type", new PdfName("FontDescriptor"));
		descriptor.put("FontName", new PdfName(name));
		// Always flagged non-symbolic, to match the WinAnsi encoding; italic only when the Java
		// font is.
		descriptor.put("Flags", new PdfInteger(FontDescriptor.FLAG_NONSYMBOLIC | (font.isItalic() ? FontDescriptor.FLAG_ITALIC : 0)));
		PdfArray bbox = new PdfArray();
		for (double v : new double[] { box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY() }) {
			bbox.add(new PdfInteger((int) Math.round(v)));
		}
		descriptor.put("FontBBox", bbox);
		// ItalicAngle is fixed at 0, CapHeight reuses the ascent, and StemV is 120 for bold fonts
		// and 80 otherwise.
		descriptor.put("ItalicAngle", new PdfInteger(0));
		descriptor.put("Ascent", new PdfInteger((int) Math.round(program.getAscent())));
		descriptor.put("Descent", new PdfInteger((int) Math.round(program.getDescent())));
		descriptor.put("CapHeight", new PdfInteger((int) Math.round(program.getAscent())));
		descriptor.put("StemV", new PdfInteger(font.isBold() ? 120 : 80));
		// The program stream is attached to the descriptor through addIndirect under FontFile for
		// Type 1 and FontFile2 for TrueType.
		descriptor.addIndirect(type1 ? "FontFile" : "FontFile2", file);
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName(type1 ? "Type1" : "TrueType"));
		dict.put("BaseFont", new PdfName(name));
		dict.put("FirstChar", new PdfInteger(32));
		dict.put("LastChar", new PdfInteger(255));
		dict.put("Widths", widths);
		dict.put("Encoding", new PdfName("WinAnsiEncoding"));
		dict.addIndirect("FontDescriptor", descriptor);
		// The font dictionary is added to the loader's parser; the reference returned is what
		// addFont later gives for this Java font.
		PdfRef ref = loader.getParser().addObjectWithRefs(dict);
		synchronized (this) {
			// Registered only after the objects were added, so a failure above leaves no entry;
			// the caller's table, when given, receives the same reference.
			embedded.put(font.getFontName(), ref);
		}
		if (embeddedFonts != null) {
			embeddedFonts.put(font.getFontName(), ref);
		}
		return font;
	}
}
