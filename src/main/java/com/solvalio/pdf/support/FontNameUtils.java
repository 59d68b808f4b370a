/*
 * Builds and compares font names from bold and italic traits. styleSuffix and resolveName join a
 * base name with its style, normalize strips a name down for loose matching, and toStyle gives the
 * matching AWT style bits.
 */
package com.solvalio.pdf.support;

import java.awt.Font;

/**
 * Helpers for font names and styles.
 */
public class FontNameUtils {

	/**
	 * The style suffix of a font name for the given traits: "", "Bold", "Italic" or "BoldItalic".
	 */
	public static String styleSuffix(boolean bold, boolean italic) {
		return (bold ? "Bold" : "") + (italic ? "Italic" : "");
	}

	/**
	 * The name with a style suffix added ("Arial" and "Bold" give "Arial-Bold"); the name itself
	 * when the suffix is empty or the name already has a style.
	 */
	public static String resolveName(String name, String suffix) {
		// A hyphen or comma after the first character counts as an existing style, so
		// "Times-Roman" or "Arial,Bold" come back unchanged; a leading hyphen does not count.
		if (name == null || suffix == null || suffix.isEmpty() || name.indexOf('-') > 0 || name.indexOf(',') > 0) {
			return name;
		}
		return name + "-" + suffix;
	}

	/**
	 * A font name for comparison: without a subset tag, spaces, hyphens and commas, lower case.
	 */
	public static String normalize(String name) {
		if (name == null) {
			return null;
		}
		// A subset tag is six capitals and a plus, so "ABCDEF+Arial-Bold" becomes "arialbold".
		String n = name.matches("[A-Z]{6}\\+.+") ? name.substring(7) : name;
		return n.replaceAll("[ ,\\-]", "").toLowerCase();
	}

	/**
	 * The AWT style for the traits.
	 */
	public static int toStyle(boolean bold, boolean italic) {
		return (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
	}
}
