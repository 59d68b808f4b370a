/*
 * Copies a possibly transparent image onto a white RGB canvas. drawImage blends by alpha, so a
 * half-transparent black pixel becomes mid grey, and the result has no alpha channel.
 */
package com.solvalio.pdf.imaging;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Turns a page rendered over a transparent background into the opaque RGB image handed to
 * callers: transparent and partly transparent pixels end up over white.
 */
public class ImageConverter {
	public static BufferedImage convert(BufferedImage image) {
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return rgb;
	}
}
