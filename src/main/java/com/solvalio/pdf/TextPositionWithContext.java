/*
 * Wraps a search match with its surrounding text by copying the match's text, shape, angle,
 * transform, page and quadrilaterals into a new position.
 */
package com.solvalio.pdf;

/**
 * A search match with the text around it: the context and where the match starts in it.
 */
public class TextPositionWithContext extends TextPosition {
	private final String context;
	private final int offset;

	public TextPositionWithContext(TextPosition match, String context, int offset) {
		// Per-character data and the word gap are not passed on, so the result reports 0
		// characters and a NaN gap.
		super(match.getText(), match.getPDFSelectionShape(), match.getAngle(), match.getTransform(), match.getPageNumber(), match.getPDFQuadrilaterals());
		this.context = context;
		this.offset = offset;
	}

	public String getContext() {
		return context;
	}

	/**
	 * The index of the match in the context.
	 */
	public int getOffset() {
		return offset;
	}
}
