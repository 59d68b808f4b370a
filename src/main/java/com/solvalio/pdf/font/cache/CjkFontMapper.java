package com.solvalio.pdf.font.cache;

import com.solvalio.font.CMapOptions;
import com.solvalio.render.font.CjkFontFactory;
import com.solvalio.font.FontMappings;
import com.solvalio.text.font.program.FontProgram;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.SystemInfo;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * <p>
 * Mapper used to use CJK fonts found in the operating system.
 */
public class CjkFontMapper extends FontBase {

	/**
	 * Font program passed on when loading the internal CJK font programs.
	 */
	private FontProgram loader;

	private static final String EMPTY_REGISTRY = ""; //$NON-NLS-1$

	private static final String EMPTY_ORDERING = ""; //$NON-NLS-1$

	/**
	 * Constant for Japan1.
	 */
	private static final String ORDERING_JAPAN1 = "Japan1"; //$NON-NLS-1$

	/**
	 * Constant for Korea1.
	 */
	private static final String ORDERING_KOREA1 = "Korea1"; //$NON-NLS-1$

	/**
	 * Constant for SansSerif traditional Chinese font type.
	 */
	public static String CHINESE_SANS_SERIF = "ChineseSansSerif"; //$NON-NLS-1$

	/**
	 * Constant for Serif traditional Chinese font type.
	 */
	public static String CHINESE_SERIF = "ChineseSerif"; //$NON-NLS-1$

	/**
	 * Constant for Simplified Chinese font type.
	 */
	public static String CHINESE_SIMPLIFIED = "ChineseSimplified"; //$NON-NLS-1$

	/**
	 * Constant for Japanese SansSerif font.
	 */
	public static String JAPANESE_SANS_SERIF = "JapaneseSansSerif"; //$NON-NLS-1$

	/**
	 * Constant for Japanese Serif font.
	 */
	public static String JAPANESE_SERIF = "JapaneseSerif"; //$NON-NLS-1$

	/**
	 * Constant for Korean SansSerif type.
	 */
	public static String KOREAN_SANS_SERIF = "KoreanSansSerif"; //$NON-NLS-1$

	/**
	 * Constant for Korean Serif type.
	 */
	public static String KOREAN_SERIF = "KoreanSerif"; //$NON-NLS-1$

	/**
	 * The Windows font names to try to use as SansSerif.
	 */
	private static String[] CHINESE_SANS_WINDOWS_FONTS = new String[] { "Microsoft JhengHei" }; //$NON-NLS-1$

	/**
	 * The Windows font names to try to use as Serif.
	 */
	private static String[] CHINESE_SERIF_FONTS = new String[] { "", "", "" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The Windows font names to try to use as simplified Chinese.
	 */
	private static String[] CHINESE_SIMPLIFIED_FONTS = new String[] { "", "", "" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The Windows JAPANESE font names to try to use as SansSerif.
	 */
	private static String[] JAPANESE_SANS_WINDOWS_FONTS = new String[] { "Meiryo", "MS PGothic", "MS Gothic", "Yu Gothic Regular" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * The Windows JAPANESE font names to try to use as Serif.
	 */
	private static String[] JAPANESE_SERIF_FONTS = new String[] { "", "", "", "" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * The Windows KOREAN font names to try to use.
	 */
	private static String[] KOREAN_SANS_WINDOWS_FONTS = new String[] { "Malgun Gothic", "Dotum", "Gulim" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/**
	 * The Windows KOREAN font names to try to use.
	 */
	private static String[] KOREAN_SERIF_WINDOWS_FONTS = new String[] { "Batang", "Gungsuh", "Malgun Gothic" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Mac font names to attempt to use for Chinese.
     */
	private static String[] CHINESE_SANS_MAC_FONTS = new String[] { "ligothicmed", "PingFangTC", "stheititc-light" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Mac font names to attempt to use for Chinese.
     */
	private static String[] CHINESE_SERIF_MAC_FONTS = new String[] { "lisongpro", "", "stsongti-tc" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Mac font names to attempt to use for Chinese.
     */
	private static String[] CHINESE_SIMPLIFIED_MAC_FONTS = new String[] { "stsong", "stfangsong" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Mac font names to attempt to use for Japanese.
     */
	private static String[] JAPANESE_SANS_MAC_FONTS = new String[] { "hirakakupro-w3", "AppleGothic", "hiramarupron-w4", "Osaka" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * Mac font names to attempt to use for Japanese.
     */
	private static String[] JAPANESE_SERIF_MAC_FONTS = new String[] { "hiraminpro-w3", "" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Mac font names to attempt to use for Korean.
	 */
	private static String[] KOREAN_SANS_MAC_FONTS = new String[] { "AppleGothic", "AppleSDGothicNeoR00" }; //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Mac font names to attempt to use for Korean.
	 */
	private static String[] KOREAN_SERIF_MAC_FONTS = new String[] { "AppleMyungjo", "", "JCfg" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
    /**
     * Linux font names to try for Chinese.
     */
	private static String[] CHINESE_SANS_FALLBACK_FONTS = new String[] { "", 
			  															 "", 
 																		 "", 
			  															 "" }; 
							 	
    /**
     * Linux font names to try for Chinese.
     */
	private static String[] CHINESE_SERIF_FALLBACK_FONTS = new String[] { "", 
																		  "", 
																		  "", 
																		  "" }; 

    /**
     * Linux font names to try for simplified Chinese.
     */
	private static String[] CHINESE_SIMPLIFIED_FALLBACK_FONTS = new String[] { "", 
			  																	"", 
			  																	"", 
			  																	"" };

	/**
     * Linux font names to try for Japanese.
     */
	private static String[] JAPANESE_SANS_FALLBACK_FONTS = new String[] { "DroidSansJapanese", 
			   															  "TakaoPGothic",
			   															  "VL-Gothic-Regular",			   															  
			   															  ""}; 
	/**
     * Linux font names to try for Japanese.
     */
	private static String[] JAPANESE_SERIF_FALLBACK_FONTS = new String[] { "DroidSansJapanese", 
																		   "TakaoPGothic",
																		   "VL-Gothic-Regular",																															
																		   "" }; 
	/**
	 * The Linux Korean fonts.
	 */
	private static String[] KOREAN_SANS_FALLBACK_FONTS = new String[] { "NanumGothic","NanumBarunGothic" };

	/**
	 * The Linux Korean fonts.
	 */
	private static String[] KOREAN_SERIF_FALLBACK_FONTS = new String[] { "" };

	/**
	 * The location of the resource for the traditional Chinese sans serif font program.
	 */
	private static String CHINESE_SANS_RESOURCE = "/fonts/MHei-Medium-Acro"; //$NON-NLS-1$

	/**
	 * The location of the resource for the traditional Chinese serif font program.
	 */
	private static String CHINESE_SERIF_RESOURCE = "/fonts/MSung-Light-Acro"; //$NON-NLS-1$

	/**
	 * The location of the resource for the Chinese Simplified font program.
	 */
	private static String CHINESE_SIMPLIFIED_RESOURCE = "/fonts/STSong-Light-Acro"; //$NON-NLS-1$

	/**
	 * The location of the resource for the Japanese fonts.
	 */
	private static String JAPANESE_RESOURCE = "/fonts/KozMin-Regular-Acro"; //$NON-NLS-1$

	/**
	 * The location of the resource for the Korean fonts.
	 */
	private static String KOREAN_SANS_RESOURCE = "/fonts/HYGoThic-Medium-Acro"; //$NON-NLS-1$
	
	/**
	 * The location of the resource for the Korean fonts.
	 */
	private static String KOREAN_SERIF_RESOURCE = "/fonts/HYSMyeongJo-Medium-Acro";  //$NON-NLS-1$

	/**
	 * The characters used by the Japanese font program.
	 */
	static char[] JAPANESE_CHARS = new char[] { };

	/**
	 * The characters used by the Chinese font program.
	 */
	static char[] CHINESE_SIMPLIFIED_CHARS = new char[] { };

	/**
	 * The characters used by the Chinese font program.
	 */
	static char[] CHINESE_CHARS = new char[] { };

	/**
	 * The characters used by the Korean font program.
	 */
	static char[] KOREAN_CHARS = new char[] { };

	/**
	 * Mapping of CJK font types to font family names on the current system.
	 */
	private static Map<String, String> fontFamilies;

	/**
	 * Mapping of each CJK font type to its display name.
	 */
	private static Map<String, String> DISPLAY_NAMES = new HashMap<String, String>();

	/**
	 * The last source type used, for debug info.
	 */
	private String lastSource;

	static {
		DISPLAY_NAMES.put(JAPANESE_SERIF, "Japanese Serif"); //$NON-NLS-1$
		DISPLAY_NAMES.put(JAPANESE_SANS_SERIF, "Japanese Sans Serif"); //$NON-NLS-1$

		DISPLAY_NAMES.put(CHINESE_SERIF, "Chinese Serif"); //$NON-NLS-1$
		DISPLAY_NAMES.put(CHINESE_SANS_SERIF, "Chinese Sans Serif"); //$NON-NLS-1$
		DISPLAY_NAMES.put(CHINESE_SIMPLIFIED, "Chinese Simplified"); //$NON-NLS-1$

		DISPLAY_NAMES.put(KOREAN_SERIF, "Korean Serif"); //$NON-NLS-1$
		DISPLAY_NAMES.put(KOREAN_SANS_SERIF, "Korean Sans Serif"); //$NON-NLS-1$
	}

	/**
	 * Init the cached font family names.
	 */
	private static void initFontFamilies() {
		if (fontFamilies != null)
			return;
		fontFamilies = new HashMap<String, String>();

		fontFamilies.put(JAPANESE_SERIF, defaultFamily(JAPANESE_SERIF));
		fontFamilies.put(JAPANESE_SANS_SERIF, defaultFamily(JAPANESE_SANS_SERIF));

		fontFamilies.put(CHINESE_SERIF, defaultFamily(CHINESE_SERIF));
		fontFamilies.put(CHINESE_SANS_SERIF, defaultFamily(CHINESE_SANS_SERIF));
		fontFamilies.put(CHINESE_SIMPLIFIED, defaultFamily(CHINESE_SIMPLIFIED));

		fontFamilies.put(KOREAN_SERIF, defaultFamily(KOREAN_SERIF));
		fontFamilies.put(KOREAN_SANS_SERIF, defaultFamily(KOREAN_SANS_SERIF));
		
		if (Boolean.valueOf(SystemInfo.getProperty("solvalio.debug.fontInfo"))) { //$NON-NLS-1$
			System.out.println("Default CJK Fonts:"); //$NON-NLS-1$
			System.out.println("  Chinese Simplified:    " + fontFamilies.get(CHINESE_SIMPLIFIED)); //$NON-NLS-1$
			System.out.println("  Chinese (Trad) Sans:   " + fontFamilies.get(CHINESE_SANS_SERIF)); //$NON-NLS-1$
			System.out.println("  Chinese (Trad) Serif:  " + fontFamilies.get(CHINESE_SERIF)); //$NON-NLS-1$

			System.out.println("  Japanese Sans:         " + fontFamilies.get(JAPANESE_SANS_SERIF)); //$NON-NLS-1$
			System.out.println("  Japanese Serif:        " + fontFamilies.get(JAPANESE_SERIF)); //$NON-NLS-1$

			System.out.println("  Korean Sans:           " + fontFamilies.get(KOREAN_SANS_SERIF)); //$NON-NLS-1$
			System.out.println("  Korean Serif:          " + fontFamilies.get(KOREAN_SERIF)); //$NON-NLS-1$
		}
	}

	/**
	 * Create a font mapper - this will scan the system to find CJK fonts.
	 * 
	 * @param loader
	 *            the font program passed on when loading internal CJK font programs.
	 * @param fontLoader
	 *            the owning font loader.
	 */
	public CjkFontMapper(FontProgram loader, FontLoader fontLoader) {
		super(fontLoader);
		this.loader = loader;
	}

	/**
	 * Return a description of the source of the last font. Used for debugging.
	 * 
	 * @return the description of the last source
	 */
	public String getSourceDescription() {
		return lastSource;
	}
	
	/**
	 * Return the display name for a CJK font type.
	 */
	public static String getDisplayName(String fontKey) {
		if (!DISPLAY_NAMES.containsKey(fontKey)) {
			throw new IllegalArgumentException();
		}
		return DISPLAY_NAMES.get(fontKey);
	}

	/**
	 * Determine the CJK font type used to represent a font, given its ordering
	 * and descriptor. The result is also recorded as the last source.
	 * 
	 * @param ordering
	 *            the ordering of the font's character collection.
	 * @param options
	 *            the descriptor supplying the panose bytes and flags.
	 */

	private String selectCjkFamily(String ordering, CMapOptions options) {
		byte[] panose = options.getPanose();
		boolean isSerif = (options.getFlags() & 2) != 0;

		String family = ""; //$NON-NLS-1$
		// try to get a match for fonts with ordering of Japan
		if (CharUtils.isEqual(ordering, ORDERING_JAPAN1)) {
			if (panose != null) {
				if (panose[3] == 2)
					family = JAPANESE_SERIF;
				else if (panose[3] == 11)
					family = JAPANESE_SANS_SERIF;
			}
			if (family.length() == 0)
				if (isSerif)
					family = JAPANESE_SERIF;
				else
					family = JAPANESE_SANS_SERIF;
		} else if (CharUtils.isEqual(ordering, ORDERING_KOREA1)) {
			if (panose != null) {
				if (panose[3] == 2)
					family = KOREAN_SERIF;
				else if (panose[3] == 11)
					family = KOREAN_SANS_SERIF;
			}
			if (family.length() == 0)
				if (isSerif)
					family = KOREAN_SERIF;
				else
					family = KOREAN_SANS_SERIF;
		} else if (CharUtils.isEqual(ordering, EMPTY_ORDERING)) {
			if (panose != null) {
				if (panose[3] == 2)
					family = CHINESE_SERIF;
				else if (panose[3] == 11)
					family = CHINESE_SANS_SERIF;
			}
			if (family.length() == 0)
				if (isSerif)
					family = CHINESE_SERIF;
				else
					family = CHINESE_SANS_SERIF;
		} else if (CharUtils.isEqual(ordering, EMPTY_REGISTRY)) {
			family = CHINESE_SIMPLIFIED;
		}
		lastSource = family;
		return family;
	}

	/**
	 * Return the first font named in the lists that is installed on the
	 * system, or <code>null</code> if there is none.
	 * 
	 * @param fontNames
	 * @return
	 */
	private Font firstAvailableFont(List<String[]> fontNames) {
		for (int i = 0; i < fontNames.size(); i++){
			String[] possibleNames = fontNames.get(i);
			for (int j = 0; j < possibleNames.length; j++) {
				Font f = FontMappings.getFont(possibleNames[j]);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Return the family of the first font named in the lists that is installed
	 * on the system, or an empty string if there is none.
	 * 
	 * @param fontNames
	 * @return
	 */
	private static String firstAvailableFamily(List<String[]> fontNames) {
		for (int i = 0; i < fontNames.size(); i++){
			String[] possibleNames = fontNames.get(i);
			for (int j = 0; j < possibleNames.length; j++) {
				Font f = FontMappings.getFont(possibleNames[j]);
				if (f != null) {
					return f.getFamily();
				}
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Given a general CJK font type, add the font names to try on each operating
	 * system to the lists, and return the internal resource path and characters
	 * for that type.
	 * 
	 * @param cjkFontType
	 *            one of the <code>CHINESE_...</code>,
	 *            <code>JAPANESE_...</code>, or
	 *            <code>KOREAN_...</code> constants defined by this class.
	 */ 
	private static Object[] collectCandidates(String cjkFontType, List<String[]> preferredMac, List<String[]> preferredWindows,
			List<String[]> preferredUnix, List<String[]> preferredWeb) {

		String loaderPath = null;
		char[] cjkChars = (char[]) null;

		if (cjkFontType.equals(JAPANESE_SERIF)) {
			loaderPath = JAPANESE_RESOURCE;
			cjkChars = JAPANESE_CHARS;
			preferredMac.add(JAPANESE_SERIF_MAC_FONTS);
			preferredWindows.add(JAPANESE_SERIF_FONTS);
			preferredUnix.add(JAPANESE_SERIF_FALLBACK_FONTS);
		}

		else if (cjkFontType.equals(JAPANESE_SANS_SERIF)) {
			loaderPath = JAPANESE_RESOURCE;
			cjkChars = JAPANESE_CHARS;
			preferredMac.add(JAPANESE_SANS_MAC_FONTS);
			preferredWindows.add(JAPANESE_SANS_WINDOWS_FONTS);
			preferredUnix.add(JAPANESE_SANS_FALLBACK_FONTS);
		}

		else if (cjkFontType.equals(CHINESE_SIMPLIFIED)) {
			loaderPath = CHINESE_SIMPLIFIED_RESOURCE;
			cjkChars = CHINESE_SIMPLIFIED_CHARS;
			preferredMac.add(CHINESE_SIMPLIFIED_MAC_FONTS);
			preferredWindows.add(CHINESE_SIMPLIFIED_FONTS);
			preferredUnix.add(CHINESE_SIMPLIFIED_FALLBACK_FONTS);
		}

		else if (cjkFontType.equals(CHINESE_SANS_SERIF)) {
			loaderPath = CHINESE_SANS_RESOURCE;
			cjkChars = CHINESE_CHARS;
			preferredMac.add(CHINESE_SANS_MAC_FONTS);
			preferredWindows.add(CHINESE_SANS_WINDOWS_FONTS);
			preferredUnix.add(CHINESE_SANS_FALLBACK_FONTS);
		}

		else if (cjkFontType.equals(CHINESE_SERIF)) {
			loaderPath = CHINESE_SERIF_RESOURCE;
			cjkChars = CHINESE_CHARS;
			preferredMac.add(CHINESE_SERIF_MAC_FONTS);			
			preferredWindows.add(CHINESE_SERIF_FONTS);
			preferredUnix.add(CHINESE_SERIF_FALLBACK_FONTS);
		}

		else if (cjkFontType.equals(KOREAN_SERIF)) {
			loaderPath = KOREAN_SERIF_RESOURCE;
			cjkChars = KOREAN_CHARS;
			preferredMac.add(KOREAN_SERIF_MAC_FONTS);
			preferredWindows.add(KOREAN_SERIF_WINDOWS_FONTS);
			preferredUnix.add(KOREAN_SERIF_FALLBACK_FONTS);
		}

		else if (cjkFontType.equals(KOREAN_SANS_SERIF)) {
			loaderPath = KOREAN_SANS_RESOURCE;
			cjkChars = KOREAN_CHARS;
			preferredMac.add(KOREAN_SANS_MAC_FONTS);
			preferredWindows.add(KOREAN_SANS_WINDOWS_FONTS);
			preferredUnix.add(KOREAN_SANS_FALLBACK_FONTS);
		}

		return new Object[] { loaderPath, cjkChars };
	}

	/**
	 * Load the internal CJK font program and return it.
	 * 
	 * @param registry
	 *            the registry of the font's character collection.
	 * @param ordering
	 *            the ordering of the font's character collection.
	 * @param fontName
	 *            the name of the font.
	 * @param options
	 *            the descriptor associated with this font.
	 * @param fontSize
	 *            the size of the font.
	 */
	public FontProgram loadFontProgram(String registry, String ordering, String fontName, CMapOptions options,
			float fontSize) throws PDFException, Exception {
		String family = selectCjkFamily(ordering, options);
		Object[] objs = collectCandidates(family, new Vector<String[]>(), new Vector<String[]>(), new Vector<String[]>(),
				new Vector<String[]>());
		String loaderPath = (String) objs[0];
		char[] cjkChars = (char[]) objs[1];

		if (CharUtils.isEmpty(loaderPath) || cjkChars == null)
			return null;

		return buildFontProgram(loaderPath, cjkChars, fontName, options, fontSize);
	}

	/**
	 * Load a font program from the internal CJK mapping and return it.
	 * 
	 * @param loaderPath
	 *            the path to the internal resource
	 * @param cjkChars
	 *            the list of CJK characters used
	 * @param fontName
	 *            the font name
	 * @param options
	 *            the descriptor of the font
	 * @param fontSize
	 *            the size of font to load
	 * @return
	 * @throws PDFException
	 * @throws Exception
	 */
	private FontProgram buildFontProgram(String loaderPath, char[] cjkChars, String fontName, CMapOptions options,
			float fontSize) throws PDFException, Exception {
		return CjkFontFactory.createFont(loaderPath, (options.getFlags() & 2) == 0, cjkChars, loader);
	}

	/**
	 * Find the best matching system Font that can support CJK characters in the
	 * specified encoding. This tries the font name first, then the CJK font
	 * types installed on the system, and finally a Java logical font.
	 * 
	 * @return the matching font.
	 */
	public Font findFont(String registry, String ordering, CMapOptions options, String fontName, float size) {
		Font f = null;

		// First try using the PS name to create the font
		f = FontMappings.getFont(fontName);
		if (f != null) {
			lastSource = "1-FontMappings, by name"; //$NON-NLS-1$
			return f;
		}

		// create a Java font using the PS name to get 'close enough' match
		f = new Font(fontName, Font.PLAIN, (int) size);
		if (f != null && !f.getFontName().startsWith("Dialog")) //$NON-NLS-1$
		{
			lastSource = "2-Java font, by name"; //$NON-NLS-1$
			return f;
		}

		// If that didn't work, scan the system fonts for a generic CJK
		// font.
		String cjkFontType = selectCjkFamily(ordering, options);

		// first try for cached system default CJK fonts
		initFontFamilies();
		String systemFontName = fontFamilies.get(cjkFontType);
		if (systemFontName != null && systemFontName.length() > 0) {
			// if valid font found, use it.
			Font systemFont = FontMappings.getFont(systemFontName);
			if (systemFont != null) {
				lastSource = "3-CJK system default"; //$NON-NLS-1$
				return systemFont;
			}
		}

		// if all else fails, look for specific O/S fonts of the correct class.
		Vector<String[]> preferredMac = new Vector<String[]>(), preferredWindows = new Vector<String[]>(), preferredUnix = new Vector<String[]>();
		collectCandidates(cjkFontType, preferredMac, preferredWindows, preferredUnix, new ArrayList<String[]>());

		if (SystemInfo.isLinux() && preferredUnix != null && preferredUnix.size() > 0) {
			f = firstAvailableFont(preferredUnix);
		} else if (SystemInfo.isMac() && preferredMac != null && preferredMac.size() > 0) {
			f = firstAvailableFont(preferredMac);
		} else if (preferredWindows != null && preferredWindows.size() > 0) {
			f = firstAvailableFont(preferredWindows);
		}

		lastSource = "4-Known O/S CJK font"; //$NON-NLS-1$

		if (f == null) {
			String name = "SansSerif"; //$NON-NLS-1$

			if ((options.getFlags() & 1) != 0) {
				name = "Monospaced"; //$NON-NLS-1$
			} else if ((options.getFlags() & 2) != 0) {
				name = "Serif"; //$NON-NLS-1$
			}
			f = new Font(name, Font.PLAIN, 1);

			lastSource = "5-Java " + name; //$NON-NLS-1$
		}
		return f;
	}

	/**
	 * Return the default system font to use for a specific CJK font type.
	 * 
	 * @param cjkFontType
	 *            one of the <code>CHINESE_...</code>,
	 *            <code>JAPANESE_...</code>, or
	 *            <code>KOREAN_...</code> constants defined by this class.
	 */
	public static String defaultFamily(String cjkFontType) {
		Vector<String[]> preferredMac = new Vector<String[]>(), preferredWindows = new Vector<String[]>(), preferredUnix = new Vector<String[]>();

		collectCandidates(cjkFontType, preferredMac, preferredWindows, preferredUnix, new ArrayList<String[]>());
		
		if (SystemInfo.isMac() && preferredMac != null && preferredMac.size() > 0)
			return firstAvailableFamily(preferredMac);
		if (SystemInfo.isLinux() && preferredUnix != null && preferredUnix.size() > 0)
			return firstAvailableFamily(preferredUnix);
		if (preferredWindows != null && preferredWindows.size() > 0)
			return firstAvailableFamily(preferredWindows);

		return ""; //$NON-NLS-1$
	}

	/**
	 * Get the family name currently associated with a specific font type.
	 * 
	 * @param fontType
	 *            the type of font, one of the constants defined by this class.
	 * @return the current font family for this font type.
	 */
	public static String getCjkFamily(String fontType) {
		if (fontType == null)
			throw new IllegalArgumentException("font type can not be null"); //$NON-NLS-1$
		initFontFamilies();
		if (!fontFamilies.containsKey(fontType))
			throw new IllegalArgumentException("Not the name of a valid CJK font type: " + fontType); //$NON-NLS-1$
		return fontFamilies.get(fontType);
	}

	/**
	 * set the family used for a CJK font family, if that family is installed.
	 * 
	 * @param fontType
	 *            the CJK font type, one of the constants defined by this class.
	 * @param family
	 *            the new font family for the specified font type.
	 */
	public static void setCjkFamily(String fontType, String family) {
		if (fontType == null || family == null)
			throw new IllegalArgumentException("null params not allowed"); //$NON-NLS-1$
		initFontFamilies();
		if (!fontFamilies.containsKey(fontType))
			throw new IllegalArgumentException("Not the name of a valid CJK font type: " + fontType); //$NON-NLS-1$
		
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < families.length; i++) {
			if (family.equalsIgnoreCase(families[i])) {
				fontFamilies.put(fontType, family);
			}
		}
	}

	/**
	 * Reset the font family for a specific font type.
	 * 
	 * @param fontType
	 *            the type of the font to reset.
	 */
	public static void resetCjkFamily(String fontType) {
		if (fontType == null)
			throw new IllegalArgumentException("null params not allowed"); //$NON-NLS-1$
		initFontFamilies();
		if (!fontFamilies.containsKey(fontType))
			throw new IllegalArgumentException("Not the name of a valid CJK font type: " + fontType); //$NON-NLS-1$
		fontFamilies.put(fontType, defaultFamily(fontType));
	}

	/**
	 * Get a full list of font type names to font families currently associated
	 * with them.
	 */
	public static Map<String, String> getFontFamilies() {
		initFontFamilies();
		return Collections.unmodifiableMap(fontFamilies);
	}

	/**
	 * Set the mapping of CJK font types to Font family names
	 * 
	 * @param map
	 *            the new map of font types.
	 */
	public static void setFontFamilies(Map<String, String> map) {
		initFontFamilies();
		for (String key : map.keySet()) {
			if (fontFamilies.containsKey(key) && map.get(key) != null) {
				fontFamilies.put(key, map.get(key));
			}
		}
	}

}
