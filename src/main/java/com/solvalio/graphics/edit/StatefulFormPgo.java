/*
 * Form graphics object that also carries the marked content operators open around it, as
 * MarkedRenderable requires; everything else comes from FormPgo.
 */
package com.solvalio.graphics.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Vector;

/**
 * A FormPgo inside marked content.
 */
public class StatefulFormPgo extends FormPgo implements MarkedRenderable {
	/**
	 * The list as passed in, outermost marker first.
	 */
	private List<BeginMarkedContent> markers;

	public StatefulFormPgo(FormXObject element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, AffineTransform initialTransform, PgoListener listener, List<BeginMarkedContent> markers)
			throws PDFException {
		// The FormPgo constructor builds the children before markers is assigned, so getMarkers
		// returns null during that build.
		super(element, g, resources, content, pgos, initialTransform, listener);
		this.markers = markers;
	}

	@Override
	public List<BeginMarkedContent> getMarkers() {
		return markers;
	}
}
