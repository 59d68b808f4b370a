/*
 * Keeps one static licence mode, -1 until apply stores the mode it is given.
 */
package com.solvalio.pdfImages;

/**
 * Licence state of this module. PdfDocument.activate passes the mode here after a key passed the
 * check; until then the module runs in demo mode.
 */
public final class ImageLicenseHandler {
	private static int licenseMode = -1;

	private ImageLicenseHandler() {
	}

	public static void apply(int mode) {
		licenseMode = mode;
	}
}
