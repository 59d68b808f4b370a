/*
 * A BorderLayout panel, like a default content pane, that accepts the keyboard focus, so focus has
 * somewhere to go inside the window.
 */
package com.solvalio.pdf.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Content pane of a DialogRootPane. Unlike the default content pane it can take the focus, so
 * the keyboard focus can go back to it when an overlay on the window is hidden.
 */
public class ContentPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public ContentPanel() {
		super(new BorderLayout());
		setFocusable(true);
	}
}
