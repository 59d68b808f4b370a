/*
 * Base for a viewer's side-pane tool bar. Subclasses build the JToolBar in getToolBar, make one
 * toggle button per pane with createPaneButton, keep the buttons in buttons and handle their
 * actions as the ActionListener. The pane manager arrives later through setPaneManager and stays
 * null until then.
 */
package com.solvalio.pdf.ui;

import com.solvalio.viewer.ViewerPanel;
import com.solvalio.viewer.panes.PaneManager;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * A viewer's tool bar of toggle buttons that show its side panes, one button per pane. Button
 * actions go to the pane manager, once the viewer has set it.
 */
public abstract class PaneToolBar extends JComponent implements ActionListener {
	private static final long serialVersionUID = 1L;
	protected final ViewerPanel viewer;
	/**
	 * Subclasses fill this list; selectPaneButton walks it, so it must be set before that call.
	 */
	protected Vector<JToggleButton> buttons;
	protected PaneManager paneManager;

	public PaneToolBar(ViewerPanel viewer) {
		this.viewer = viewer;
	}

	/**
	 * The tool bar, with its buttons made on first call.
	 */
	public abstract JToolBar getToolBar();

	public void setPaneManager(PaneManager paneManager) {
		this.paneManager = paneManager;
	}

	/**
	 * Adds a toggle button for a pane to the tool bar: the icon, with the pane name as tool tip.
	 * With listen, this tool bar gets the button's actions.
	 */
	protected JToggleButton createPaneButton(String name, JToolBar toolBar, boolean listen, Icon icon) {
		JToggleButton button = new JToggleButton(icon);
		// The tool tip and the accessible name both carry the pane name, because the button shows
		// only an icon.
		button.setToolTipText(name);
		button.getAccessibleContext().setAccessibleName(name);
		// Clicking the button does not take the keyboard focus away from the view.
		button.setFocusable(false);
		if (listen)
			button.addActionListener(this);
		// The button is not added to buttons here; the caller must add it.
		toolBar.add(button);
		return button;
	}

	/**
	 * Selects the button and deselects the other pane buttons, without firing actions.
	 */
	protected void selectPaneButton(JToggleButton button) {
		for (JToggleButton b : buttons)
			b.setSelected(b == button);
	}

	/**
	 * Empty space of the given size between buttons.
	 */
	public static class Spacer extends Box.Filler {
		private static final long serialVersionUID = 1L;

		public Spacer(int size) {
			super(new Dimension(size, size), new Dimension(size, size), new Dimension(size, size));
		}
	}
}
