/*
 * Holds two JVM-wide printing options in static fields with plain getters and setters, so every
 * document and renderer sees the same values.
 */
package com.solvalio.pdf.support;

/**
 * Global printing options of the image renderers: whether images are sent to printers as sRGB,
 * and the print mode (6: every band of an image is drawn from a new buffer).
 */
public class PrintSettings {
	/**
	 * Defaults are false and 0 until a setter runs.
	 */
	private static boolean rgbPrinting;
	private static int printMode;

	public static boolean isRgbPrinting() {
		return rgbPrinting;
	}

	public static void setRgbPrinting(boolean rgb) {
		rgbPrinting = rgb;
	}

	public static int getPrintMode() {
		return printMode;
	}

	public static void setPrintMode(int mode) {
		printMode = mode;
	}
}
