// Stand-in for the viewer host (not part of this library): the tool chest side pane.
package com.solvalio.viewer.panes.tools;

import javax.swing.JPanel;

public class ToolChestPanel extends JPanel {
	private boolean panelActive;

	public void setPanelActive(boolean active) {
		panelActive = active;
	}

	public boolean isPanelActive() {
		return panelActive;
	}
}
