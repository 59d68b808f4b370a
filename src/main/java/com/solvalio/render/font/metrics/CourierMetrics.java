/*
 * Lazily builds one shared Courier metrics instance: the Latin glyph list, one width of 600 for
 * all glyphs, and its descriptor values.
 */
package com.solvalio.render.font.metrics;

/**
 * Metrics of the standard font Courier.
 */
public final class CourierMetrics {
	private static StandardMetrics metrics;

	private CourierMetrics() {
	}

	public static synchronized StandardMetrics getMetrics() {
		if (metrics == null) {
			metrics = new StandardMetrics("Courier", null, "600",
					new int[] { -23, -250, 715, 805, 629, -157, 562, 426, 0, 35, 51 });
		}
		return metrics;
	}
}
