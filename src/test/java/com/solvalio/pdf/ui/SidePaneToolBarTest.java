/*
 * Checks that the side-pane tool bar puts a comments toggle first and that clicking it turns the
 * PaneManager's comments pane on and off. It also checks that an added tool chest gets both a card
 * in the CardLayout content panel and a toggle in the bar, and that selectActivePane brings the
 * toggles in line with whichever pane is active.
 */
package com.solvalio.pdf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.viewer.icons.CommentsIcon;
import com.solvalio.viewer.panes.PaneManager;
import com.solvalio.viewer.panes.tools.ToolChestPanel;

import java.awt.CardLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

public class SidePaneToolBarTest {
	@Test
	public void commentsButtonShowsAndHidesThePane() {
		SidePaneToolBar bar = new SidePaneToolBar(null, new JPanel(new CardLayout()));
		JToolBar toolBar = bar.getToolBar();
		JToggleButton comments = bar.getCommentsButton();
		assertSame(comments, toolBar.getComponent(0));
		assertEquals("Comments", comments.getToolTipText());
		assertTrue(comments.getIcon() instanceof CommentsIcon);

		PaneManager panes = new PaneManager();
		// The pane manager is set before any click, so the button has a pane to toggle.
		bar.setPaneManager(panes);
		comments.doClick();
		assertTrue(panes.getCommentsPane().isActive());
		comments.doClick();
		assertFalse(panes.getCommentsPane().isActive());
	}

	@Test
	public void toolChestGetsAButtonAndACard() {
		JPanel content = new JPanel(new CardLayout());
		SidePaneToolBar bar = new SidePaneToolBar(null, content);
		// Called only for its effect, before the chest is added.
		bar.getToolBar();
		bar.setPaneManager(new PaneManager());
		JToggleButton chestButton = new JToggleButton("Tools");
		ToolChestPanel chest = new ToolChestPanel();
		bar.addToolChest(chestButton, chest);
		assertSame(chest, content.getComponent(0));
		// Index 2: the chest's toggle goes after the two components already in the bar.
		assertSame(chestButton, bar.getToolBar().getComponent(2));

		chestButton.doClick();
		assertTrue(chest.isPanelActive());
		// The chest's toggle ends up selected and the comments toggle not, matching the chest as
		// the active pane.
		bar.selectActivePane();
		assertTrue(chestButton.isSelected());
		assertFalse(bar.getCommentsButton().isSelected());
	}
}
