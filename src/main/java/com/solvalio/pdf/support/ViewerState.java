/*
 * Inspects Swing state around a viewer panel. For an open pop-up it checks the menu selection
 * manager's current path. For a visible search window it checks the windows owned by the viewer's
 * window.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.ui.SearchContainer;
import com.solvalio.viewer.ViewerPanel;

import java.awt.Window;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * What a viewer shows over its pages at the moment.
 */
public class ViewerState {
	/**
	 * Whether a pop-up (context) menu of the viewer is open.
	 */
	public static boolean isContextMenuShowing(ViewerPanel viewer) {
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		// The first element of the selected path is the outermost open menu; only a pop-up invoked
		// from the viewer, or from a component inside it, counts.
		return path.length > 0 && path[0] instanceof JPopupMenu && SwingUtilities.isDescendingFrom(((JPopupMenu) path[0]).getInvoker(), viewer);
	}

	/**
	 * Whether a search window of the viewer's window is showing.
	 */
	public static boolean isSearchShowing(ViewerPanel viewer) {
		Window window = SwingUtilities.getWindowAncestor(viewer);
		// A viewer not yet placed in a window has no owned windows to check.
		if (window != null) {
			Window[] owned = window.getOwnedWindows();
			for (int i = 0; i < owned.length; i++) {
				if (owned[i] instanceof SearchContainer && owned[i].isShowing())
					return true;
			}
		}
		return false;
	}
}
