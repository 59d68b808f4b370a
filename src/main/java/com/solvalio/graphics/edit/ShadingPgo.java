/*
 * Graphics object for an sh operator, which paints the whole current clip. Its bounds are the
 * clip, and moving wraps the operator in q cm Q. Recolouring maps the clip back into user space
 * and covers it with a filled shape after the operator.
 */
package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.document.Page;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.PaintShading;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Vector;

/**
 * A shading painted over the current clip (sh).
 */
public class ShadingPgo extends GraphicsObject {
	protected PaintShading element;

	public ShadingPgo(PaintShading element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, PgoListener listener) {
		super(g, resources, content, pgos, listener);
		this.element = element;
		updateBounds();
	}

	@Override
	protected Shape computeShape() {
		// sh paints everything inside the clip, so the clip is its area.
		return graphicsState.clipShape;
	}

	@Override
	public ContentOperator getOperator() {
		return element;
	}

	@Override
	public Object getValue() {
		return element.getShading();
	}

	@Override
	public void moveBy(double dx, double dy, Vector<Undoable> undo) {
		AffineTransform t = translationFor(dx, dy);
		if (t == null)
			return;
		// Only the operators change here; graphicsState and the bounds are not updated.
		PgoSupport.transform(operators, element, t, undo);
		notifyListeners(false, undo);
	}

	@Override
	public void applyAll(Vector<Undoable> undo) {
		insertPath(undo);
	}

	/**
	 * Covers the shaded area with the colour.
	 */
	@Override
	public void setColor(Color c, Page page) {
		// The clip is in display space, so the inverse transform takes it to the user space the
		// cover is drawn in; the undo records go into a local vector.
		PgoSupport.cover(operators, element, getInverseTransform().createTransformedShape(graphicsState.clipShape), c,
				new Vector<Undoable>());
	}

	@Override
	public void updateIndex(int index, Vector<Undoable> undo) {
		PgoSupport.move(operators, element, index, undo);
	}
}
