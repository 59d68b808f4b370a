/*
 * Builds the Courier-Bold metrics on the first call and returns that same instance after;
 * synchronized so concurrent first calls build it only once.
 */
package com.solvalio.render.font.metrics;

/**
 * Metrics of the standard font Courier-Bold.
 */
public final class CourierBoldMetrics {
	private static StandardMetrics metrics;

	private CourierBoldMetrics() {
	}

	public static synchronized StandardMetrics getMetrics() {
		if (metrics == null) {
			metrics = new StandardMetrics("Courier-Bold", null, "600",
					new int[] { -113, -250, 749, 801, 629, -157, 562, 439, 0, 35, 106 });
		}
		return metrics;
	}
}
