/*
 * Interface through which a font resource reports its base font name and whether its descriptor's
 * symbolic flag is set; both calls may throw PDFException.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;

/**
 * What a font resource tells about its font.
 */
public interface FontInfo {

	String getBaseFontName() throws PDFException;

	/**
	 * Whether the font descriptor marks the font as symbolic.
	 */
	boolean isDescriptorFlagSet() throws PDFException;
}
