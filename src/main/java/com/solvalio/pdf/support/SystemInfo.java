/*
 * Reads system properties without letting a SecurityException escape, and derives Linux and Mac
 * checks from os.name.
 */
package com.solvalio.pdf.support;

/**
 * Facts about the running system.
 */
public class SystemInfo {

	/**
	 * A system property, or null when it is not set or may not be read.
	 */
	public static String getProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean isLinux() {
		String os = getProperty("os.name");
		// A null os.name makes both checks false.
		return os != null && os.toLowerCase().contains("linux");
	}

	public static boolean isMac() {
		String os = getProperty("os.name");
		return os != null && os.toLowerCase().startsWith("mac");
	}
}
