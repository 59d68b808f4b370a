/*
 * Tree node that carries an icon, which can be replaced, and a marked flag that starts false,
 * alongside its user object.
 */
package com.solvalio.pdf.ui;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class IconTreeNode extends DefaultMutableTreeNode {
	private Icon icon;
	private boolean marked = false;

	public IconTreeNode (Object obj, Icon icon) {
		super (obj);
		this.icon = icon;
	}
	
	public Icon getIcon () {
		return icon;
	}
	
	public void setMarked (boolean b) {
		marked = b;
	}
	
	public boolean isMarked () {
		return marked;
	}
	
	public void setIcon (Icon icon) {
		this.icon = icon;
	}
}
