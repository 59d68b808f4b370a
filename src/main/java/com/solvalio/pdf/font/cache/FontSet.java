/*
 * Holds a named, ordered list of FontSource entries and searches it for fonts that match a name,
 * style or characters. forSource hands out three shared sets, created lazily under the class lock:
 * the standard-14 set built here, the installed-font registry, and a fallback registry for every
 * other source name. Every search walks the list in order and returns the first match, so list
 * order decides which of several candidates wins. findFont adds its elapsed time to a counter that
 * getTimingReport formats and resetTimings clears.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.core.fonts.StandardFont;
import com.solvalio.font.GlyphRun;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.support.FontNameUtils;
import com.solvalio.util.Diagnostics;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** A FontSet groups together a set of related fonts that are searched
 *  for a match to a requested font.
 */
public abstract class FontSet {
	protected String name;
	/**
	 * Order matters: every lookup returns the first qualifying entry.
	 */
	protected List<FontSource> fonts = new LinkedList<FontSource>();
	
	/// Accumulated search times
	private long phaseATime = 0;
	private long phaseBTime = 0;
	private long phaseCTime = 0;
	private long phaseDTime = 0;
	
	
	
	public String getName() {
		return name;
	}

	/**
	 * Shared across all callers and built on first request; the synchronized forSource guards
	 * creation.
	 */
	private static FontSet standardSet, localSet, fallbackSet;

	/**
	 * The font set of a source kind: FontSource.SOURCE_STD14 (the 14 standard fonts),
	 * SOURCE_LOCAL (installed fonts); any other name gives the fallback (utility) font set.
	 */
	public static synchronized FontSet forSource(String source) {
		if (FontSource.SOURCE_STD14.equals(source)) {
			if (standardSet == null) {
				standardSet = new FontSet() {
				};
				standardSet.name = FontSource.SOURCE_STD14;
				// One FontSource is added per name in FontCodes.STANDARD_NAMES, in that order.
				for (String fontName : FontCodes.STANDARD_NAMES) {
					standardSet.fonts.add(new FontSource(new StandardFont(fontName)));
				}
			}
			return standardSet;
		}
		if (FontSource.SOURCE_LOCAL.equals(source)) {
			if (localSet == null) {
				localSet = new LocalFontRegistry();
			}
			return localSet;
		}
		// Any other source string, including null (equals on the constant is false for null), gets
		// the fallback set.
		if (fallbackSet == null) {
			fallbackSet = new FallbackFontRegistry();
		}
		return fallbackSet;
	}
	
	
	public List<FontSource> getFonts() {
		return fonts;
	}
	
	public String getTimingReport() {
		return String.format ("%,d ms  (A: %,d ms, B: %,d ms, C: %,d ms)", phaseATime, phaseBTime, phaseCTime, phaseDTime);
	}
	
	public void resetTimings () {
		phaseATime = phaseBTime = phaseCTime = phaseDTime = 0;
	}

	public List<FontSource> getFontsForChar(Character ch) {
		List<FontSource> matches = new LinkedList<FontSource>();
		for (FontSource font : fonts) {
			if (font.isLocal() && ! font.getLocalFont().isUnavailable())
				continue;
			
			// getFontsForChar and getFontsForChars collect every qualifying font rather than
			// stopping at the first.
			if (font.getUnicodeMap().containsChar(ch.charValue()))
				matches.add (font);
		}
		
		return matches;
	}
	
	public List<FontSource> getFontsForChars (Set<Character> chars) {
		List<FontSource> matches = new LinkedList<FontSource>();
		for (FontSource font : fonts) {
			if (font.isLocal() && ! font.getLocalFont().isUnavailable())
				continue;
			
			if (font.getUnicodeMap().containsAnyChar(chars))
				matches.add (font);
		}
		
		return matches;
	}


	/**
	 * A name matches either exactly or after removing a six-character tag and its '+' from the
	 * alias, so the alias ABCDEF+Arial matches Arial; only the alias side is stripped, never
	 * tryName.
	 */
	private boolean matchesName(Set<String> fontAliases, String tryName) {
		for (String nameAlt : fontAliases) {
			if (nameAlt.equals(tryName))
				return true;
			
			// Length above 7 ensures at least one character follows the '+' at index 6.
			if (nameAlt.length() > 7) {
				if (nameAlt.charAt(6) == '+') {
					// A six-character prefix followed by '+': strip it off
					// and try again
					String stripName = nameAlt.substring(7);
					if (stripName.equals(tryName))
						return true;
				}
			}
		}
		
		return false;
	}
	
	
	private boolean matchesAnyName(Set<String> nameAliases, String specifiedName, String resolvedName) {
		if (matchesName (nameAliases, specifiedName)) {
			return true;
		}
		
		// The resolved name is tried only after the name as given, and is skipped when it is null.
		if (resolvedName == null)
			return false;
		
		return matchesName (nameAliases, resolvedName);
	}



	
	/** Search this font set for a match for the specified font.
	 */
	public FontSource findFont(String fontName, boolean isBold, boolean isItalic, Set<Character> requiredChars, boolean strictMatch) {
		// An empty set returns null before timing starts, so such calls add nothing to the
		// counter.
		if (fonts.size() == 0)
			return null;
		
		long startTimeA = System.currentTimeMillis();
		try {
			// Resolved from the requested name plus a bold/italic style suffix, as a second
			// candidate for alias matching.
			String resolvedName = FontNameUtils.resolveName(fontName, FontNameUtils.styleSuffix(isBold, isItalic));
			Iterator<FontSource> iter = fonts.iterator();
			// Strict mode requires both bold and italic to equal the request, a name match, and
			// character coverage.
			if (strictMatch) {
				while (iter.hasNext()) {
					FontSource font = iter.next();
					if (font.isLocal() && ! font.getLocalFont().isUnavailable()  ||
							isBold != font.isBold() || isItalic != font.isItalic())
						continue;
					
					if (! matchesAnyName(font.getNameAliases(), fontName, resolvedName))
						continue;
					
					// With no required characters, the first style and name match is returned.
					if (requiredChars == null) {
						return font;
					}
					
					
					// containsAnyChar accepts a font that maps at least one of the characters, not
					// necessarily all of them.
					if (! font.getUnicodeMap().containsAnyChar(requiredChars))
						continue;
	
					// A font program from the document must actually map the
					// required characters to glyphs.
					PDFFont descriptor = font.getDocumentFont();
					// Fonts with a document font program must also shape every required character
					// into a complete glyph run without errors; if shaping throws PDFException,
					// the error is reported and the font is still returned.
					if (descriptor != null) {
						char[] chars = new char[requiredChars.size()];
						Iterator<Character> chIter = requiredChars.iterator();
						int i = 0;
						while (chIter.hasNext()) {
							chars[i++] = chIter.next();
						}
						
						try {
							GlyphRun run = descriptor.getFontProgram().getGlyphRun(new TextState(), null, chars);
							if (run.hasErrors() || ! run.isComplete()) {
								continue;
							}
						} catch (PDFException e) {
							Diagnostics.report(e);
						}
					}
					
					return font;
				}
			} else {
				while (iter.hasNext()) {
					FontSource font = iter.next();
					
					if (font.isLocal() && ! font.getLocalFont().isUnavailable())
						continue;

					// The first relaxed pass accepts a font when either the bold flag or the
					// italic flag agrees with the request.
					if (isBold == font.isBold() || isItalic == font.isItalic()) {
						if (! matchesAnyName(font.getNameAliases(), fontName, resolvedName))
							continue;

						if (requiredChars == null)
							return font;

						if (font.getUnicodeMap().containsAnyChar(requiredChars))
							return font;
					}
				}

				// Check again, ignoring the style attributes
				iter = fonts.iterator();
				// The second pass ignores style entirely and applies only the name and character
				// checks.
				while (iter.hasNext()) {
					FontSource font = iter.next();

					if (font.isLocal() && ! font.getLocalFont().isUnavailable())
						continue;

					if (! matchesAnyName(font.getNameAliases(), fontName, resolvedName))
						continue;

					if (requiredChars != null && ! font.getUnicodeMap().containsAnyChar(requiredChars))
						continue;

					return font;
				}
			}
	
			return null;
		} finally {
			// Runs on every return past the empty check; the added 1 makes each call count at
			// least 1 ms.
			long endTimeA = System.currentTimeMillis();
			phaseATime += (endTimeA - startTimeA + 1);
		}
	}
	
}
