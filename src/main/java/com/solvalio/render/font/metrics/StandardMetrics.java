/*
 * Turns a compact description of a standard font into a width lookup and descriptor values. The
 * constructor pairs each glyph name, taken from the Latin list or from a built-in encoding, with
 * the width at the same position of a space-separated list, and keeps the value array as given.
 * getWidth then answers by name, the getters read fixed slots of that array, and toDescriptor
 * writes the same slots into a FontDescriptor dictionary. Instances are built once per font by the
 * per-font metrics classes and are not changed after construction.
 */
package com.solvalio.render.font.metrics;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.text.font.encoding.BuiltInEncoding;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * The metrics of one of the 14 standard fonts: glyph widths by glyph name (glyph space, 1000 units)
 * and the values of its font descriptor. Widths are those of the metric-compatible URW fonts.
 */
public class StandardMetrics {
	// The glyphs of the Latin fonts, in the order of their width lists.
	private static final String LATIN = "space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright asterisk p"
			+ "lus comma hyphen period slash zero one two three four five six seven eight nine colon semicolon less"
			+ " equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash"
			+ " bracketright asciicircum underscore quoteleft a b c d e f g h i j k l m n o p q r s t u v w x y z b"
			+ "raceleft bar braceright asciitilde exclamdown cent sterling fraction yen florin section currency quo"
			+ "tesingle quotedblleft guillemotleft guilsinglleft guilsinglright fi fl endash dagger daggerdbl perio"
			+ "dcentered paragraph bullet quotesinglbase quotedblbase quotedblright guillemotright ellipsis perthou"
			+ "sand questiondown grave acute circumflex tilde macron breve dotaccent dieresis ring cedilla hungarum"
			+ "laut ogonek caron emdash AE ordfeminine Lslash Oslash OE ordmasculine ae dotlessi lslash oslash oe g"
			+ "ermandbls Euro Scaron Zcaron trademark scaron zcaron Ydieresis brokenbar copyright logicalnot regist"
			+ "ered degree plusminus twosuperior threesuperior mu onesuperior onequarter onehalf threequarters Agra"
			+ "ve Aacute Acircumflex Atilde Adieresis Aring Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iac"
			+ "ute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply Ugrave Uacu"
			+ "te Ucircumflex Udieresis Yacute Thorn agrave aacute acircumflex atilde adieresis aring ccedilla egra"
			+ "ve eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircum"
			+ "flex otilde odieresis divide ugrave uacute ucircumflex udieresis yacute thorn ydieresis minus";

	/**
	 * PostScript name of the font, written as FontName by toDescriptor.
	 */
	private final String fontName;
	/**
	 * Glyph name to width, filled only in the constructor.
	 */
	private final Map<String, Integer> widths = new HashMap<String, Integer>();
	/**
	 * Kept as passed, not copied: index 0-3 bounding box, 4 Ascent, 5 Descent, 6 CapHeight, 7
	 * XHeight, 8 ItalicAngle, 9 Flags, 10 StemV. Every getter assumes at least eleven entries.
	 */
	private final int[] values;

	/**
	 * @param glyphs
	 *            null for the Latin glyph list, else the name of the font whose built-in encoding
	 *            lists the glyphs (Symbol, ZapfDingbats)
	 * @param widthList
	 *            the widths in glyph order, or a single width for all glyphs
	 * @param values
	 *            FontBBox (4 values), Ascent, Descent, CapHeight, XHeight, ItalicAngle, Flags, StemV
	 */
	public StandardMetrics(String fontName, String glyphs, String widthList, int[] values) {
		this.fontName = fontName;
		this.values = values;
		String[] names;
		// The encoding route joins the non-null names of codes 0-255 in code order, so its width
		// list must follow code order with empty codes skipped.
		if (glyphs == null) {
			names = LATIN.split(" ");
		} else {
			StringBuilder sb = new StringBuilder();
			// glyphs must be a name forName recognises, such as Symbol or ZapfDingbats; forName
			// returns null for any other name.
			for (String n : BuiltInEncoding.forName(glyphs).getNames()) {
				if (n != null) {
					sb.append(n).append(' ');
				}
			}
			// trim drops the trailing space so split yields no empty last name.
			names = sb.toString().trim().split(" ");
		}
		// A list with one entry gives that width to every glyph, as the Courier fonts do with 600;
		// otherwise it needs at least as many entries as there are names, and extra entries are
		// ignored.
		String[] w = widthList.split(" ");
		for (int i = 0; i < names.length; i++) {
			// A name that occurs twice keeps the width of its later position, since put replaces
			// the earlier entry; Integer.valueOf throws NumberFormatException on a non-numeric
			// entry.
			widths.put(names[i], Integer.valueOf(w.length == 1 ? w[0] : w[i]));
		}
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * The width of a glyph, -1 when the font has no such glyph.
	 */
	public int getWidth(String glyphName) {
		// A null name is treated like an unknown glyph instead of being looked up.
		Integer w = glyphName != null ? widths.get(glyphName) : null;
		return w != null ? w.intValue() : -1;
	}

	public Rectangle getFontBBox() {
		// Converts corner coordinates to origin plus size: Courier-Bold's -113 -250 749 801 gives
		// x -113, y -250, width 862, height 1051.
		return new Rectangle(values[0], values[1], values[2] - values[0], values[3] - values[1]);
	}

	public int getAscent() {
		return values[4];
	}

	public int getDescent() {
		return values[5];
	}

	public int getCapHeight() {
		return values[6];
	}

	public int getXHeight() {
		return values[7];
	}

	public int getItalicAngle() {
		return values[8];
	}

	public int getFlags() {
		return values[9];
	}

	public boolean isSymbolic() {
		// Tests the Symbolic flag, value 4 in Flags: Courier's 35 (32 + 2 + 1) gives false.
		return (values[9] & 4) != 0;
	}

	/**
	 * A font descriptor dictionary with these metrics.
	 */
	public PdfDictionary toDescriptor() {
		// A new dictionary on each call, so edits to one result do not reach the next; no widths
		// are written, only descriptor entries.
		PdfDictionary d = new PdfDictionary();
		d.put("Type", new PdfName("FontDescriptor"));
		d.put("FontName", new PdfName(fontName));
		d.put("Flags", new PdfInteger(values[9]));
		PdfArray bbox = new PdfArray();
		// FontBBox keeps the raw corner values, not the width and height that getFontBBox
		// computes.
		for (int i = 0; i < 4; i++) {
			bbox.add(new PdfInteger(values[i]));
		}
		d.put("FontBBox", bbox);
		d.put("ItalicAngle", new PdfInteger(values[8]));
		d.put("Ascent", new PdfInteger(values[4]));
		d.put("Descent", new PdfInteger(values[5]));
		d.put("CapHeight", new PdfInteger(values[6]));
		d.put("XHeight", new PdfInteger(values[7]));
		d.put("StemV", new PdfInteger(values[10]));
		return d;
	}
}
