/*
 * Static helpers report facts about the running JVM plus a fixed switch; the private constructor
 * keeps the class from being instantiated.
 */
package com.solvalio.pdf.support;

/**
 * Facts about the running environment.
 */
public class Environment {
	private Environment() {
	}

	/**
	 * The major Java version: 8 for "1.8.0_x", 17 for "17.0.2".
	 */
	public static int getJavaVersion() {
		// Falls back to "1.8" when the property is unset. Old versions drop the leading "1.", so
		// "1.8.0_292" becomes "8.0_292", and its leading digits give 8.
		String v = System.getProperty("java.version", "1.8");
		if (v.startsWith("1.")) {
			v = v.substring(2);
		}
		int end = 0;
		while (end < v.length() && Character.isDigit(v.charAt(end))) {
			end++;
		}
		// A version with no leading digit falls back to 8.
		return end == 0 ? 8 : Integer.parseInt(v.substring(0, end));
	}

	/**
	 * Whether the demo watermark is written as removable marked content without its diagonal
	 * text. It never is: the demo watermark stays whole.
	 */
	public static boolean useMarkedWatermark() {
		return false;
	}
}
