// Stand-in for the viewer host (not part of this library): the manager of the viewer's side
// panes, which the side pane tool bar drives. The command "HideRightPanes" hides the panes.
package com.solvalio.viewer.panes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class PaneManager implements ActionListener {
	private final Pane commentsPane = new Pane();

	public Pane getCommentsPane() {
		return commentsPane;
	}

	public void actionPerformed(ActionEvent e) {
		if ("HideRightPanes".equals(e.getActionCommand()))
			commentsPane.setActive(false);
	}

	public static class Pane {
		private boolean active;

		public void setActive(boolean active) {
			this.active = active;
		}

		public boolean isActive() {
			return active;
		}
	}
}
