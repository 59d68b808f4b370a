/*
 * Reads a PDF font descriptor dictionary into fields that the getters and flag predicates then
 * expose. Missing numeric entries go through CharUtils. The weight falls back to a guess from the
 * font name, StemV to 125, and the bounding box to one built from ascent, descent and average
 * width. Wrongly typed FontBBox, Style, Panose and FontFile entries are reported through
 * Diagnostics and left null, so construction carries on past them.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.ObjectTypeException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.util.Diagnostics;

import java.awt.Rectangle;

/**
 * A font descriptor describes a font's name, style, metrics and embedded font files, as read from a font descriptor
 * dictionary.
 */
public class FontDescriptor {

	protected String			fontName;

	protected String			fontFamily;

	/**
	 * Only objects made with the protected no-argument constructor keep this default, since the
	 * dictionary constructor always assigns it.
	 */
	protected String			fontStretch		= "";

	/**
	 * The dictionary constructor replaces this with the FontWeight entry or, when that is absent,
	 * with weightOf(fontName).
	 */
	protected int				fontWeight		= 400;

	protected int				flags;

	/**
	 * Stored as x, y, width and height, not as the two corner points of the PDF array.
	 */
	private Rectangle			fontBBox;

	protected int				italicAngle;

	protected int				ascent;

	protected int				descent;

	protected int				leading;

	protected int				capHeight;

	protected int				xHeight;

	/**
	 * Kept within 0 to 1000 by the constructor, with 125 used when absent or out of range.
	 */
	protected double			stemV;

	protected int				stemH;

	protected int				avgWidth;

	protected int				maxWidth;

	protected int				missingWidth;

	/**
	 * Stays null unless a Style dictionary holds a Panose string.
	 */
	protected byte[]			panose			= null;

	/**
	 * Each font file stream is null when its entry is absent or has the wrong type; hasFontFile
	 * tests all three.
	 */
	private PdfStream			fontFile;

	private PdfStream			fontFile2;

	private PdfStream			fontFile3;

	/**
	 * PDF numbers these flag bits from 1, so FixedPitch (bit 1) is 1 << 0; bit 5 and bits 8 to 16
	 * have no constant here.
	 */
	public static final int		FLAG_FIXED_PITCH	= 1 << 0;

	public static final int		FLAG_SERIF			= 1 << 1;

	public static final int		FLAG_SYMBOLIC		= 1 << 2;

	public static final int		FLAG_SCRIPT			= 1 << 3;

	public static final int		FLAG_NONSYMBOLIC	= 1 << 5;

	public static final int		FLAG_ITALIC			= 1 << 6;

	public static final int		FLAG_ALL_CAP		= 1 << 16;

	public static final int		FLAG_SMALL_CAP		= 1 << 17;

	public static final int		FLAG_FORCE_BOLD		= 1 << 18;

	/**
	 * Leaves every field at its declared default, for subclasses that fill fields themselves.
	 */
	protected FontDescriptor() {

	}

	public FontDescriptor(PdfDictionary fontDictionary) throws PDFException {
		// Read first because weightOf needs the name when FontWeight is missing.
		fontName = CharUtils.toStringValue(fontDictionary.get("FontName"));

		PdfObject plfFontFamily = fontDictionary.get("FontFamily");
		if (plfFontFamily != null) {
			fontFamily = plfFontFamily.getStringValue();
		}

		fontStretch = CharUtils.toStringValue(fontDictionary.get("FontStretch"));

		if (fontDictionary.get("FontWeight") != null) {
			fontWeight = CharUtils.toInt(fontDictionary.get("FontWeight"));
		} else {
			fontWeight = weightOf(fontName);
		}

		ascent = CharUtils.toInt(fontDictionary.get("Ascent"));
		descent = CharUtils.toInt(fontDictionary.get("Descent"));
		capHeight = CharUtils.toInt(fontDictionary.get("CapHeight"));
		flags = CharUtils.toInt(fontDictionary.get("Flags"));
		stemH = CharUtils.toInt(fontDictionary.get("StemH"));
		leading = CharUtils.toInt(fontDictionary.get("Leading"));
		italicAngle = CharUtils.toInt(fontDictionary.get("ItalicAngle"));

		maxWidth = CharUtils.toInt(fontDictionary.get("MaxWidth"));
		// The fallback 0xFFFFFFFF is -1 as a Java int.
		missingWidth = CharUtils.getInt(fontDictionary.get("MissingWidth"), 0xFFFFFFFF);

		avgWidth = CharUtils.toInt(fontDictionary.get("AvgWidth"));
		xHeight = CharUtils.toInt(fontDictionary.get("XHeight"));
		stemV = 125;
		if (fontDictionary.get("StemV") != null) {
			// For example, a StemV of 1200 or -5 becomes 125.
			stemV = CharUtils.toDouble(fontDictionary.get("StemV"));
			// fall back to the default for out of range values
			if (stemV > 1000 || stemV < 0)
				stemV = 125;
		}

		PdfArray dictFontBBox = null;
		try {
			// getAs throws ObjectTypeException for an entry of the wrong type; it is reported and
			// the box is then derived below.
			dictFontBBox = fontDictionary.getAs("FontBBox", PdfArray.class);
		} catch (ObjectTypeException ex) {
			Diagnostics.report(new RuntimeException("FontDescriptor's BBox entry is invalid", ex));
		}

		// Needs at least four entries and ignores any beyond them; [-50 -200 1000 900] gives
		// Rectangle(-50, -200, 1050, 1100).
		if (dictFontBBox != null && dictFontBBox.size() >= 4) {
			int llx = CharUtils.toInt(dictFontBBox.getResolved(0));
			int lly = CharUtils.toInt(dictFontBBox.getResolved(1));
			int urx = CharUtils.toInt(dictFontBBox.getResolved(2));
			int ury = CharUtils.toInt(dictFontBBox.getResolved(3));

			fontBBox = new Rectangle(llx, lly, urx - llx, ury - lly);
		} else
			fontBBox = new Rectangle(0, descent, avgWidth, ascent - descent);

		PdfDictionary dictStyle = null;
		try {
			dictStyle = fontDictionary.getAs("Style", PdfDictionary.class);
		} catch (ObjectTypeException ex) {
			Diagnostics.report(new RuntimeException("FontDescriptor has invalid Style entry", ex));
		}

		if (dictStyle != null) {

			PdfByteString pstrPanose = null;
			try {
				pstrPanose = dictStyle.getAs("Panose", PdfByteString.class);
			} catch (ObjectTypeException ex) {
				Diagnostics.report(new RuntimeException("FontDescriptor has invalid Panose entry", ex));
			}

			// Panose is only looked for inside the Style dictionary.
			if (pstrPanose != null)
				panose = pstrPanose.getBytes();
		}

		// Each font file is read in its own try, so one bad entry does not stop the others from
		// loading.
		try {
			fontFile = fontDictionary.getAs("FontFile", PdfStream.class);
		} catch (ObjectTypeException ex) {
			Diagnostics.report(new RuntimeException("FontDescriptor has invalid font file entry", ex));
		}

		try {
			fontFile2 = fontDictionary.getAs("FontFile2", PdfStream.class);
		} catch (ObjectTypeException ex) {
			Diagnostics.report(new RuntimeException("FontDescriptor has invalid font file 2 entry", ex));
		}

		try {
			fontFile3 = fontDictionary.getAs("FontFile3", PdfStream.class);
		} catch (ObjectTypeException ex) {
			Diagnostics.report(new RuntimeException("FontDescriptor has invalid font file 3 entry", ex));
		}
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * The weight a font name suggests: 700 for bold or heavier names, 300 for light ones, else
	 * 400.
	 */
	private static int weightOf(String name) {
		// A null name is treated as empty and yields 400. "Arial-BoldMT" yields 700, and
		// "Helvetica-Light" yields 300 because the bold words are checked first.
		String n = name == null ? "" : name.toLowerCase();
		if (n.contains("bold") || n.contains("black") || n.contains("heavy")) {
			return 700;
		}
		return n.contains("light") || n.contains("thin") ? 300 : 400;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public String getFontStretch() {
		return fontStretch;
	}

	public int getFontWeight() {
		return fontWeight;
	}

	/**
	 * Return true if weight is bold
	 * 
	 * @return true if this font weight is 700 or higher.
	 */
	public boolean isBold() {
		// The threshold is inclusive, so 600 is not bold.
		if (fontWeight >= 700)
			return true;
		return false;
	}

	public int getAscent() {
		return ascent;
	}

	public int getAvgWidth() {
		return avgWidth;
	}

	public Rectangle getFontBBox() {
		return fontBBox;
	}

	public int getCapHeight() {
		return capHeight;
	}

	public int getDescent() {
		return descent;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * True if symbolic flag set.
	 * 
	 * @return true if the symbolic flag is set.
	 */
	public boolean isSymbolic() {
		if ((flags & FLAG_SYMBOLIC) != 0)
			return true;
		return false;
	}

	/**
	 * True if the Serif flag is set.
	 * 
	 * @return true if the serif flag is set for this font descriptor.
	 */
	public boolean isSerif() {
		if ((flags & FLAG_SERIF) != 0)
			return true;
		return false;
	}

	/**
	 * True if the Italic flag is set.
	 * 
	 * @return true if the italic flag is set for this font descriptor.
	 */
	public boolean isItalic() {
		// Only the flag decides this; italicAngle is not consulted.
		if ((flags & FLAG_ITALIC) != 0)
			return true;
		return false;
	}

	public int getItalicAngle() {
		return italicAngle;
	}

	public int getLeading() {
		return leading;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMissingWidth() {
		return missingWidth;
	}

	public int getStemH() {
		return stemH;
	}

	public double getStemV() {
		return stemV;
	}

	public int getXHeight() {
		return xHeight;
	}

	public byte[] getPanose() {
		return panose;
	}

	public PdfStream getFontFile() {
		return fontFile;
	}

	public PdfStream getFontFile2() {
		return fontFile2;
	}

	public PdfStream getFontFile3() {
		return fontFile3;
	}

	public boolean hasFontFile() {
		// True as soon as any one of FontFile, FontFile2 or FontFile3 is present.
		if (this.getFontFile() == null && this.getFontFile2() == null && this.getFontFile3() == null)
			return false;
		return true;
	}
}
