/*
 * The base type for every content stream operator, giving each one three uses: writeTo serialises
 * it, applyToState replays its effect on a GraphicsState, and execute runs it against a
 * RenderContext. By default execute sends painting elements to paint and all other operators to
 * applyToState, so a subclass that only changes state needs to override applyToState alone. copy
 * makes a shallow clone, and TextState overrides it to copy its matrices.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.util.Diagnostics;

/**
 * One operator of a content stream, with its operands. An operator writes itself back in content
 * stream syntax, changes a graphics state as it does when the content is walked, and runs on a
 * render context when the content is drawn.
 */
public abstract class ContentOperator implements Cloneable {

	/**
	 * Writes the operands and the operator.
	 */
	public abstract void writeTo(ContentWriter out) throws PDFException;

	/**
	 * Runs the operator on a render context: painting operators paint, the others change the
	 * context's graphics state.
	 */
	public void execute(RenderContext ctx) {
		// Because of the instanceof test, this method never calls applyToState on a
		// ContentElement.
		if (this instanceof ContentElement)
			((ContentElement) this).paint(ctx);
		else
			applyToState(ctx.getState());
	}

	/**
	 * Changes the graphics state the way the operator does. Operators that do not change what is
	 * drawn (marked content, rendering intent, halftones...) leave it as it is.
	 */
	public void applyToState(GraphicsState state) {
	}

	/**
	 * A shallow copy of this operator.
	 */
	public ContentOperator copy() {
		try {
			return (ContentOperator) clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen while the class implements Cloneable, so it is rethrown as an
			// unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The operator in content stream syntax.
	 */
	@Override
	public String toString() {
		ContentWriter out = new ContentWriter();
		try {
			writeTo(out);
		} catch (PDFException e) {
			// A failed write is logged, and whatever was written before the failure is still
			// returned.
			Diagnostics.log(e);
		}
		// new String decodes with the platform default charset, and trim removes leading and
		// trailing whitespace.
		return new String(out.toBytes()).trim();
	}
}
