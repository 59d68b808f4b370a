/*
 * Base for painters that write the runs of a rich text field's styled document into an appearance
 * stream. Subclasses implement drawText for one element at a time, using defaults for attributes
 * the element lacks. firstFontName starts as null and is left to subclasses to set;
 * getFirstFontName returns it.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.cache.SegmentedFont;
import com.solvalio.pdf.support.AppearanceStreamBuilder;

import java.awt.Color;

import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

/**
 * Writes styled text (a Swing styled document of a rich text field) into an appearance stream,
 * one text element at a time.
 */
public abstract class StyledTextPainter {
	/** The style of text without attributes of its own. */
	protected final SimpleAttributeSet defaults;
	/** The resource name of the first font written, for the default appearance. */
	protected String firstFontName;

	public StyledTextPainter(SimpleAttributeSet defaults) {
		this.defaults = defaults;
	}

	public String getFirstFontName() {
		return firstFontName;
	}

	/**
	 * Writes the text of one element, starting at (startX, startY) in the stream's space.
	 */
	abstract void drawText(String text, Color color, AppearanceStreamBuilder target, SegmentedFont font, Element element, float startX, float startY);
}
