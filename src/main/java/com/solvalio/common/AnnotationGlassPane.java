/*
 * Gives a page view a see-through Swing layer whose children are placed by absolute position.
 */
package com.solvalio.common;

import javax.swing.JComponent;

/**
 * Transparent pane laid over a page view that holds the drag handles of the annotation being
 * edited. The handles place themselves, so it has no layout manager.
 */
public class AnnotationGlassPane extends JComponent {
	private static final long serialVersionUID = 1L;

	public AnnotationGlassPane() {
		setOpaque(false);
		// With no layout manager, the handles keep the bounds they set on themselves.
		setLayout(null);
	}
}
