package com.solvalio.pdf.text;

import com.solvalio.font.GlyphRun;

import java.awt.geom.AffineTransform;

/**
 * Receives the strings that content shows, as a content walk (RenderContext.collectText) meets
 * them.
 */
public interface TextListener {

	/**
	 * A shown string: its glyph run (positions in text space, Tc/Tw/TJ applied, before Th) and the
	 * transform from text space (Th and rise included) to the page's default user space.
	 */
	void showText(GlyphRun run, AffineTransform textToUser);
}
