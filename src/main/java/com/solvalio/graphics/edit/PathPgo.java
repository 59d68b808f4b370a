/*
 * Graphics object for a painted path whose operator decides whether it is filled, stroked or both.
 * Its bounds are the path through the CTM, outlined by the stroke when stroked. Changing fill or
 * stroke rewrites the operator with an undo record, and moving transforms the path itself.
 * Redaction removes, cuts or clips the path depending on how it is painted.
 */
package com.solvalio.graphics.edit;

import com.solvalio.core.undo.Undoable;
import com.solvalio.document.Page;
import com.solvalio.history.operations.ShapeOperation;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.processing.GraphicsState;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

/**
 * A painted path.
 */
public class PathPgo extends StrokeFillPgo {
	protected PaintPath element;

	public PathPgo(PaintPath element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, PgoListener listener) {
		super(g, resources, content, pgos, listener);
		this.element = element;
		updateBounds();
	}

	@Override
	protected Shape computeShape() {
		Shape s = element.getPath();
		// A stroked path's bounds include the stroke outline, so a wide line reaches beyond its
		// path.
		if (element.isStroked())
			s = graphicsState.getStroke(1).createStrokedShape(s);
		return graphicsState.ctm.createTransformedShape(s);
	}

	@Override
	public ContentOperator getOperator() {
		return element;
	}

	/**
	 * The path in user space.
	 */
	@Override
	public Object getValue() {
		return element.getPath();
	}

	@Override
	public boolean hasFill() {
		return element.isFilled();
	}

	@Override
	public boolean hasStroke() {
		return element.isStroked();
	}

	@Override
	public void setFilled(boolean filled, Vector<Undoable> undo) {
		setPainting(filled, hasStroke(), undo);
	}

	@Override
	public void setStroked(boolean stroked, Vector<Undoable> undo) {
		setPainting(hasFill(), stroked, undo);
	}

	private void setPainting(boolean fill, boolean stroke, Vector<Undoable> undo) {
		String old = element.getOperator();
		// Fill and stroke give B and fill only gives f, both keeping the even-odd * of the old
		// operator; stroke only gives S and neither gives n. For example "f*" with stroke turned
		// on becomes "B*", and "B*" with fill turned off becomes "S".
		String op = fill ? (stroke ? "B" : "f") + (old.endsWith("*") ? "*" : "") : stroke ? "S" : "n";
		// The record is added before the change and holds the old operator for undo.
		undo.add(new PaintOperatorEdit(element, old, op));
		element.setOperator(op);
		updateBounds();
		notifyListeners(false, undo);
	}

	@Override
	public void moveBy(double dx, double dy, Vector<Undoable> undo) {
		AffineTransform t = translationFor(dx, dy);
		if (t == null)
			return;
		// The translation goes into the path coordinates rather than a cm operator, and is
		// recorded as a ShapeOperation.
		GeneralPath moved = new GeneralPath(t.createTransformedShape(element.getPath()));
		undo.add(new ShapeOperation(element, element.getPath(), moved));
		element.setPath(moved);
		applyTransform(t, undo);
		updateBounds();
		notifyListeners(false, undo);
	}

	/**
	 * Puts the object's clip path into the operators where it needs one.
	 */
	@Override
	public void applyAll(Vector<Undoable> undo) {
		insertPath(undo);
	}

	@Override
	public void setColor(Color c, Page page) {
		Vector<Undoable> undo = new Vector<Undoable>();
		// Fill and stroke are recoloured separately; the undo records are collected locally and
		// not passed on.
		if (hasFill())
			applyColor(c, true, undo);
		if (hasStroke())
			applyColor(c, false, undo);
	}

	@Override
	public void updateIndex(int index, Vector<Undoable> undo) {
		PgoSupport.move(operators, element, index, undo);
	}

	/**
	 * A filled path loses the area; a stroked one is clipped so the area shows nothing of it.
	 */
	@Override
	public void redact(Shape area) {
		// The area comes in display space and is mapped into the path's user space.
		Shape user = getInverseTransform().createTransformedShape(area);
		if (user.contains(element.getPath().getBounds2D())) {
			// A path lying wholly inside the area is taken out of the operators, with no undo
			// record.
			PgoSupport.remove(operators, element, null);
		} else if (!element.isStroked()) {
			Area a = new Area(element.getPath());
			// An operator ending in * fills by the even-odd rule, so the area is built with that
			// rule to match.
			if (element.getOperator().endsWith("*"))
				a = new Area(evenOdd(element.getPath()));
			a.subtract(new Area(user));
			element.setPath(a);
		} else {
			Rectangle2D all = element.getPath().getBounds2D().createUnion(user.getBounds2D());
			// The kept region spans the path and the area, grown by twice the line width on every
			// side so no stroke outside the area is cut off; the area itself is then subtracted.
			all.add(all.getMaxX() + graphicsState.getLineWidth() * 2, all.getMaxY() + graphicsState.getLineWidth() * 2);
			all.add(all.getMinX() - graphicsState.getLineWidth() * 2, all.getMinY() - graphicsState.getLineWidth() * 2);
			Area keep = new Area(all);
			keep.subtract(new Area(user));
			// Q goes in after the path first, so i still points to the path; the kept region and q
			// then go in at i, giving q, region, path, Q.
			int i = operators.indexOf(element);
			operators.add(i + 1, new RestoreState());
			operators.add(i, new PathOperator(new GeneralPath(keep)));
			operators.add(i, new SaveState());
		}
		updateBounds();
	}

	private static GeneralPath evenOdd(Shape s) {
		// Area follows the winding rule of the path it is built from, so the copy carries
		// WIND_EVEN_ODD.
		GeneralPath p = new GeneralPath(s);
		p.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		return p;
	}
}
