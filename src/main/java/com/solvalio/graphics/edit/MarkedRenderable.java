package com.solvalio.graphics.edit;

import com.solvalio.pdf.content.operators.BeginMarkedContent;

import java.util.List;

/**
 * A graphics object inside marked content.
 */
public interface MarkedRenderable {
	/**
	 * The marked content operators open around the object, outermost first.
	 */
	List<BeginMarkedContent> getMarkers();
}
