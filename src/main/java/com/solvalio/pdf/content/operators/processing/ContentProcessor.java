/*
 * Replays a content operator list against a graphics state and a save stack without drawing, so
 * subclasses can learn the state in effect at each operator. process dispatches each operator: q
 * and Q push and pop copies, forms recurse through processForm, and every other operator reaches
 * processElement if it paints and then changes the state. Forms and nested calls share the one
 * stack, and each call leaves it at the depth it began with.
 */
package com.solvalio.pdf.content.operators.processing;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ContentElement;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.ShowTextArray;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Stack;

/**
 * Walks an operator list keeping the graphics state, without drawing. Subclasses see each
 * operator (processItem), each painting operator (processElement) and each form XObject
 * (processForm) with the state in effect at that point.
 */
public class ContentProcessor {
	protected GraphicsState graphicsState;
	private Stack<GraphicsState> stack = new Stack<GraphicsState>();

	/**
	 * Starts with the CTM mapping the content's user space to display space (y down from the
	 * top of the box), clipped to the box.
	 */
	public ContentProcessor(Rectangle2D cropBox) {
		graphicsState = new GraphicsState();
		// Flips y so that the top of the box maps to 0: with a box reaching 792, user y 792
		// becomes 0 and y 0 becomes 792.
		graphicsState.ctm = new AffineTransform(1, 0, 0, -1, 0, cropBox.getMaxY());
		graphicsState.clipShape = graphicsState.ctm.createTransformedShape(cropBox);
	}

	public ContentProcessor(GraphicsState g) {
		// Works on a copy, so the caller's state is left as it was.
		graphicsState = g.copy();
	}

	public void process(List<? extends ContentOperator> content) throws PDFException {
		// Saves below base belong to an outer call, so a stray Q cannot pop them, and saves this
		// call leaves open are undone at the end.
		int base = stack.size();
		for (int i = 0; i < content.size(); i++) {
			ContentOperator op = content.get(i);
			processItem(op);
			if (op instanceof SaveState) {
				stack.push(graphicsState.copy());
			} else if (op instanceof RestoreState) {
				if (stack.size() > base)
					graphicsState = stack.pop();
			} else if (op instanceof FormXObject) {
				processForm((FormXObject) op);
			} else {
				if (op instanceof ContentElement)
					processElement((ContentElement) op);
				// processElement runs first, so it sees the state from before the operator's own
				// change.
				op.applyToState(graphicsState);
			}
		}
		while (stack.size() > base)
			graphicsState = stack.pop();
	}

	/**
	 * Sees every operator before the state changes for it; does nothing here.
	 */
	protected void processItem(ContentOperator item) {
	}

	/**
	 * Sees each painting operator other than a form; does nothing here.
	 */
	protected void processElement(ContentElement element) throws PDFException {
	}

	/**
	 * Walks the form's operators under its matrix, clipped to its box.
	 */
	protected void processForm(FormXObject form) throws PDFException {
		if (form.getContent() == null)
			return;
		// The saved copy owns its own CTM, so concatenating into the current one below does not
		// alter it.
		stack.push(graphicsState.copy());
		AffineTransform m = form.getContent().getMatrix();
		graphicsState.ctm.concatenate(m);
		Rectangle2D box = form.getContent().getBBox();
		if (box != null)
			graphicsState.clipShape = com.solvalio.pdf.support.CharUtils.clip(graphicsState.clipShape,
					graphicsState.ctm.createTransformedShape(box));
		process(form.getContent().getOperators());
		graphicsState = stack.pop();
	}

	/**
	 * True for text that paints nothing (render modes 3 and 7, or no font), so no object needs
	 * to stand for it.
	 */
	protected boolean isTextHandled(ShowTextArray text) {
		return graphicsState.textState.font == null || graphicsState.textState.renderMode == 3
				|| graphicsState.textState.renderMode == 7;
	}
}
