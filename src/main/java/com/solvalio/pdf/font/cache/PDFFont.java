/*
 * Represents one font resource backed by a font dictionary held through FontObjectRef. The font
 * program is loaded lazily through the inherited context and cached, along with names, style
 * flags, glyph set and outlines. Names and flags come either from a font program given at
 * construction or from loadMetrics on first access. paintText and encodeText turn a Java string
 * into font byte codes, splitting bidirectional text into runs, and addTextRun appends each as a
 * TextRun to a TextContent under the font's resource name. Equality and hashing follow the same
 * dictionary-based scheme as FontKey.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.font.CMapOptions;
import com.solvalio.font.FontMetrics2;
import com.solvalio.font.GlyphLayout;
import com.solvalio.core.fonts.StandardFonts;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.program.FontProgram;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.FontInfo;
import com.solvalio.pdf.graphics.outline.FontOutlines;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.TextContent;
import com.solvalio.pdf.text.TextUtil;

import java.awt.geom.AffineTransform;
import java.text.Bidi;
import java.util.LinkedList;
import java.util.List;

public class PDFFont extends FontObjectRef implements FontInfo {

	/**
	 * Loaded once with size argument -1.0F and reused. Sized variants are derived with withSize
	 * and are not stored.
	 */
	private com.solvalio.font.PDFFont fontProgram = null;
	/**
	 * Filled by encodeText from the font metrics when they are a GlyphLayout; it may stay null.
	 */
	private FontProgram glyphSet;
	private boolean suppressed = false;
	/**
	 * While null, getFamilyName, getFlags and getPostScriptName call loadMetrics. getBaseFontName
	 * reads only the font program.
	 */
	private String baseFontName = null;
	private String familyName = null;
	private Integer flags = null;
	private FontOutlines outlineCache = null;

	/**
	 * Six uppercase ASCII letters and a plus sign, then the rest of the name.
	 */
	private static final String subsetPattern = "[A-Z]{6}[+].*";

	public PDFFont(FontLoader fontLoader, PdfRef fontRef) {
		super(fontLoader, fontRef);
	}

	public PDFFont(FontLoader fontLoader, PdfDictionary fontDict) {
		super(fontLoader, fontDict);
	}

	/**
	 * The inherited dictionary is taken from the program itself. Name, family and style are copied
	 * now, so later getters need no loadMetrics.
	 */
	public PDFFont(com.solvalio.font.PDFFont fontProg) {
		super((FontLoader) null, (PdfRef) null);

		this.directObject = fontProg.getFontDict();
		this.fontProgram = fontProg;

		setBaseFontName(fontProg.getName());
		setFamilyName(fontProg.getResolvedName());
		setFlags(fontProg.getStyle());
	}
	
	/**
	 * Like the constructor above, but keeps the supplied dictionary instead of the program's.
	 */
	public PDFFont(com.solvalio.font.PDFFont fontProg, PdfDictionary fontDict) {
		super(null, fontDict);

		this.fontProgram = fontProg;

		setBaseFontName(fontProg.getName());
		setFamilyName(fontProg.getResolvedName());
		setFlags(fontProg.getStyle());
	}

	/**
	 * Gets the base font name, taken from the font program if not yet set.
	 */
	@Override
	public String getBaseFontName() throws PDFException {
		if (baseFontName == null) {
			baseFontName = getFontProgram().getName();
		}

		return baseFontName;
	}

	@Override
	public boolean isDescriptorFlagSet() throws PDFException {
		// For Type0 fonts the descriptor comes from the first descendant font. With no descriptor
		// the answer is false.
		CMapOptions fontDesc = getFontDescriptor();
		if (fontDesc != null) {
			return fontDesc.isFlagSet();
		}

		return false;
	}

	/**
	 * @param suppressed
	 *            the suppressed to set
	 */
	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	/**
	 * @return the suppressed
	 */
	public boolean isSuppressed() {
		return suppressed;
	}

	public void setGlyphSet(FontProgram gs) {
		this.glyphSet = gs;
	}

	public FontProgram getGlyphSet() {
		return glyphSet;
	}

	/**
	 * Returns true if font is one of the standard PDF base fonts
	 * 
	 * @return Whether or not the font is one of the standard PDF fonts
	 */
	public boolean isStandardLatinFont() {
		// A font counts only if it is not Type0, has no FontDescriptor, and has either no encoding
		// or a WinAnsiEncoding or MacRomanEncoding name. Its BaseFont must also be found by
		// StandardFonts.lookup. Any exception gives false.
		try {
			PdfDictionary fontDict = getDictionary();

			PdfObject type = fontDict.getResolved("Subtype");
			if (type != null && type.nameEquals("Type0")) {
				return false;
			}

			PdfDictionary fontDescriptor = (PdfDictionary) fontDict.getResolved("FontDescriptor");
			if (fontDescriptor != null) {
				return false;
			}

			PdfObject encoding = fontDict.getResolved("Encoding");
			if (encoding instanceof PdfDictionary) {
				return false;
			} else if (encoding != null && !"WinAnsiEncoding".equals(encoding.stringValue()) && !"MacRomanEncoding".equals(encoding.stringValue())) {
				return false;
			}

			PdfObject baseFontObj = fontDict.getResolved("BaseFont");
			String baseFont = "";

			if (baseFontObj != null) {
				baseFont = baseFontObj.stringValue();
			}

			if (StandardFonts.lookup(baseFont) != null) {
				return true;
			}
		} catch (Exception e) {
			// Treated as not a standard font
		}

		return false;
	}

	/**
	 * The key under which this font resource is kept (by its dictionary's value).
	 */
	public FontKey getKey() {
		// A new key is made on each call. Keys are equal whenever DictionaryComparer finds the
		// dictionaries equal.
		return new FontKey(this);
	}

	public TransformedFont createRun(float runSize) throws PDFException {
		return new TransformedFont(this, runSize);
	}
	
	public TransformedFont createTransformedRun(float runSize, AffineTransform runTransform) throws PDFException {
		return new TransformedFont(this, runSize, runTransform);
	}

	public com.solvalio.font.PDFFont getFontProgram() throws PDFException {
		if (fontProgram == null) {
			fontProgram = context.loadFont(getDictionary(), -1.0F, null);
		}

		return fontProgram;
	}
	
	public com.solvalio.font.PDFFont createFont(float fontSize) throws PDFException {
		return getFontProgramAtSize(fontSize);
	}

	public com.solvalio.font.PDFFont getFontProgramAtSize(float fontSize) throws PDFException {
		if (fontProgram == null) {
			fontProgram = context.loadFont(getDictionary(), -1.0F, null);
		}

		return fontProgram.withSize(fontSize);
	}

	/**
	 * Overwrites family name, base font name and flags even if they were set earlier. Names the
	 * program lacks come from the font descriptor, and a family name still missing is derived from
	 * the base font name.
	 */
	private void loadMetrics() throws PDFException {
		com.solvalio.font.PDFFont fontProgram = getFontProgram();

		familyName = fontProgram.getResolvedName();
		baseFontName = fontProgram.getName();

		// Fall back to the font descriptor for names the font program lacks
		if (familyName == null || baseFontName == null) {
			CMapOptions fontDesc = getFontDescriptor();
			if (fontDesc != null) {
				if (familyName == null) {
					familyName = fontDesc.getFamilyName();
				}
				if (baseFontName == null) {
					baseFontName = fontDesc.getFontName();
				}
			}
		}

		// Strip a subset tag such as "ABCDEF+" from the base font name
		if (familyName == null && baseFontName != null) {
			if (baseFontName.matches(subsetPattern)) {
				// substring(7) drops the six tag letters and the plus sign, so XYZABC+Serif gives
				// Serif.
				familyName = baseFontName.substring(7);
			} else {
				familyName = baseFontName;
			}
		}

		// Flags are the font program's style bits.
		flags = new Integer(fontProgram.getStyle());
	}

	/**
	 * For Type0 fonts, DescendantFonts must hold a dictionary at index 0. Null means the chosen
	 * dictionary has no FontDescriptor.
	 */
	private CMapOptions getFontDescriptor() throws PDFException {
		PdfDictionary fontDict = getDictionary();
		PdfObject t = fontDict.getResolved("Subtype");
		PdfDictionary fontDesc = null;
		if (t != null && t.nameEquals("Type0")) {
			PdfArray descFonts = (PdfArray) fontDict.getResolved("DescendantFonts");
			PdfDictionary descFont = (PdfDictionary) descFonts.getResolved(0);
			fontDesc = (PdfDictionary) descFont.getResolved("FontDescriptor");
		} else {
			fontDesc = (PdfDictionary) fontDict.getResolved("FontDescriptor");
		}
		
		if (fontDesc != null) {
			return new CMapOptions(fontDesc);
		}
		return null;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getFamilyName() throws PDFException {
		if (familyName == null) {
			loadMetrics();
		}

		return familyName;
	}

	public void setFlags(int flags) {
		this.flags = new Integer(flags);
	}

	public int getFlags() throws PDFException {
		if (flags == null) {
			loadMetrics();
		}

		// loadMetrics either throws or assigns flags, so flags is not null here.
		return flags.intValue();
	}

	public void setBaseFontName(String newBaseFontName) {
		baseFontName = newBaseFontName;
	}

	/**
	 * Retrieves the PostScript name of the font, taken from the font program
	 * or, failing that, from the font descriptor.
	 */
	public String getPostScriptName() throws PDFException {
		if (baseFontName == null) {
			loadMetrics();
		}
		return baseFontName;
	}

	public boolean isSimpleFont() throws PDFException {
		PdfDictionary fontDict = getDictionary();
		PdfObject t = fontDict.getResolved("Subtype");
		// Every subtype other than Type0 counts as simple. A Subtype entry is expected.
		return !t.nameEquals("Type0");
	}

	public FontOutlines getOutlines() {
		if (outlineCache != null) {
			return outlineCache;
		}

		// An unusable result is dropped and null is returned, so the next call builds again. If
		// isUsable throws, the exception is printed and the new outlines stay cached.
		outlineCache = new FontOutlines(this);
		try {
			if (!outlineCache.isUsable()) {
				outlineCache = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return outlineCache;
	}

	/**
	 * Adds already encoded bytes as one run, using the transformed font's size and its descriptor
	 * font's resource name. Nothing is added when there is no name.
	 */
	public static void paintGlyphs(PdfResources res, TextContent text, byte[] glyphs, TransformedFont font, int flags, AffineTransform tr) throws PDFException {
		String fontName = getResourceName(res, font.getDescriptor());
		if (fontName == null) {
			return;
		}
		addTextRun(text, font.getSize2D(), fontName, flags, tr, glyphs, false);
	}

	public void paintText(PdfResources res, TextContent text, String str, float fontSize, int flags, AffineTransform tr, boolean rtl) throws PDFException {
		
		String fontName = getResourceName(res, this);
		if (fontName == null) {
			return;
		}
		
		if (tr == null) {
			tr = new AffineTransform();
		} else {
			tr = new AffineTransform(tr);
		}
		
		// Splitting happens when the text has right-to-left characters or rtl is set; rtl only
		// changes the default direction. Plain left-to-right text goes out as one run.
		if (Bidi.requiresBidi(str.toCharArray(), 0, str.length()) || rtl) {
			
			int directionHint = Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT;
			if (rtl) {
				directionHint = Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT;
			}
			
			Bidi bidi = new Bidi(str, directionHint);
			
			for (int runIdx = 0; runIdx < bidi.getRunCount(); runIdx++) {
			
			
				int start = bidi.getRunStart(runIdx);
				int limit = bidi.getRunLimit(runIdx);
				
				boolean runRTL = false;
				
				// Only runs at level 1 count as right-to-left. Their characters pass through
				// TextUtil.mirrorChars here and are then reversed by encodeText.
				if (bidi.getRunLevel(runIdx) == Bidi.DIRECTION_RIGHT_TO_LEFT) {
					runRTL = true;
				}
				
				String run = str.substring(start, limit);
				
				String text2 = run;
	
				if (runRTL) {
					text2 = TextUtil.mirrorChars(run);
				}
				
				byte[] glyphs = encodeText(text2, runRTL);
				// Each run becomes its own TextRun with the same transform.
				addTextRun(text, fontSize, fontName, flags, tr, glyphs, false);
			}
		} else {
			addTextRun(text, fontSize, fontName, flags, tr, encodeText(str, false), false);
		}
	}

	/**
	 * Only fonts with an indirect reference get a name from res.getFontName. The others yield
	 * null, and the paint methods then add nothing.
	 */
	public static String getResourceName(PdfResources res, PDFFont font) throws PDFException {
		PdfRef ref = font.getObject();

		if (ref != null) {
			return res.getFontName(ref, null);
		}

		return null;
	}
	
	/**
	 * With trnaspose set, the string is reversed first, so abc becomes cba.
	 */
	public byte[] encodeText(String str, boolean trnaspose) throws PDFException {

		String text2 = str;
		if (trnaspose) {
			text2 = "";
			for (int i = str.length() - 1; i >= 0; i--) {
				text2 += str.charAt(i);
			}
		}

		text2 = text2.replace('\u00A0', ' ');
		text2 = text2.replace('\u00AD', '-');

		byte[] bytesOut = null;
		
		// Take the glyph set from the font metrics if not yet known
		com.solvalio.font.PDFFont helvFont = null;
		FontProgram glyphSet = getGlyphSet();
		// Whatever the lookup finds is stored, even null. After a null, the next call repeats the
		// lookup.
		if (glyphSet == null) {
			helvFont = getFontProgram();

			FontMetrics2 fm = helvFont.getMetrics();
			if (fm instanceof GlyphLayout) {
				glyphSet = ((GlyphLayout) fm).getProgram();
			}
			setGlyphSet(glyphSet);
		}
		if (isSimpleFont()) {
			PdfDictionary fontDict = getDictionary();
			Encoding newEncoding = null;
			// The standard Symbol font skips encoding, and getBytes uses the platform default
			// charset.
			if (isStandardLatinFont() && "Symbol".equals(getPostScriptName())) {
				return text2.getBytes();
			} else {
				if (glyphSet != null) {
					newEncoding = glyphSet.getEncoding();
				}
			}

			// When resolveEncoding finds no encoding, the font program maps the text to codes
			// itself.
			Encoding encoding = FontBase.resolveEncoding(getPostScriptName(), fontDict, newEncoding, glyphSet);
			if (encoding == null) {
				bytesOut = getFontProgram().stringToCodes(text2).toBytes(false);
			} else {
				bytesOut = encoding.encode(text2, false);
			}
		} else {
			// Type 0 font
			if (helvFont == null) {
				helvFont = getFontProgram();
			}
			bytesOut = helvFont.stringToCodes(text2).toBytes(false);
		}
		return bytesOut;
	}

	/**
	 * Sets flags on the whole TextContent, then appends one TextRun. It carries a clone of tr,
	 * flipped vertically by scale(1, -1).
	 */
	public static void addTextRun(TextContent text, float actualSize, String fontName, int flags, AffineTransform tr, byte[] glyphs, boolean rtl) throws PDFException {
		text.setFlags(flags);
		List<TextContent.TextRun> runs = new LinkedList<TextContent.TextRun>();
		TextContent.TextRun cmd = text.new TextRun();
		runs.add(cmd);
		cmd.transform = (AffineTransform) tr.clone();
		cmd.transform.scale(1.0, -1.0);
		cmd.fontName = fontName;
		cmd.fontSize = actualSize;
		cmd.glyphs = glyphs;
		text.addRuns(runs);
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PDFFont) {
			try {
				// Dictionaries are compared by DictionaryComparer, as in FontKey. Any exception
				// gives false.
				return DictionaryComparer.isEqual(getDictionary(), ((PDFFont) obj).getDictionary());
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Builds the same string as FontKey.hashCode, so a font and its key hash alike.
		String fontID = "";
		try {
			PdfDictionary dict = getDictionary();
			PdfName baseFont = (PdfName) dict.getResolved("BaseFont");
			if (baseFont != null) {
				fontID = baseFont.getValue();
			}

			PdfName subType = (PdfName) dict.getResolved("Subtype");
			if (subType != null) {
				fontID += subType.getValue();
			}

			PdfObject encoding = dict.getResolved("Encoding");
			if (encoding != null) {
				fontID += describeEncoding(encoding);
			}
		} catch (PDFException ex) {
			ex.printStackTrace();
		}

		return fontID.hashCode();
	}

	private static String describeEncoding(PdfObject encoding) {
		if (encoding instanceof PdfName) {
			return ((PdfName) encoding).getValue();
		}

		if (encoding instanceof PdfDictionary) {
			PdfDictionary encodingDict = (PdfDictionary) encoding;
			try {
				String encodingKey = "";

				// Deal with inherited encodings
				PdfName baseEncoding = (PdfName) encodingDict.getResolved("BaseEncoding");
				if (baseEncoding != null) {
					encodingKey += baseEncoding.getValue();
				}

				PdfArray diffs = (PdfArray) encodingDict.getResolved("Differences");
				if (diffs != null) {
					for (int i = 0; i < diffs.size(); i++) {
						PdfObject diff = diffs.getResolved(i);

						if (diff instanceof PdfName) {
							return encodingKey + ((PdfName) diff).getValue()
									+ diffs.size();
						}
					}
				}

				return encodingKey;
			} catch (PDFException e) {
				return "";
			}
		}

		return "";
	}
}
