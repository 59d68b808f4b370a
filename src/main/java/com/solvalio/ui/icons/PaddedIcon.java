/*
 * Wraps another icon and insets it by a fixed margin on all four sides, enlarging the reported
 * size to match.
 */
package com.solvalio.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with an empty margin of the given width on each side.
 */
public class PaddedIcon implements Icon {
	private final Icon icon;
	private final int padding;

	public PaddedIcon(Icon icon, int padding) {
		this.icon = icon;
		this.padding = padding;
	}

	public int getIconWidth() {
		// The margin counts twice, once per side: a 16 pixel icon with padding 2 is 20 wide.
		return icon.getIconWidth() + 2 * padding;
	}

	public int getIconHeight() {
		return icon.getIconHeight() + 2 * padding;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x + padding, y + padding);
	}
}
