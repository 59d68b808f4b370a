/*
 * Root pane that builds a ContentPanel as its content pane.
 */
package com.solvalio.pdf.ui;

import java.awt.Container;

import javax.swing.JRootPane;

public class DialogRootPane extends JRootPane {
	@Override
	protected Container createContentPane() {
		return new ContentPanel();
	}
}
