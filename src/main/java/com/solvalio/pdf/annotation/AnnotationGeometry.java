package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.cache.HandleLocation;
import com.solvalio.pdf.font.cache.RenderedHandle;

import java.awt.Shape;

/**
 * Geometry an annotation exposes for placing handles: outline, zoom, rotation, size limits.
 */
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
	
	RenderedHandle createHandleAt(HandleLocation mouseLocation, float scale, float offset);
}
