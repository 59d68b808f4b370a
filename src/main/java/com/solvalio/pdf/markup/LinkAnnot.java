/*
 * Declares the highlight mode of a link annotation, read and set as a name string.
 */
package com.solvalio.pdf.markup;

/**
 * A link annotation: its highlight mode (H entry: N, I, O or P) names how it reacts when
 * clicked.
 */
public interface LinkAnnot {
	String getHighlightName();

	void setHighlightName(String mode);
}
