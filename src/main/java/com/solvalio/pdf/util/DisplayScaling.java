/*
 * Works out from the default screen's resolution and transform how far to scale control sizes, and
 * holds one flag for page zoom shared across the JVM.
 */
package com.solvalio.pdf.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * How much larger than at 96 dpi controls are drawn on the screen.
 */
public class DisplayScaling {
	/**
	 * Static, so one setting applies to every caller in the JVM.
	 */
	private static boolean pageScaleIgnored = false;

	/**
	 * The screen resolution over 96 dpi, at least 1. It is 1 without a screen, and where Java
	 * itself scales the screen (device pixel ratio above 1), so sizes are not scaled twice.
	 */
	public static double getScaleFactor() {
		// Headless is tested first because the screen queries need a display. At 144 dpi the
		// factor is 1.5; 72 dpi gives max(1, 0.75) = 1.
		if (GraphicsEnvironment.isHeadless() || getDevicePixelRatio() > 1.0)
			return 1.0;
		return Math.max(1.0, Toolkit.getDefaultToolkit().getScreenResolution() / 96.0);
	}

	/**
	 * Screen pixels per pixel of the default screen: 2.0 on a doubled (Retina) screen, 1.0
	 * without a screen.
	 */
	public static double getDevicePixelRatio() {
		if (GraphicsEnvironment.isHeadless())
			return 1.0;
		// Only the horizontal scale of the default transform is read.
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getDefaultTransform().getScaleX();
	}

	/**
	 * Whether controls on a page keep their size whatever the page zoom; false unless set.
	 */
	public static boolean isPageScaleIgnored() {
		return pageScaleIgnored;
	}

	public static void setPageScaleIgnored(boolean ignored) {
		pageScaleIgnored = ignored;
	}
}
