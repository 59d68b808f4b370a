/*
 * Adds to Swing's mutable tree node a match test that is false here and that subclasses override.
 */
package com.solvalio.common.gui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that a search over the tree can match. A plain node matches nothing; subclasses
 * say which of their nodes match.
 */
public class FilterTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	public boolean isMatch() {
		return false;
	}
}
