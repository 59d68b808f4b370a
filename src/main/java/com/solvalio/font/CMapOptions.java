/*
 * Adds name helpers to FontDescriptor: removing a subset tag and deriving a family name.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * The font descriptor of a font as the font layer uses it: names without subset tag, family and
 * flags.
 */
public class CMapOptions extends FontDescriptor {

	public CMapOptions(PdfDictionary descriptor) throws PDFException {
		super(descriptor);
	}

	/**
	 * The font name without a subset tag such as "ABCDEF+".
	 */
	public String getBaseFontName() {
		String name = getFontName();
		// The tag must be exactly six capital letters and a plus. "ABCDEF+Arial" gives "Arial",
		// while "abcdef+Arial" is returned unchanged.
		return name != null && name.matches("[A-Z]{6}\\+.+") ? name.substring(7) : name;
	}

	/**
	 * The FontFamily entry, else the base font name up to a style suffix ("Arial,Bold" and
	 * "Arial-Bold" give "Arial").
	 */
	public String getFamilyName() {
		if (getFontFamily() != null) {
			return getFontFamily();
		}
		String name = getBaseFontName();
		if (name == null) {
			return null;
		}
		// A comma takes precedence over a hyphen, so "Arial-Bold,Italic" is cut at the comma to
		// "Arial-Bold". A separator at index 0 leaves the name whole.
		int cut = name.indexOf(',') > 0 ? name.indexOf(',') : name.indexOf('-');
		return cut > 0 ? name.substring(0, cut) : name;
	}

	/**
	 * True when the Symbolic flag is set.
	 */
	public boolean isFlagSet() {
		return isSymbolic();
	}
}
