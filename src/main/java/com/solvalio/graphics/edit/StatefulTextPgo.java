/*
 * Wraps a text graphics object so it also reports the marked-content begin operators that enclose
 * it. The marker list is stored by reference at construction, and getMarkers returns that same
 * list unchanged.
 */
package com.solvalio.graphics.edit;

import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.ShowTextArray;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.util.List;
import java.util.Vector;

/**
 * A TextPgo inside marked content.
 */
public class StatefulTextPgo extends TextPgo implements MarkedRenderable {
	private List<BeginMarkedContent> markers;

	public StatefulTextPgo(ShowTextArray element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, PgoListener listener, List<BeginMarkedContent> markers) {
		super(element, g, resources, content, pgos, listener);
		this.markers = markers;
	}

	@Override
	public List<BeginMarkedContent> getMarkers() {
		return markers;
	}
}
