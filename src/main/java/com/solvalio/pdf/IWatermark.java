package com.solvalio.pdf;

import java.awt.Graphics2D;

/**
 * A watermark that the application draws over each rendered page (it is not part of the page
 * content).
 */
public interface IWatermark {
	/**
	 * @param g graphics whose space is the page as displayed, origin at the top left
	 * @param x the left of the page in that space
	 * @param pageIndex index of the page
	 * @param width page width as displayed
	 * @param height page height as displayed
	 */
	public void drawWatermark(Graphics2D g, int x, int pageIndex, int width, int height);
}
