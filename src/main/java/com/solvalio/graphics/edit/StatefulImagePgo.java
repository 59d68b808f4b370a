/*
 * Wraps an image graphics object so it also reports the marked-content begin operators around it.
 * The marker list is stored by reference at construction and getMarkers returns that same list, so
 * later changes by its owner show through.
 */
package com.solvalio.graphics.edit;

import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.ImageElement;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.util.List;
import java.util.Vector;

/**
 * A ImagePgo inside marked content.
 */
public class StatefulImagePgo extends ImagePgo implements MarkedRenderable {
	private List<BeginMarkedContent> markers;

	public StatefulImagePgo(ImageElement element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, PgoListener listener, List<BeginMarkedContent> markers) {
		super(element, g, resources, content, pgos, listener);
		this.markers = markers;
	}

	@Override
	public List<BeginMarkedContent> getMarkers() {
		return markers;
	}
}
