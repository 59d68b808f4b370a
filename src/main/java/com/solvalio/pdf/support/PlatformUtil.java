/*
 * Answers whether the JVM reports a Mac operating system, and hands addresses to the desktop
 * browser.
 */
package com.solvalio.pdf.support;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Facts about, and services of, the desktop the library runs on.
 */
public class PlatformUtil {
	public static boolean isMac() {
		// The empty default keeps a missing os.name from failing; it simply yields false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Opens the address in the desktop's browser; where the desktop has none, the JDK's error
	 * reaches the caller, which reports it.
	 */
	public static void openUrl(String url) throws IOException, URISyntaxException {
		// A malformed address fails in the URI constructor with URISyntaxException before any
		// browser is asked.
		Desktop.getDesktop().browse(new URI(url));
	}
}
