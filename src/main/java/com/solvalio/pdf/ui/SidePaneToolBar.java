/*
 * Vertical side toolbar of toggle buttons that switch the right-side panes: a comments button
 * always, and a tool chest button with its panel once addToolChest is called. Selecting a button
 * activates its pane, deselecting it asks the pane manager to hide the right panes, and each
 * handled click then fires "paneselected". getToolBar builds the toolbar and the buttons list
 * lazily and must run before addToolChest, which adds to both. selectActivePane copies the active
 * pane back onto the button selection.
 */
package com.solvalio.pdf.ui;

import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.util.IconSizing;
import com.solvalio.viewer.ViewerPanel;
import com.solvalio.viewer.icons.CommentsIcon;
import com.solvalio.viewer.panes.tools.ToolChestPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class SidePaneToolBar extends PaneToolBar implements ActionListener {
	
	public final static String HIDE_PANES_COMMAND = "HideRightPanes";
	
	private JToolBar toolBar;
	private JToggleButton commentsButton;
	private JToggleButton toolChestButton;
	private ToolChestPanel toolChestPanel;
	private JPanel contentPanel;
	
	public SidePaneToolBar(ViewerPanel pdfViewer, JPanel contentPanel) {
		super(pdfViewer);
		this.contentPanel = contentPanel;
	}	

	public void addToolChest(JToggleButton toolChestButton, ToolChestPanel toolChestPanel) {
		this.toolChestButton = toolChestButton;
		this.toolChestPanel = toolChestPanel;
		this.toolChestButton.addActionListener(this);
		// A Spacer of 12 separates the tool chest button from the buttons above it. The panel is
		// added to the content panel under the constraint "ToolChest".
		toolBar.add(new PaneToolBar.Spacer(12));
		toolBar.add(toolChestButton);
		buttons.add(this.toolChestButton);
		
		contentPanel.add(this.toolChestPanel, "ToolChest");
	}

	@Override
	public JToolBar getToolBar() {
		if (toolBar == null) {
			int orientation = JToolBar.VERTICAL;
			toolBar = new JToolBar(orientation);
			toolBar.setFloatable(false);
			commentsButton = createPaneButton(Localizer.instance.getString("Comments"), toolBar, true, new CommentsIcon(IconSizing.scale(16)));
			buttons = new Vector<>();
			buttons.add(commentsButton);
		}
		return toolBar;
	}
	
	public JToggleButton getCommentsButton () {
		return commentsButton;
	}

	@Override
	public void actionPerformed (ActionEvent aEvt) {
		// With no pane manager, a click changes only the button's own selected state; no pane
		// change and no property event follow.
		if (paneManager == null)
			return;
		
		if (aEvt.getSource() == commentsButton) {
			if (commentsButton.isSelected()) {
				paneManager.getCommentsPane().setActive(true);
			} else {
				paneManager.actionPerformed(new ActionEvent (aEvt.getSource(), 0, HIDE_PANES_COMMAND));
			}	
		} else if (toolChestButton != null && aEvt.getSource() == toolChestButton) {
			if (toolChestButton.isSelected()) {
				toolChestPanel.setPanelActive(true);
			} else {
				paneManager.actionPerformed(new ActionEvent (aEvt.getSource(), 0, HIDE_PANES_COMMAND));
			}
		}
		// The old and new values differ, so this event fires on every handled click.
		firePropertyChange ("paneselected", true, false); //$NON-NLS-1$
	}
	
	public void selectActivePane() {
		if (paneManager == null)
			return;
		
		// Comments win if both panes report active; if neither is active, the button selection is
		// left as it is.
		if (paneManager.getCommentsPane().isActive()) {
			selectPaneButton(commentsButton);
		} else if (toolChestPanel != null && toolChestPanel.isPanelActive()) {
			selectPaneButton(toolChestButton);
		}
	}

	public JPanel getContentPanel() {
		contentPanel.getLayout();
		return contentPanel;
	}
	
	public JToggleButton getToolChestButton() {
		return toolChestButton;
	}

	public ToolChestPanel getToolChestPanel() {
		return toolChestPanel;
	}
}
