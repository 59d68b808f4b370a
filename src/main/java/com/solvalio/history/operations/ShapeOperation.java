/*
 * Records a path change the caller has already made, keeping the shapes before and after; undo and
 * redo write one of them back into the operator.
 */
package com.solvalio.history.operations;

import com.solvalio.core.undo.Undoable;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.PaintPath;
import com.solvalio.pdf.content.operators.PathOperator;

import java.awt.Shape;

/**
 * The path of a clip or painted path replaced (the change itself is done by the caller).
 */
public class ShapeOperation implements Undoable {
	private ContentOperator path;
	private Shape oldShape;
	private Shape newShape;
	/**
	 * A free label set and read through Undoable; nothing in this class uses it.
	 */
	private String value;

	public ShapeOperation(ContentOperator path, Shape oldShape, Shape newShape) {
		this.path = path;
		this.oldShape = oldShape;
		this.newShape = newShape;
	}

	private void set(Shape s) {
		// Only path and paint-path operators take a shape; for any other operator undo and redo
		// change nothing.
		if (path instanceof PathOperator)
			((PathOperator) path).setPath(s);
		else if (path instanceof PaintPath)
			((PaintPath) path).setPath(s);
	}

	@Override
	public void undo() {
		set(oldShape);
	}

	@Override
	public void redo() {
		set(newShape);
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
