/*
 * Callbacks around a transform, each given a zoom factor and the AffineTransform.
 */
package com.solvalio.pdf.ui;

import java.awt.geom.AffineTransform;

public interface TransformListener {
	void preTransform (double zoomFactor, AffineTransform transform);
	
	void postTransform (double zoomFactor, AffineTransform transform);
}
