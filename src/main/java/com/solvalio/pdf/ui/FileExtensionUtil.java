/*
 * Tests, ignoring case, whether a file name ends with a dot and a given extension.
 */
package com.solvalio.pdf.ui;

import java.io.File;

/**
 * Whether a file name still lacks an extension.
 */
public class FileExtensionUtil {
	/**
	 * True unless the name ends with "." and the extension, in any case: "report" and
	 * "report.txt" need "pdf", "report.PDF" does not.
	 */
	public static boolean needsExtension(String name, String ext) {
		String end = "." + ext;
		// A name shorter than the suffix gives a negative offset, which regionMatches treats as no
		// match, so "a" still needs "pdf".
		return !name.regionMatches(true, name.length() - end.length(), end, 0, end.length());
	}

	public static boolean needsExtension(File file, String ext) {
		return needsExtension(file.getName(), ext);
	}
}
