package com.solvalio.pdf.render.core;

import com.solvalio.graphics.font.FontDescriptor;
import com.solvalio.graphics.font.FontProgramFactory;
import com.solvalio.graphics.font.SystemFonts;
import com.solvalio.graphics.font.program.FontProgram;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.PlatformInfo;
import com.solvalio.pdf.util.StringUtil;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * CjkFontMapper determines what font to use for rendering CJK text.
 */
public class CjkFontMapper extends FontResource {
	private FontProgram fontLoader;
	
	private static final String japanOrdering = "Japan1";
	private static final String emptyName = "";
	private static final String emptyAlias = "";
	private static final String koreaOrdering = "Korea1";
	
	public static String japaneseSerif = "JapaneseSerif";
	public static String japaneseSansSerif = "JapaneseSansSerif";
	public static String chineseSerif = "ChineseSerif";
	public static String chineseSansSerif = "ChineseSansSerif";
	public static String chineseSimplified = "ChineseSimplified";
	public static String koreanSerif = "KoreanSerif";
	public static String koreanSansSerif = "KoreanSansSerif";

	private static String[] msPMinchoNames = { "ms-pmincho" };
	private static String[] hiraMaruNames = { "HiraMaruProN-W4" };
	private static String[] simsunNames = { "simsun", emptyName, "STFangSong" };
	private static String[] blankNames = { emptyName, emptyName, emptyName };
	private static String[] koreanFontNames = { "batang", "applemyungjo", "applegothic" }; 
	
	private static String[] msMinchoNames = { "MS PMincho", "MS Mincho" };
	private static String[] msPGothicNames = { "MS PGothic" };
	private static String[] emptyNames = { emptyName };
	private static String[] fallbackNames = { emptyName };
	private static String[] batangNames = { "Batang" };
	
	private static String kozMinPath = "/fonts/KozMin-Regular-Acro"; // Japanese
	private static String stSongPath = "/fonts/STSong-Light-Acro"; // simplified Chinese
	private static String mSungPath = "/fonts/MSung-Light-Acro";
	private static String mHeiPath = "/fonts/MHei-Medium-Acro"; 
	private static String hySmyeongJoPath = "/fonts/HYSMyeongJo-Medium-Acro";
	private static String hyGothicPath = "/fonts/HYGoThic-Medium-Acro";
	
	static char[] japanCharset = { };
	static char[] simplifiedCharset = { };
	static char[] chineseCharset = { };
	static char[] koreanCharset = { };
	
	private static Map fontNameMap = new HashMap();
	static {
		fontNameMap.put(japaneseSerif, computeDefaultFamily(japaneseSerif));
		fontNameMap.put(japaneseSansSerif, computeDefaultFamily(japaneseSansSerif));
		fontNameMap.put(chineseSerif, computeDefaultFamily(chineseSerif));
		fontNameMap.put(chineseSansSerif, computeDefaultFamily(chineseSansSerif));
		fontNameMap.put(chineseSimplified, computeDefaultFamily(chineseSimplified));
		fontNameMap.put(koreanSerif, computeDefaultFamily(koreanSerif));
		fontNameMap.put(koreanSansSerif, computeDefaultFamily(koreanSansSerif));
	}

	/**
	 * displayNameMap maps the internal font type names to display names.
	 */
	private static Map displayNameMap = new HashMap();
	static {
		displayNameMap.put(japaneseSerif, "Japanese Serif");
		displayNameMap.put(japaneseSansSerif, "Japanese Sans Serif");
		displayNameMap.put(chineseSerif, "Chinese Serif");
		displayNameMap.put(chineseSansSerif, "Chinese Sans Serif");
		displayNameMap.put(chineseSimplified, "Chinese Simplified");
		displayNameMap.put(koreanSerif, "Korean Serif");
		displayNameMap.put(koreanSansSerif, "Korean Sans Serif");
	}

	/**
	 * Gets more user-friendly display names for the CJK font type names.
	 */
	public static String getDisplayName(String fontName) {
		
		if (!displayNameMap.containsKey(fontName)) {
			throw new IllegalArgumentException();
		}
		return (String) displayNameMap.get(fontName);
	}

	public CjkFontMapper(FontProgram fontLoader, RenderContext prc) {
		super(prc);
		this.fontLoader = fontLoader;
	}
	
	private String resolveFontType(String ordering, FontDescriptor fd) {
		// flag value 2 marks a serif font
		boolean isSerif = (fd.getFlags() & 2) != 0;
		
		String fontType = "";
		if (StringUtil.matches(ordering, japanOrdering)) {
			if (isSerif)
				fontType = japaneseSerif;
			else
				fontType = japaneseSansSerif;
		} else if (StringUtil.matches(ordering, koreaOrdering)) {
			if (isSerif)
				fontType = koreanSerif;
			else
				fontType = koreanSansSerif;
		} else if (StringUtil.matches(ordering, emptyName)) {
			if (isSerif)
				fontType = chineseSerif;
			else
				fontType = chineseSansSerif;
		} else if (StringUtil.matches(ordering, emptyAlias)) {
			fontType = chineseSimplified;
		}
		return fontType;
	}
	
	private Font findFirstFont(List fontNames) {
		for (int listIndex = 0; listIndex < fontNames.size(); listIndex++) {
			String names[] = (String[]) fontNames.get(listIndex);
			for (int j = 0; j < names.length; j++) {
				Font result = SystemFonts.getFont(names[j]);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	private static String findFirstFamilyName(List fontNames) {
		for (int listIndex = 0; listIndex < fontNames.size(); listIndex++) {
			String names[] = (String[]) fontNames.get(listIndex);
			for (int j = 0; j < names.length; j++) {
				Font result = SystemFonts.getFont(names[j]);
				if (result != null)
					return result.getFamily();
			}
		}
		return "";
	}
	
	/**
	 * Fills the candidate font name lists for the given font type.
	 * 
	 * @return the font file path and the charset for the font type
	 */
	private static Object[] fillFontCandidates(String fontType, List fontNames, List familyNames, List embedFiles) {

		String fontPath = null;
		char[] usedCharset = null;
		if (fontType.equals(japaneseSerif)) {
			fontPath = kozMinPath;
			usedCharset = japanCharset;
			fontNames.add(msPMinchoNames);
			fontNames.add(hiraMaruNames);
			familyNames.add(msMinchoNames);
			familyNames.add(msPGothicNames);
		} else if (fontType.equals(japaneseSansSerif)) {
			fontPath = kozMinPath;
			usedCharset = japanCharset;
			fontNames.add(hiraMaruNames);
			fontNames.add(msPMinchoNames);
			familyNames.add(msPGothicNames);
			familyNames.add(msMinchoNames);
		} else if (fontType.equals(chineseSimplified)) {
			fontPath = stSongPath;
			usedCharset = simplifiedCharset;
			fontNames.add(simsunNames);
			fontNames.add(blankNames);;
			familyNames.add(emptyNames);
			familyNames.add(fallbackNames);
		} else if (fontType.equals(chineseSansSerif)) {
			fontPath = mHeiPath;
			usedCharset = chineseCharset;
			fontNames.add(blankNames);
			fontNames.add(simsunNames);
			familyNames.add(fallbackNames);
			familyNames.add(emptyNames);
		} else if (fontType.equals(chineseSerif)) {
			fontPath = mSungPath;
			usedCharset = chineseCharset;
			fontNames.add(blankNames);
			fontNames.add(simsunNames);
			familyNames.add(fallbackNames);
			familyNames.add(emptyNames);
		} else if (fontType.equals(koreanSerif)) {
			fontPath = hySmyeongJoPath;
			usedCharset = koreanCharset;
			fontNames.add(koreanFontNames);
			familyNames.add(batangNames);
		} else if (fontType.equals(koreanSansSerif)) {
			fontPath = hyGothicPath;
			usedCharset = koreanCharset;
			fontNames.add(koreanFontNames);
			familyNames.add(batangNames);
		}
		
		return new Object[] { fontPath, usedCharset };
	}
	
	/**
	 * Gets a FontProgram for CJK fonts and CID fonts.
	 * 
	 * @param font
	 *            The font
	 * @param encoding
	 *            Used to determine the CJK font type
	 * @param fd
	 *            The FontDescriptor
	 * @return fp The FontProgram, or null if there is none for the font type
	 */
	public FontProgram createEmbeddedFont(String font, String encoding, String defaultEncoding,
			FontDescriptor fd, float fontSize) throws PDFException, Exception {
		Object[] obj = fillFontCandidates(resolveFontType(encoding, fd), new Vector(), new Vector(), new Vector());
		String fontPath = (String) obj[0];
		char[] usedCharset = (char[]) obj[1];
		
		if (!StringUtil.isEmpty((Object) fontPath) && usedCharset != null) {
			return loadFontProgram(fontPath, usedCharset, defaultEncoding, fd, fontSize);
		}
		
		return null;
	}
	
	/**
	 * Loads the font program from the given font path.
	 * 
	 * @param path
	 *            The path to the font file
	 * @return fp The FontProgram for the font in the given path
	 * @throws Exception
	 */
	private FontProgram loadFontProgram(String path, char[] usedCharset, String encoding, FontDescriptor fd,
			float fontSize) throws PDFException, Exception {
		return FontProgramFactory.loadFont(path, (fd.getFlags() & 2) == 0, usedCharset, fontLoader);
	}

	/**
	 * Gets a CJK font for use in mapping CJK fonts and CID fonts.
	 * 
	 * @param font
	 *            The font
	 * @param encoding
	 *            Used to determine the CJK font type
	 * @param fd
	 *            The FontDescriptor
	 * @return font The CJKFont, or null if none was found
	 */
	public Font getFont(String font, String encoding, FontDescriptor fd, float fontSize) {
		Font found = null;

		Vector fontNames = new Vector(), familyNames = new Vector();
		ArrayList embedFiles = new ArrayList();

		String fontType = resolveFontType(encoding, fd);
		
		String sessionFont = (String) fontNameMap.get(fontType);
		if (sessionFont != null && sessionFont.length() > 0) {
			Font result = SystemFonts.getFont(sessionFont);
			if (result != null)
				return result;
		}
		
		fillFontCandidates(fontType, fontNames, familyNames, embedFiles);
		
		if (PlatformInfo.preferFontNames() && fontNames != null && fontNames.size() > 0) {
			found = findFirstFont(fontNames);
		} else if (familyNames != null && familyNames.size() > 0) {
			found = findFirstFont(familyNames);
		}
		
		return found;
	}

	/**
	 * Computes the default family name for the given font type.
	 */
	public static String computeDefaultFamily(String fontType) {
		String found = "";

		Vector fontNames = new Vector(), familyNames = new Vector();
		ArrayList embedFiles = new ArrayList();
		fillFontCandidates(fontType, fontNames, familyNames, embedFiles);
		
		if (PlatformInfo.preferFontNames() && fontNames != null && fontNames.size() > 0) {
			found = (String) findFirstFamilyName(fontNames);
		} else if (familyNames != null && familyNames.size() > 0) {
			found = (String) findFirstFamilyName(familyNames);
		}
		
		return found;
	}

	/**
	 * The fontType is the name of a CJK font type, such as
	 * CjkFontMapper.chineseSimplified.
	 * 
	 * @return the font family being used for the given font type.
	 */
	public static String getFontFamily(String fontType) {
		if (fontType == null) {
			throw new IllegalArgumentException("font type can not be null");
		}
		if (!fontNameMap.containsKey(fontType)) {
			throw new IllegalArgumentException("Not the name of a valid CJK font type: " + fontType);
		}
		return (String) fontNameMap.get(fontType);
	}

	/**
	 * Sets the family of font to be used for a particular internal font
	 * type name. If the entered fontFamily name is not found in
	 * java.awt.GraphicsEnvironment#getAvailableFontFamilyNames(), nothing
	 * happens.
	 */
	public static void setFontFamily(String fontType, String fontFamily) {
		if (fontType == null || fontFamily == null) {
			throw new IllegalArgumentException("null params not allowed");
		}
		if (!fontNameMap.containsKey(fontType)) {
			throw new IllegalArgumentException("Not the name of a valid CJK font type: " + fontType);
		}

		String[] availableNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < availableNames.length; i++) {
			String availableName = availableNames[i];
			if (fontFamily.equalsIgnoreCase(availableName)) {
				fontNameMap.put(fontType, fontFamily);
			}
		}
	}

	/**
	 * Reset the font family to be the default one.
	 */
	public static void resetFontFamily(String fontType) {
		if (fontType == null) {
			throw new IllegalArgumentException("null params not allowed");
		}
		if (!fontNameMap.containsKey(fontType)) {
			throw new IllegalArgumentException("Not the name of a valid CJK font type: " + fontType);
		}
		fontNameMap.put(fontType, computeDefaultFamily(fontType));
	}

	/**
	 * @return a map of the font families to be used for the CJK font
	 * types. The keys of the map are the CJK font type names.
	 */
	public static Map getFontFamilies() {
		return Collections.unmodifiableMap(fontNameMap);
	}

	/**
	 * Sets up font family names to be used for the CJK font types.
	 * 
	 * @param fontFamilies
	 *            Map with key's names as per CjkFontMapper.[xx] constants, and
	 *            values of font family names; unknown keys and null values are ignored
	 */
	public static void setFontFamilies(Map fontFamilies) {
		for (Iterator it = fontFamilies.keySet().iterator(); it.hasNext();) {
			String fontType = (String) it.next();
			if (fontNameMap.containsKey(fontType) && fontFamilies.get(fontType) != null) {
				fontNameMap.put(fontType, fontFamilies.get(fontType));
			}
		}
	}

}
