/*
 * Overrides all three size getters so that layouts see one size once it is set; null brings back
 * JButton's own sizes.
 */
package com.solvalio.pdf.ui;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * Button that keeps the size set with setFixedSize as its minimum, preferred and maximum size,
 * whatever its text, icon or look and feel ask for.
 */
public class FixedSizeButton extends JButton {
	private static final long serialVersionUID = 1L;
	private Dimension fixedSize;

	public void setFixedSize(Dimension size) {
		fixedSize = size;
		// Makes the layout ask for the sizes again.
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		// Returns a copy, so a caller who changes the result does not change fixedSize.
		return fixedSize != null ? new Dimension(fixedSize) : super.getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return fixedSize != null ? new Dimension(fixedSize) : super.getMinimumSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return fixedSize != null ? new Dimension(fixedSize) : super.getMaximumSize();
	}
}
