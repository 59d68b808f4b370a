/*
 * Gives access to the search panel, its window, a dialog root pane and a title.
 */
package com.solvalio.pdf.ui;

import java.awt.Window;

import javax.swing.JRootPane;

/**
 * A window that shows a SearchPanel.
 */
public interface SearchContainer {
	SearchPanel getSearchPanel();

	JRootPane getDialogRootPane();

	Window getWindow();

	String getTitleText();
}
