/*
 * JDialog calls createRootPane while it is being constructed, so this override gives every
 * BaseDialog a DialogRootPane from the start; the pane is opaque so it paints its own background.
 */
package com.solvalio.pdf.ui;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JRootPane;

/**
 * Base of the library's dialogs: a dialog whose root pane is a DialogRootPane, so its content
 * pane is a focusable ContentPanel. A null owner gives a dialog without owner.
 */
public class BaseDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public BaseDialog(Dialog owner) {
		super(owner);
	}

	public BaseDialog(Frame owner) {
		super(owner);
	}

	@Override
	protected JRootPane createRootPane() {
		JRootPane rootPane = new DialogRootPane();
		rootPane.setOpaque(true);
		return rootPane;
	}
}
