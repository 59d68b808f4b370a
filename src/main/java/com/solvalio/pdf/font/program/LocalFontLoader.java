/*
 * Scans the system for font files once and keeps the result in a static list that later calls
 * return as is. Each .ttf or .otf path reported by FontBox's FontFileFinder becomes a
 * TrueTypeFont, whose names are not read here but on first use.
 */
package com.solvalio.pdf.font.program;

import com.solvalio.pdf.LocalFont;
import com.solvalio.pdf.PDFException;

import org.apache.fontbox.util.autodetect.FontFileFinder;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the TrueType and OpenType font files installed on the system.
 */
public class LocalFontLoader {
	private static List<LocalFont> fonts;

	/**
	 * Synchronized, so concurrent first calls share a single scan.
	 */
	public static synchronized List<LocalFont> getLocalFonts() throws PDFException {
		if (fonts == null) {
			List<LocalFont> found = new ArrayList<LocalFont>();
			try {
				for (URI uri : new FontFileFinder().find()) {
					String path = new File(uri).getPath();
					String lower = path.toLowerCase();
					// The extension test ignores case, so "ARIAL.TTF" is kept too.
					if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
						found.add(new TrueTypeFont(path, -1));
					}
				}
			} catch (RuntimeException e) {
				throw new PDFException("Cannot list the installed fonts: " + e.getMessage(), e);
			}
			// Assigned only after the whole scan, so a scan that throws leaves fonts null and the
			// next call scans again.
			fonts = found;
		}
		return fonts;
	}
}
