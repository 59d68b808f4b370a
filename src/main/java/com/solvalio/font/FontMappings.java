package com.solvalio.font;

import com.solvalio.render.font.metrics.CourierBoldMetrics;
import com.solvalio.render.font.metrics.CourierBoldObliqueMetrics;
import com.solvalio.render.font.metrics.CourierMetrics;
import com.solvalio.render.font.metrics.CourierObliqueMetrics;
import com.solvalio.render.font.metrics.HelveticaBoldMetrics;
import com.solvalio.render.font.metrics.HelveticaBoldObliqueMetrics;
import com.solvalio.render.font.metrics.HelveticaMetrics;
import com.solvalio.render.font.metrics.HelveticaObliqueMetrics;
import com.solvalio.render.font.metrics.SymbolMetrics;
import com.solvalio.render.font.metrics.TimesBoldItalicMetrics;
import com.solvalio.render.font.metrics.TimesBoldMetrics;
import com.solvalio.render.font.metrics.TimesItalicMetrics;
import com.solvalio.render.font.metrics.TimesRomanMetrics;
import com.solvalio.render.font.metrics.ZapfDingbatsMetrics;
import com.solvalio.pdf.FontSettings;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.util.Diagnostics;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps PDF font names to the standard PDF fonts and to the Java fonts installed on the system.
 */
public class FontMappings {
	/**
	 * standard font entries, keyed by lower case standard font name.
	 */
	public static HashMap<String, StandardFontEntry>						standardFonts;

	/**
	 * alias names (lower case, without spaces) mapped to standard font names.
	 */
	private static HashMap<String, String>									aliasNames;

	/**
	 * system fonts, keyed by lower case font name.
	 */
	public static Map<String, Font>											fontsByFullName;

	/**
	 * system fonts, keyed by lower case PostScript name with spaces replaced by dashes.
	 */
	public static Map<String, Font>											fontsByPsName;

	/**
	 * system fonts, keyed by lower case font name without spaces.
	 */
	public static Map<String, Font>											fontsByCompactName;

	/**
	 * system font family names, keyed by lower case family name with and without spaces.
	 */
	public static Map<String, String>										familyNames;

	/**
	 * Style variants of the standard entries and the getJavaFont results are all made from these
	 * three base fonts with deriveFont.
	 */
	private static Font														sansSerifFont	= new Font("SansSerif", 0, 10);
	private static Font														serifFont		= new Font("Serif", 0, 10);
	private static Font														dialogFont		= new Font("Dialog", 0, 10);

	private static final String												STYLE_BOLD		= "bold";

	private static final String												STYLE_ITALIC	= "italic";

	private static final String												STYLE_BOLD_ITALIC	= "bolditalic";
	
	// font descriptor flag bits checked in getJavaFont (italic and serif)
	private static final int FLAG_DEFAULT_WEIGHT = 1 << 6;
	/**
	 * Bit 6 adds italic and bit 1 selects the serif base font in getJavaFont. These have the same
	 * values as FLAG_ITALIC and FLAG_SERIF in FontDescriptor.
	 */
	private static final int FLAG_DEFAULT_STYLE = 1 << 1;

	/**
	 * Ensure that the default font mappings are available for the standard fonts.
	 */
	public static synchronized void ensureBaseFonts() {
		// Both ensure methods lock the class, so concurrent first callers still build each table
		// only once.
		if (standardFonts == null) {
			buildBaseFonts();
		}
	}

	/**
	 * Ensure that font mappings are available.
	 */
	public static synchronized void ensureAliases() {
		// aliasNames marks that the full build has run. It is assigned near the start of
		// buildFontMappings, so a build that fails later is logged and not retried.
		if (aliasNames == null) {
			buildFontMappings();
		}
	}

	/**
	 * These return the live maps, not copies. They are null until ensureAliases has run.
	 */
	static Map<String, Font> getFontsByFullName() {
		return fontsByFullName;
	}

	static Map<String, Font> getFontsByPsName() {
		return fontsByPsName;
	}

	static Map<String, Font> getFontsByCompactName() {
		return fontsByCompactName;
	}

	private static void buildBaseFonts() {

		// Keys are lower case, so every lookup must lower-case the name first, as getBaseFont and
		// createFont do.
		standardFonts = new HashMap<String, StandardFontEntry>();

		standardFonts.put("courier", new StandardFontEntry("courier", "Courier", "/fonts/qc.pfb", dialogFont, CourierMetrics
				.getMetrics()));
		standardFonts.put("courier-bold", new StandardFontEntry("courier-bold", "Courier", "/fonts/qcb.pfb",
				dialogFont.deriveFont(Font.BOLD), CourierBoldMetrics.getMetrics()));
		standardFonts.put("courier-oblique", new StandardFontEntry("courier-oblique", "Courier", "/fonts/qci.pfb",
				dialogFont.deriveFont(Font.ITALIC), CourierObliqueMetrics.getMetrics()));
		standardFonts.put("courier-boldoblique", new StandardFontEntry("courier-boldoblique", "Courier", "/fonts/qcbi.pfb",
				dialogFont.deriveFont(Font.BOLD | Font.ITALIC), CourierBoldObliqueMetrics.getMetrics()));
		standardFonts.put("helvetica",
				new StandardFontEntry("helvetica", "Helvetica", "/fonts/qh.pfb", sansSerifFont, HelveticaMetrics.getMetrics()));
		standardFonts.put("helvetica-bold", new StandardFontEntry("helvetica-bold", "Helvetica", "/fonts/qhb.pfb", sansSerifFont
				.deriveFont(Font.BOLD), HelveticaBoldMetrics.getMetrics()));
		standardFonts.put("helvetica-oblique", new StandardFontEntry("helvetica-oblique", "Helvetica", "/fonts/qhi.pfb",
				sansSerifFont.deriveFont(Font.ITALIC), HelveticaObliqueMetrics.getMetrics()));
		standardFonts.put("helvetica-boldoblique", new StandardFontEntry("helvetica-boldoblique", "Helvetica", "/fonts/qhbi.pfb",
				sansSerifFont.deriveFont(Font.BOLD | Font.ITALIC), HelveticaBoldObliqueMetrics.getMetrics()));
		standardFonts.put("times-roman",
				new StandardFontEntry("times-roman", "Times", "/fonts/qt.pfb", serifFont, TimesRomanMetrics.getMetrics()));
		standardFonts.put("times-bold",
				new StandardFontEntry("times-bold", "Times", "/fonts/qtb.pfb", serifFont.deriveFont(Font.BOLD), TimesBoldMetrics.getMetrics()));
		standardFonts.put("times-italic", new StandardFontEntry("times-italic", "Times", "/fonts/qti.pfb", serifFont
				.deriveFont(Font.ITALIC), TimesItalicMetrics.getMetrics()));
		standardFonts.put("times-bolditalic", new StandardFontEntry("times-bolditalic", "Times", "/fonts/qtbi.pfb", serifFont
				.deriveFont(Font.BOLD | Font.ITALIC), TimesBoldItalicMetrics.getMetrics()));
		standardFonts.put("symbol", new StandardFontEntry("symbol", "Symbol", "/fonts/qsy.pfb", sansSerifFont, SymbolMetrics
				.getMetrics()));
		standardFonts.put("zapfdingbats", new StandardFontEntry("zapfdingbats", "Zapf Dingbats", "/fonts/qzd.pfb",
				sansSerifFont, ZapfDingbatsMetrics.getMetrics()));

		// aliases
		standardFonts.put("helvetica,bold", standardFonts.get("helvetica-bold"));
		// Alias keys hold the same entry object as the canonical name. A font set later on
		// "helvetica-oblique" is therefore also seen through "helvetica-italic" and
		// "helvetica,italic". Comma forms exist only for Helvetica and Courier.
		standardFonts.put("helvetica-italic", standardFonts.get("helvetica-oblique"));
		standardFonts.put("helvetica,italic", standardFonts.get("helvetica-oblique"));
		standardFonts.put("helvetica-bolditalic", standardFonts.get("helvetica-boldoblique"));
		standardFonts.put("helvetica,bolditalic", standardFonts.get("helvetica-boldoblique"));

		standardFonts.put("courier,bold", standardFonts.get("courier-bold"));
		standardFonts.put("courier,italic", standardFonts.get("courier-oblique"));
		standardFonts.put("courier,bolditalic", standardFonts.get("courier-boldoblique"));
	}

	private static void buildFontMappings() {
		long lStartTime = System.currentTimeMillis();

		// The alias targets and the attach loop below need standardFonts. This call nests inside
		// the class lock taken by ensureAliases, which Java monitors allow.
		ensureBaseFonts();

		// Alias names have all spaces removed for easy matching
		aliasNames = new HashMap<String, String>();
		// Keys are lower case with spaces removed, matching getBaseFontByAlias. Every value must
		// be a key of standardFonts, or the attach loop throws for that font and logs it.
		aliasNames.put("timesroman", "times-roman");
		aliasNames.put("timesnewroman", "times-roman");
		aliasNames.put("timesnewromanps", "times-roman");
		aliasNames.put("timesnewromanpsmt", "times-roman");
		aliasNames.put("timesroman-bold", "times-bold");
		aliasNames.put("timesnewroman-bold", "times-bold");
		aliasNames.put("timesnewroman,bold", "times-bold");
		aliasNames.put("timesnewromanps-bold", "times-bold");
		aliasNames.put("timesnewromanps-boldmt", "times-bold");
		aliasNames.put("timesroman-italic", "times-italic");
		aliasNames.put("timesnewroman-italic", "times-italic");
		aliasNames.put("timesnewroman,italic", "times-italic");
		aliasNames.put("timesnewromanps-italic", "times-italic");
		aliasNames.put("timesnewromanps-italicmt", "times-italic");
		aliasNames.put("timesroman-bolditalic", "times-bolditalic");
		aliasNames.put("timesnewroman-bolditalic", "times-bolditalic");
		aliasNames.put("timesnewroman,bolditalic", "times-bolditalic");
		aliasNames.put("timesnewromanps-bolditalic", "times-bolditalic");
		aliasNames.put("timesnewromanps-bolditalicmt", "times-bolditalic");

		aliasNames.put("arial", "helvetica");
		aliasNames.put("arialmt", "helvetica");
		aliasNames.put("arial-bold", "helvetica-bold");
		aliasNames.put("arial,bold", "helvetica-bold");
		aliasNames.put("arial-boldmt", "helvetica-bold");
		aliasNames.put("arial-italic", "helvetica-oblique");
		aliasNames.put("arial,italic", "helvetica-oblique");
		aliasNames.put("arial-italicmt", "helvetica-oblique");
		aliasNames.put("arial-bolditalic", "helvetica-boldoblique");
		aliasNames.put("arial,bolditalic", "helvetica-boldoblique");
		aliasNames.put("arial-bolditalicmt", "helvetica-boldoblique");

		aliasNames.put("couriernew", "courier");
		aliasNames.put("couriernewpsmt", "courier");
		aliasNames.put("couriernew-bold", "courier-bold");
		aliasNames.put("couriernew,bold", "courier-bold");
		aliasNames.put("couriernewps-boldmt", "courier-bold");
		aliasNames.put("couriernew-italic", "courier-oblique");
		aliasNames.put("couriernew,italic", "courier-oblique");
		aliasNames.put("couriernewps-italicmt", "courier-oblique");
		aliasNames.put("couriernew-bolditalic", "courier-boldoblique");
		aliasNames.put("couriernew,bolditalic", "courier-boldoblique");
		aliasNames.put("couriernewps-bolditalicmt", "courier-boldoblique");

		// Symbol and Zapf Dingbats aliases
		aliasNames.put("symbolmt", "symbol");
		aliasNames.put("zapfdingbatsitc", "zapfdingbats");

		// fonts - lookup by JVM names, but in lower case
		fontsByFullName = new TreeMap<String, Font>();
		// A later font with the same key replaces an earlier one.
		fontsByPsName = new TreeMap<String, Font>();
		fontsByCompactName = new TreeMap<String, Font>();

		familyNames = new HashMap<String, String>();

		try {

			Font fonts[] =  GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
			
			// Setting the system property solvalio.debug.fontInfo to true prints the family, name and
			// font name of every installed font.
			if (Boolean.valueOf(System.getProperty("solvalio.debug.fontInfo"))){
				System.out.println("GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()");
				for (Font font : fonts){
					System.out.println (new StringBuilder("Family: ").append(font.getFamily()).append (" :: Name: ").append (font.getName()).append(" :: FontName: ").append(font.getFontName()).toString());
				}
			}
			
			// Only the language is compared, so any English country variant counts as English.
			boolean  bCourCourier = Locale.getDefault().getLanguage().equals (Locale.ENGLISH.getLanguage());
			
 			for (int i = 0; i < fonts.length; i++) {

				try {
					// Example: a face named "Foo Bar Bold" is stored as "foo bar bold" and
					// "foobarbold". A PostScript name "Foo Bar" would be stored as "foo-bar".
					String strFName = fonts[i].getFontName();
					
					fontsByFullName.put(strFName.toLowerCase(), fonts[i]);
					
					String strName = strFName.toLowerCase().replaceAll(" ", "");
					fontsByCompactName.put(strName, fonts[i]);
					
					String strPsName = fonts[i].getPSName().toLowerCase().replace(' ', '-');
					fontsByPsName.put(strPsName, fonts[i]);
					
					String fontFamily = fonts[i].getFamily();
					String lowerFamilyName = fonts[i].getFamily().toLowerCase();
					// Both lower-case forms map back to the exact family spelling, which getFont
					// passes to new Font. For example, "foo bar" and "foobar" both give "Foo Bar".
					familyNames.put(lowerFamilyName, fontFamily);
					familyNames.put(lowerFamilyName.replaceAll(" ", ""), fontFamily);
					
					// in a non-English locale, also register the English font names
					if (!bCourCourier){
						// English names never replace a key already set from the localized name.
						String engStrName = fonts[i].getFontName(Locale.ENGLISH).toLowerCase();

						//add the English name if it does not exist yet.
						if (!fontsByFullName.containsKey(engStrName)){
							fontsByFullName.put(engStrName, fonts[i]);
						}

						engStrName = fonts[i].getFontName(Locale.ENGLISH).toLowerCase().replaceAll(" ", "");
						if (!fontsByCompactName.containsKey(engStrName)){
							fontsByCompactName.put(engStrName, fonts[i]);
						}
					}	
					
				} catch (Throwable x) {
					// Catching per font keeps one failing face from stopping the rest of the
					// tables.
					Diagnostics.warn("Unable to load font " + fonts[i] + " " + x.getMessage());
				}
			}
			
			// attach installed system fonts to the matching standard font entries
			for (int i = 0; i < fonts.length; i++) {
				// The first match wins: exact standard name, then alias by font name, then alias
				// by PostScript name. When several faces match one entry, the last one in the
				// array is kept.
				try {
					// Check font name
					if (standardFonts.containsKey(fonts[i].getFontName().toLowerCase()))
						standardFonts.get(fonts[i].getFontName().toLowerCase()).setFont(fonts[i]);
					// Check alias name
					else if (aliasNames.containsKey(fonts[i].getFontName().toLowerCase())) {
						standardFonts.get(aliasNames.get(fonts[i].getFontName().toLowerCase())).setFont(fonts[i]);
					} else if (aliasNames.containsKey(fonts[i].getPSName().toLowerCase())) {
						standardFonts.get(aliasNames.get(fonts[i].getPSName().toLowerCase())).setFont(fonts[i]);
					}

				} catch (Throwable x) {
					Diagnostics.warn("Unable to load font " + fonts[i] + " " + x.getMessage());
				}
			}

			// derive missing bold and italic variants from the regular font
			deriveVariant(standardFonts, "courier-bold", "courier", Font.BOLD);
			// This runs after the attach loop, so it fills only entries that are still without a
			// font. Each one is derived from whatever font the regular entry received.
			deriveVariant(standardFonts, "helvetica-bold", "helvetica", Font.BOLD);
			deriveVariant(standardFonts, "times-bold", "times-roman", Font.BOLD);
			deriveVariant(standardFonts, "courier-oblique", "courier", Font.ITALIC);
			deriveVariant(standardFonts, "helvetica-oblique", "helvetica", Font.ITALIC);
			deriveVariant(standardFonts, "times-italic", "times-roman", Font.ITALIC);
			deriveVariant(standardFonts, "courier-boldoblique", "courier", Font.BOLD | Font.ITALIC);
			deriveVariant(standardFonts, "helvetica-boldoblique", "helvetica", Font.BOLD | Font.ITALIC);
			deriveVariant(standardFonts, "times-bolditalic", "times-roman", Font.BOLD | Font.ITALIC);
			
			// register the japanese MS fonts under their japanese names
			addFontByName ("ＭＳ ゴシック", new Font("MS Gothic", Font.PLAIN, 1));
			addFontByName ("ＭＳ Ｐゴシック", new Font("MS PGothic", Font.PLAIN, 1));
			addFontByName ("ＭＳ明朝", new Font("MS Mincho", Font.PLAIN, 1));
			addFontByName ("ＭＳＰ明朝", new Font("MS PMincho", Font.PLAIN, 1));
			
		} catch (Throwable t) {
			// A failure here leaves the tables partly filled, and they stay in use.
			Diagnostics.report(t);
		}

		if (Diagnostics.isDebugEnabled()) {
			Diagnostics.debug("[B] FontMappings.buildMappings() " + (System.currentTimeMillis() - lStartTime) + " ms");
		}
	}
	
	/**
	 * Register a font under the given name, unless it resolved to the Dialog fallback.
	 */
	private static void addFontByName (String fntDisplay, Font font){
		// new Font falls back to the Dialog family when the name is not installed. Registering
		// that fallback would make an absent font look present.
		if (!font.getFamily().equalsIgnoreCase(Font.DIALOG)) {
			String lowerName = fntDisplay.toLowerCase();
			fontsByFullName.put(lowerName, font);
			String name = lowerName.replaceAll(" ", "");
			fontsByCompactName.put(name, font);
		}
	}

	/**
	 * Get base font using a standard font name from the standard list.
	 * 
	 * @param strName
	 *            a standard font name, such as Helvetica-Bold
	 * @return standard font entry for this name. Returns null if none exists.
	 */
	public static StandardFontEntry getBaseFont(String strName) {
		ensureBaseFonts();
		return standardFonts.get(strName.toLowerCase());
	}
	
	/**
	 * Get java font for this name, if one exists.
	 * 
	 * @param strName
	 *            font name, optionally followed by a style suffix:
	 *            <ul><li> "name,bold" </li><li> "name,italic" </li><li> "name,bolditalic" </li></ul>
	 * @return java font for this name, or null if only the Dialog fallback would be found.
	 */
	public static Font getFont(String strName) {
		// Example: "Arial,bold" gives base "Arial", full "arial" and Font.BOLD when the suffix
		// matches. With an unrecognized suffix such as "Arial,Narrow", the style stays 0 and the
		// full name keeps the suffix ("arial,narrow"), while the base is "arial". Only the text
		// after the first comma is checked.
		String strFullName = strName;
		String strBaseName = strName;  //strName without style suffix
		int iFlags = 0;
		if (strFullName.indexOf(',') != -1) {
			strBaseName = strFullName.substring(0, strFullName.indexOf(','));
			String strFlag = strFullName.substring(strFullName.indexOf(',') + 1);
			if (CharUtils.isEqual(strFlag, STYLE_BOLD))
				iFlags = Font.BOLD;
			else if (CharUtils.isEqual(strFlag, STYLE_ITALIC))
				iFlags = Font.ITALIC;
			else if (CharUtils.isEqual(strFlag, STYLE_BOLD_ITALIC))
				iFlags = Font.BOLD | Font.ITALIC;
			
			if (iFlags != 0){
				strFullName = strFullName.substring(0, strFullName.indexOf(','));
			}
		}
		
		// This keeps the caller's casing for new Font below, since all map keys are lower case.
		String strDisplayName = strBaseName;
		
		strFullName = strFullName.toLowerCase();
		strBaseName = strBaseName.toLowerCase();
		
		ensureAliases();
		Font jfFont = null;
		// All three tables are tried with the same key, so PostScript-style and space-free names
		// also resolve.
		if (fontsByFullName.containsKey(strFullName))
			jfFont = fontsByFullName.get(strFullName);
		else if (fontsByPsName.containsKey(strFullName))
			jfFont = fontsByPsName.get(strFullName);
		else if (fontsByCompactName.containsKey(strFullName))
			jfFont = fontsByCompactName.get(strFullName);

		// deriveFont(int) applies only the style and keeps the size of the table font.
		if (jfFont != null)
			return jfFont.deriveFont(iFlags);
		
		// Now check family names
		String strFamilyName = familyNames.get(strBaseName);
		// Fonts created here and below have point size 1.
		if (strFamilyName != null)
			return new Font(strFamilyName, iFlags, 1);
		
		//load new one...
		jfFont = new Font(strDisplayName, iFlags, 1);
			
		// An unknown name yields the Dialog family, and null is returned instead of that fallback.
		if (!jfFont.getFamily().equalsIgnoreCase(Font.DIALOG)) {
			return jfFont;
		}

		return null;
	}

	/**
	 * Get base font using an alias name from the alias list.
	 * 
	 * @param strName
	 *            an alias font name, such as Arial-Bold
	 * @return standard font entry for this alias name. Returns null if none exists.
	 */
	public static StandardFontEntry getBaseFontByAlias(String strName) {
		ensureAliases();
		// Spaces are removed before lookup, e.g. "Times New Roman" becomes "timesnewroman" and
		// maps to "times-roman". Standard names themselves are not alias keys; getBaseFont handles
		// those.
		strName = strName.toLowerCase().replaceAll(" ", "");
		if (aliasNames.containsKey(strName)) {
			String strBaseName = aliasNames.get(strName);
			return standardFonts.get(strBaseName);
		}
		return null;
	}

	/**
	 * Creates a font if the name is one of the standard font names.
	 * 
	 * @param strName
	 *            one of the base font names.
	 * @param size
	 *            the font size.
	 * @param table
	 *            the encoding table to use with the font
	 * @param fd
	 *            font descriptor, may be null.
	 * @return the new PDFFont instance, or null if the name is not a standard font name.
	 */
	public static PDFFont createFont(String strName, float size, Encoding table, FontDescriptor fd) {
		ensureBaseFonts();
		
		String strLowerName = strName.toLowerCase();

		// Only exact standard names and the comma forms added in buildBaseFonts match. The
		// original-case name is passed on to the entry.
		StandardFontEntry sfe = standardFonts.get(strLowerName);
		if (sfe != null) {
			return sfe.createFont(strName, size, table, fd, null);
		}

		return null;
	}

	/**
	 * Derive a font variant from the base font when the variant has no font of its own but the base font has.
	 */
	private static void deriveVariant(HashMap<String, StandardFontEntry> configMap, String variantName, String baseName, int fontFlags) {
		// Both names must be keys of configMap; a missing entry throws a NullPointerException
		// here.
		StandardFontEntry variant = configMap.get(variantName);
		StandardFontEntry base = configMap.get(baseName);

		if (variant.isFontMissing() && !base.isFontMissing()) {
			variant.setFont(base.getFont().deriveFont(fontFlags));
		}
	}

	/**
	 * Get a java font to use for the specified Pdf font name.
	 * 
	 * @param strName
	 *            the PdfFont name, optionally followed by a style suffix.
	 * @param fd
	 *            Font descriptor, if available (its italic and serif flags are used). May be null.
	 * @param size
	 *            size of the font.
	 * @return the substitute font from FontSettings if one is set, otherwise a serif font if the serif flag is set,
	 *         else a sans serif font.
	 */
	public static Font getJavaFont(String strName, FontDescriptor fd, float size) {
		// A configured substitute wins over the style suffix and the descriptor flags. It is
		// returned unchanged, with neither size nor style applied.
		Font f = FontSettings.getSubstituteFont(strName);
		if (f != null){
			return f;
		}
		
		int iFlags = 0;
		if (strName.indexOf(',') != -1) {
			String strFlag = strName.substring(strName.indexOf(',') + 1);
			if (CharUtils.isEqual(strFlag, STYLE_BOLD))
				iFlags = Font.BOLD;
			else if (CharUtils.isEqual(strFlag, STYLE_ITALIC))
				iFlags = Font.ITALIC;
			else if (CharUtils.isEqual(strFlag, STYLE_BOLD_ITALIC))
				iFlags = Font.BOLD | Font.ITALIC;
		}
		
		// With no descriptor no flag bits are set, so the result is the sans serif font with only
		// the suffix style.
		int flags = (fd != null) ? fd.getFlags() : 0;
		
		if ((flags & FLAG_DEFAULT_WEIGHT) > 0) {
			iFlags |= Font.ITALIC;
		}

		// Example: flags 0x42 set bits 1 and 6, giving serif italic at the requested size.
		// "Name,bold" with the same flags gives serif bold italic.
		if ((flags & FLAG_DEFAULT_STYLE) > 0){
			return serifFont.deriveFont(iFlags, size);
		} else {
			return sansSerifFont.deriveFont(iFlags, size);
		}
	}
}
