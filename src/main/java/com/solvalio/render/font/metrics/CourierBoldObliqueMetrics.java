/*
 * Creates the Courier-BoldOblique metrics once, on the first synchronized call, and returns that
 * shared instance to every later caller.
 */
package com.solvalio.render.font.metrics;

/**
 * Metrics of the standard font Courier-BoldOblique.
 */
public final class CourierBoldObliqueMetrics {
	private static StandardMetrics metrics;

	private CourierBoldObliqueMetrics() {
	}

	public static synchronized StandardMetrics getMetrics() {
		if (metrics == null) {
			metrics = new StandardMetrics("Courier-BoldOblique", null, "600",
					new int[] { -57, -250, 869, 801, 629, -157, 562, 439, -12, 99, 106 });
		}
		return metrics;
	}
}
