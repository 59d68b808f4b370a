/*
 * Keeps a static licence mode that apply sets and isLicensed compares.
 */
package com.solvalio.core;

import com.solvalio.util.Diagnostics;

/**
 * Licence state of this module. PdfDocument.activate passes the mode here after a key passed the
 * check; until then the module runs in demo mode.
 */
public final class CoreLicense {
	private static int licenseMode = -1;

	private CoreLicense() {
	}

	public static void apply(int mode) {
		licenseMode = mode;
	}

	/**
	 * True only after PdfDocument.activate accepted a key.
	 */
	public static boolean isLicensed() {
		// Any mode other than Diagnostics.LICENSED_CODE, including the starting -1, gives false.
		return licenseMode == Diagnostics.LICENSED_CODE;
	}
}
