/*
 * Lazily builds one shared Courier-Oblique metrics instance; its values give an ItalicAngle of
 * -12, unlike the upright Courier.
 */
package com.solvalio.render.font.metrics;

/**
 * Metrics of the standard font Courier-Oblique.
 */
public final class CourierObliqueMetrics {
	private static StandardMetrics metrics;

	private CourierObliqueMetrics() {
	}

	public static synchronized StandardMetrics getMetrics() {
		if (metrics == null) {
			metrics = new StandardMetrics("Courier-Oblique", null, "600",
					new int[] { -27, -250, 849, 805, 629, -157, 562, 426, -12, 99, 51 });
		}
		return metrics;
	}
}
