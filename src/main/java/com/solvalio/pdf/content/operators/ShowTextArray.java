/*
 * Shows text from a TJ array and is the base for Tj, ' and ". Painting and state replay both run
 * beginShow first, then work from the array or, when it is null, from getChars. Replay then moves
 * the text matrix by the glyph run's advance so later text starts where this text ends.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.util.Diagnostics;

import java.util.List;

/**
 * TJ: shows strings with position adjustments between them.
 */
public class ShowTextArray extends ContentOperator implements ContentElement {
	protected PdfArray array;

	public ShowTextArray(PdfArray array, List<?> operands) {
		this.array = array;
	}

	public PdfArray getArray() {
		return array;
	}

	@Override
	public void writeTo(ContentWriter out) throws PDFException {
		out.writeObject(array);
		out.writeOperator("TJ");
	}

	@Override
	public void paint(RenderContext ctx) {
		beginShow(ctx.getState());
		ctx.showText(getChars(), array);
	}

	/**
	 * What the operator does to the state before the string is shown (' and " move to the next
	 * line); nothing for TJ and Tj.
	 */
	public void beginShow(GraphicsState state) {
		// TJ and Tj show at the current position
	}

	/**
	 * Moves the text matrix past the text, as showing it does.
	 */
	@Override
	public void applyToState(GraphicsState state) {
		beginShow(state);
		TextState ts = state.textState;
		// beginShow has already run, so without a font the line move of ' or " still happens but
		// the text does not advance.
		if (ts.font == null)
			return;
		try {
			double advance = (array == null ? ts.font.getGlyphRun(ts, null, getChars()) : ts.font.getGlyphRun(ts, null, array)).getAdvance();
			// Writing mode 1 moves down by the advance; otherwise x moves by the advance times
			// ts.scale, so an advance of 10 with scale 0.5 moves 5.
			if (ts.font.getWritingMode() == 1)
				ts.getTextMatrix().translate(0, -advance);
			else
				ts.getTextMatrix().translate(advance * ts.scale, 0);
		} catch (RuntimeException e) {
			// A failure while measuring is logged and swallowed, leaving the matrix where
			// beginShow put it.
			Diagnostics.log(e);
		}
	}

	/**
	 * The codes of the string shown; null here, where the array holds them.
	 */
	public char[] getChars() {
		return null;
	}
}
