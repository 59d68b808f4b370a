package com.solvalio.ui;

/**
 * A view whose controls follow its page zoom.
 */
public interface ScaleContext {
	/**
	 * The page zoom of the view: 1.0 at 100%.
	 */
	double getPageScale();
}
