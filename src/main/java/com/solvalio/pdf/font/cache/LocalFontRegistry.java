/*
 * Builds a font set named "Local" from the fonts LocalFontLoader reports, wrapping each one as a
 * TrueType font source. A PDFException while listing stops loading and keeps any fonts already
 * added.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.LocalFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.program.LocalFontLoader;
import com.solvalio.pdf.font.program.TrueTypeFont;

public class LocalFontRegistry extends FontSet {

	public LocalFontRegistry() {
		name = "Local";  //$NON-NLS-1$
		loadLocalFonts();
	}
	
	private void loadLocalFonts() {
		try {
			for (LocalFont lf : LocalFontLoader.getLocalFonts()) {
				FontSource fontSource = new FontSource((TrueTypeFont) lf);
				fonts.add(fontSource);
			}
		} catch (PDFException e) {
		}
	}

}
