package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;

/**
 * Something that marks the page when it runs: painting operators (paths, text, images, shadings,
 * forms), and operator lists drawn as a whole.
 */
public interface ContentElement {
	/**
	 * Paints onto the context with its current graphics state.
	 */
	void paint(RenderContext ctx);
}
