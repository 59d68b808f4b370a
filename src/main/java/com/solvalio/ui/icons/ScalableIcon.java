/*
 * Base for vector icons: subclasses draw on a fixed 24-unit grid, and paintIcon maps that grid
 * onto the current square size with a scale transform, while getImage renders the same drawing
 * into a bitmap. The size can change after creation through resize, and getKey follows it, so a
 * key taken before a resize no longer names the current picture.
 */
package com.solvalio.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * A square icon drawn in Java on a 24 by 24 grid and scaled to its size, so it is sharp at any
 * size. Subclasses draw the grid picture.
 */
public abstract class ScalableIcon implements Icon {
	private int size;

	protected ScalableIcon(int size) {
		this.size = size;
	}

	/**
	 * Draws the icon on the 24 by 24 grid.
	 */
	protected abstract void paint(Graphics2D g);

	/**
	 * Names the picture at its current size; icons with the same key look the same.
	 */
	public String getKey() {
		return getClass().getName() + size;
	}

	public void resize(int size) {
		this.size = size;
	}

	public int getIconWidth() {
		return size;
	}

	public int getIconHeight() {
		return size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Draws on a copy, so the antialiasing hint, translation and scale do not leak into the
		// caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.translate(x, y);
		// At size 16 the factor is 16/24, about 0.667, so grid point 24 lands on pixel 16.
		g2.scale(size / 24.0, size / 24.0);
		paint(g2);
		g2.dispose();
	}

	/**
	 * The icon drawn on a transparent image of its size.
	 */
	public Image getImage() {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// No component is needed, since the drawing uses only the graphics.
		paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}
}
