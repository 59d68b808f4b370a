/*
 * Wraps a Graphics2D so image renderers can draw finished pixel rows at device coordinates.
 */
package com.solvalio.pdf.paint;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;

/**
 * The device that image renderers draw pixel rows onto: a Graphics2D in device pixels.
 */
public class PagePainter {
	public Graphics2D graphics;

	public PagePainter(Graphics2D graphics) {
		this.graphics = graphics;
	}

	/**
	 * The colour space of the device.
	 */
	public ColorSpace getColorSpace() {
		// Read through the device configuration, so it describes the target device.
		return graphics.getDeviceConfiguration().getColorModel().getColorSpace();
	}

	public void drawImage(BufferedImage image, int x, int y) {
		graphics.drawImage(image, x, y, null);
	}
}
