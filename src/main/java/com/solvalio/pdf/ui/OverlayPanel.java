package com.solvalio.pdf.ui;

import com.solvalio.pdf.annotation.AnnotationComponent;
import com.solvalio.pdf.support.ViewerState;
import com.solvalio.viewer.ViewerPanel;
import com.solvalio.viewer.layers.LayeredPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Transparent panel that passes mouse, key and paint calls to the current tool. With no tool set,
 * all events are ignored.
 */
public class OverlayPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener {
	/**
	 * the action map's key for the Esc action.
	 */
	static private final String ESC_ACTION_KEY = "Esc"; //$NON-NLS-1$

	/**
	 * The tool that determines the interaction behaviour of the overlay.
	 */
	private Tool tool;
	
	private ViewerPanel owner;

	/**
	 * Component excluded from hit testing, or null.
	 */
	private JComponent excludedComponent = null;
	
	public static Cursor CROSSHAIR_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

	
	public OverlayPanel (ViewerPanel owner) {
		setOpaque(false);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setAutoscrolls(true);
		setLayout(null);
		this.owner = owner;
		
		// Receive Esc key from all components.
		AbstractAction a = new AbstractAction(ESC_ACTION_KEY) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (tool != null)
					tool.onEscape();
			}
		};

		getActionMap().put(ESC_ACTION_KEY, a);
		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW lets Esc reach the tool even when another component in the window
		// has focus.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(esc, ESC_ACTION_KEY);
	}
	
	@Override
	public void mouseClicked(MouseEvent arg0) {
		if (tool != null)
			tool.onMouseClicked(arg0);
	}

	@Override
	public void mouseMoved(MouseEvent arg0) {
		if (tool != null)
			tool.onMouseMoved(arg0);
	}
	
	/**
	 * Points for which this returns false go to the components beneath. The checks run in this
	 * order: context menu or search, then the tool's own test, then SelectTool rules.
	 */
	@Override
	public boolean contains (int x, int y) {
		if (ViewerState.isContextMenuShowing(owner) || ViewerState.isSearchShowing(owner)) {
			// While the context menu or the search dialog is showing, the panel only
			// covers points that are not over a label.
			return isOverNonLabel(x, y);

		} else if (tool != null && tool.hasCustomContains()) {
			return tool.contains(x, y);

		} else if (tool instanceof SelectTool) {
			Component c = ((SelectTool) tool).componentAt(x, y);
			// Points over an annotation panel, or over a child or grandchild of one, are left to
			// that annotation.
			if (c != null && ((c instanceof AnnotationComponent) ||
					((c.getParent() instanceof AnnotationComponent) || 
						(c.getParent() != null && c.getParent().getParent() instanceof AnnotationComponent))))
				return false;

			if (c != null && c == excludedComponent)
				// Points over the excluded component do not belong to this panel.
				return false;
			else
				return isOutsideLayeredPanes(x, y);

		} else {
			return isOutsideLayeredPanes(x, y);
		}
	}
	
	public boolean isOutsideLayeredPanes(int x, int y) {
		Point p = new Point(x, y);
		Container lp = owner.getRootPane().getLayeredPane();
		Point cp = SwingUtilities.convertPoint(this, p, owner.getRootPane().getContentPane());
		// Any point inside a LayeredPanel on the root's layered pane is left to that panel.
		for (int i = lp.getComponentCount() - 1; i >= 0; i--) {
			if (lp.getComponent(i) instanceof LayeredPanel &&
				lp.getComponent(i).getBounds().contains(cp))
				return false;
		}

		return super.contains(x, y);
	}

	private boolean isOverNonLabel(int x, int y) {
		// Points outside the panel's own bounds are never claimed.
		if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
			return false;
		} else {
			Point p = new Point(x, y);
			JLayeredPane lp = owner.getRootPane().getLayeredPane();
			Point cp = SwingUtilities.convertPoint(this, p, owner.getRootPane().getContentPane());
	        Component c = SwingUtilities.getDeepestComponentAt(lp, cp.x, cp.y);
	        if (c != null && c instanceof JLabel) {
	        	return false;
	        } else {
	        	return true;
	        }
		}
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
		// Focus is taken on press so that later key events, such as Ctrl or space, reach this
		// panel.
		grabFocus();
		if (tool != null)
			tool.onMousePressed (arg0);
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
		if (tool != null)
			tool.onMouseReleased (arg0);
	}

	@Override
	public void mouseDragged(MouseEvent arg0) {
		if (tool != null)
			tool.onMouseDragged (arg0);
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
		if (tool != null)
			tool.onMouseEntered(arg0);
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
		if (tool != null)
			tool.onMouseExited(arg0);
	}

	@Override
	public void paint (Graphics g) {
		// The tool paints first, so child components are drawn over it.
		if (tool != null)
			tool.paint((Graphics2D) g);
		super.paint(g);
	}

	@Override
	public void keyPressed (KeyEvent ke) {
		if (tool != null) {
			// Space hides the overlay unless the tool handles the space key itself.
			if (ke.getKeyCode() == KeyEvent.VK_SPACE && !tool.handlesSpaceKey())
				setVisible(false);
			else
				tool.onKeyPressed(ke);
		}
	}

	@Override
	public void keyReleased (KeyEvent ke) {
		if (tool != null)
			tool.onKeyReleased(ke);	
	}
	
	@Override
	public void keyTyped (KeyEvent ke) {}

	public void setTool (Tool tool) {
		// The old StatefulTool is reset only when replaced by a non-null tool; setTool(null) keeps
		// its state.
		if (this.tool != null && this.tool instanceof StatefulTool && tool != null) {
			((StatefulTool) this.tool).reset();
		}
		this.tool = tool;
	}
	
	public Tool getTool() {
		return tool;
	}

	@Override
	public boolean isFocusable(){
		return true;
	}
	
	@Override
	public boolean isFocusTraversable() {
		return true;
	}
	
	@Override
	public void setVisible(boolean val) {
		setVisibleInternal(val, false);
	}
	
	/**
	 * Shows or hides the panel. When hiding and nowait is false, the focus
	 * goes back to the parent's content pane.
	 * 
	 * @param val
	 * @param nowait
	 */
	public void setVisibleInternal(boolean val, boolean nowait) {
		// When hiding without nowait as a root pane's glass pane, the focus goes to its content pane.
		if (!val && !nowait && getParent() instanceof JRootPane) {
			//put the focus back on the content pane
			((JRootPane) getParent()).getContentPane().requestFocus();
		}
		super.setVisible(val);
	}

	/**
	 * Sets the component excluded from hit testing.
	 * @param annot
	 */
	public void setExcluded (AnnotationComponent annot) {
		excludedComponent = annot;
	}
}
