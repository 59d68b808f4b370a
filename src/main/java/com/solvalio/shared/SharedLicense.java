/*
 * Stores one static licence mode, starting at -1 and overwritten by each apply call.
 */
package com.solvalio.shared;

/**
 * Licence state of this module. PdfDocument.activate passes the mode here after a key passed the
 * check; until then the module runs in demo mode.
 */
public final class SharedLicense {
	private static int licenseMode = -1;

	private SharedLicense() {
	}

	public static void apply(int mode) {
		licenseMode = mode;
	}
}
