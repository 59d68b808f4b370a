/*
 * Graphics object for an operator that paints into the unit square of its user space. Its bounds
 * are that square through the CTM. Moving wraps the operator in q cm Q and updates the CTM to
 * match, and recolouring paints a covering rectangle right after the operator. Reordering moves
 * the operator within the list.
 */
package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.document.Page;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.PaintObject;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

/**
 * An object painted into the unit square of its user space (an image).
 */
public class ObjectPgo extends GraphicsObject {
	protected PaintObject element;

	public ObjectPgo(PaintObject element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, PgoListener listener) {
		super(g, resources, content, pgos, listener);
		this.element = element;
		updateBounds();
	}

	@Override
	protected Shape computeShape() {
		// For a CTM of [200 0 0 100 50 50] this is the rectangle from (50, 50) to (250, 150).
		return graphicsState.ctm.createTransformedShape(new Rectangle2D.Double(0, 0, 1, 1));
	}

	@Override
	public ContentOperator getOperator() {
		return element;
	}

	@Override
	public Object getValue() {
		return element;
	}

	@Override
	public void moveBy(double dx, double dy, Vector<Undoable> undo) {
		AffineTransform t = translationFor(dx, dy);
		if (t == null)
			return;
		PgoSupport.transform(operators, element, t, undo);
		// Keeps the state in step with the q cm Q just inserted, so the new bounds are right.
		graphicsState.ctm.concatenate(t);
		updateBounds();
		notifyListeners(false, undo);
	}

	@Override
	public void applyAll(Vector<Undoable> undo) {
		insertPath(undo);
	}

	/**
	 * Covers the object with the colour.
	 */
	@Override
	public void setColor(Color c, Page page) {
		// The unit square is covered in user space right after the operator; the edits go into a
		// fresh vector, so no caller receives them for undo.
		PgoSupport.cover(operators, element, new Rectangle2D.Double(0, 0, 1, 1), c, new Vector<Undoable>());
	}

	@Override
	public void updateIndex(int index, Vector<Undoable> undo) {
		PgoSupport.move(operators, element, index, undo);
	}
}
