package com.solvalio.pdf.ui;

import java.awt.Color;

import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Highlight painters of the text editors laid over a page.
 */
public class HighlightPainters {
	/**
	 * Selection painter in a translucent blue, so the page and the selected text stay visible
	 * under it.
	 */
	public static final Highlighter.HighlightPainter DefaultPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(51, 153, 255, 96));
}
