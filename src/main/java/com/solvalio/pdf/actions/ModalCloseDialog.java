/*
 * Shows a modal, non-resizable dialog holding a SettingsPanel loaded from an AnnotationModel's
 * settings and defaults, with a Close button that disposes it. create picks the owner constructor
 * from the parent window's type. Both constructors run init, which builds the content pane, makes
 * Close the default button and packs. Each panel and the button are built lazily once and reused
 * by their getters.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.support.Messages;
import com.solvalio.pdf.ui.BaseDialog;
import com.solvalio.pdf.viewer.annotation.AnnotationModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ModalCloseDialog extends BaseDialog {

	private JPanel contentPanel = null;
	private JPanel buttonPanel = null;
	private JButton closeButton = null;
	private SettingsPanel settingsPanel = null;
	private AnnotationModel model = null;

	private ModalCloseDialog(Frame parentFrame, AnnotationModel model) {
		super(parentFrame);
		this.model = model;
		init();
	}

	private ModalCloseDialog(Dialog parentDialog, AnnotationModel model) {
		super(parentDialog);
		this.model = model;
		init();
	}

	private void init() {
		this.setModal(true);
		this.setResizable(false);
		this.setContentPane(buildContentPane());
		// As the default button, Close is triggered by Enter in the dialog; it is the same
		// instance placed in the button pane.
		this.getRootPane().setDefaultButton(getCloseButton());
		// pack runs last so the dialog is sized to the finished content pane.
		this.pack();
	}

	private JPanel buildContentPane() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new BorderLayout());

			JPanel spacePanel = new JPanel();
			spacePanel.setSize(1, 10);
			contentPanel.add(spacePanel, BorderLayout.NORTH);
			contentPanel.add(getSettingsPanel().getPanel(), BorderLayout.CENTER);

			contentPanel.add(buildButtonPane(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}

	/**
	 * A Frame or Dialog parent becomes the owner; any other window, or null, gives a dialog with
	 * no owner frame.
	 */
	public static ModalCloseDialog create(AnnotationModel model, Window parent) {
		if (parent instanceof Frame)
			return new ModalCloseDialog((Frame) parent, model);
		else if (parent instanceof Dialog)
			return new ModalCloseDialog((Dialog) parent, model);
		else 
			return new ModalCloseDialog((Frame) null, model);
	}

	private JPanel buildButtonPane() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new BorderLayout());

			JPanel panel = new JPanel();
			panel.setSize(1, 10);
			buttonPanel.add(panel, BorderLayout.NORTH);
			buttonPanel.add(getCloseButton(), BorderLayout.EAST);
		}
		return buttonPanel;
	}

	public JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton(Messages.bundle.getString("Close"));
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}
		return closeButton;
	}

	public SettingsPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new SettingsPanel();
			// model must be non-null when the panel is first requested, since its settings and
			// defaults are read here.
			settingsPanel.load(model.getSettings(), model.getDefaults());
		}
		return settingsPanel;
	}
}
