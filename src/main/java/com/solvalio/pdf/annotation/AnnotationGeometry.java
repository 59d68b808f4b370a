/*
 * Declares the geometry an annotation exposes to the viewer: outline, label, zoom, rotation, size
 * limits, and creation of a drag handle at a mouse point.
 */
package com.solvalio.pdf.annotation;

import java.awt.geom.Point2D;
import java.awt.Shape;

public interface AnnotationGeometry {
	
	Shape getOutline();
	
	boolean isVisibleOnPage();
	
	String getLabel();
	
	double getZoom();
	
	int getRotation();
	
	int getMinWidth();
	
	int getMaxWidth();
	
	int getMinHeight();
	
	int getMaxHeight();
	
	DragHandle createHandleAt(Point2D mouseLocation, float scale, float offset);
}
