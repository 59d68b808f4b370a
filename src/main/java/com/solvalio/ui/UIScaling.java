/*
 * Resolves a view's page zoom, falling back to 1.0 when no view is given.
 */
package com.solvalio.ui;

/**
 * Scale factors of controls.
 */
public class UIScaling {
	/**
	 * The page zoom of the view, 1.0 without a view.
	 */
	public static double getPageScale(ScaleContext context) {
		return context == null ? 1.0 : context.getPageScale();
	}
}
