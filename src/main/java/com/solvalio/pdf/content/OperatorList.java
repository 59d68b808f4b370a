/*
 * Keeps a content stream's operators in order and lets the whole list act as one content element.
 * Painting hands the list to the render context. Writing sends each operator in turn to a
 * ContentWriter, and toBytes() wraps that to produce content stream bytes.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ContentElement;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.Vector;

/**
 * The operators of a content stream in order. As a whole the list paints like the content it
 * came from.
 */
public class OperatorList<T extends ContentOperator> extends Vector<T> implements ContentElement {
	private static final long serialVersionUID = 1L;

	public OperatorList() {
	}

	public OperatorList(int capacity) {
		super(capacity);
	}

	/**
	 * Runs the operators on the context inside a save/restore pair.
	 */
	@Override
	public void paint(RenderContext ctx) {
		// The context's render() supplies the save/restore pair and recovers from unbalanced q/Q
		// and failing operators.
		ctx.render(this);
	}

	/**
	 * Writes every operator.
	 */
	public void writeTo(ContentWriter out) throws PDFException {
		for (int i = 0; i < size(); i++)
			get(i).writeTo(out);
	}

	/**
	 * The content stream bytes of the operators.
	 */
	public byte[] toBytes() throws PDFException {
		// A fresh writer per call, so repeated calls produce the same bytes if the list has not
		// changed.
		ContentWriter out = new ContentWriter();
		writeTo(out);
		return out.toBytes();
	}
}
