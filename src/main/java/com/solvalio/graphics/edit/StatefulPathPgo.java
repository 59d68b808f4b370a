/*
 * Wraps a path graphics object so it also reports the marked-content begin operators that enclose
 * it. The marker list is held by reference from construction, and getMarkers hands back that same
 * list unchanged.
 */
package com.solvalio.graphics.edit;

import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.util.List;
import java.util.Vector;

/**
 * A PathPgo inside marked content.
 */
public class StatefulPathPgo extends PathPgo implements MarkedRenderable {
	private List<BeginMarkedContent> markers;

	public StatefulPathPgo(PaintPath element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, PgoListener listener, List<BeginMarkedContent> markers) {
		super(element, g, resources, content, pgos, listener);
		this.markers = markers;
	}

	@Override
	public List<BeginMarkedContent> getMarkers() {
		return markers;
	}
}
