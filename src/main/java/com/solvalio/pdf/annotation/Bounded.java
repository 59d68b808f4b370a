package com.solvalio.pdf.annotation;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Access to the defining points and the bounds of an annotation.
 */
public interface Bounded {
	/**
	 * Returns the points that define this component.
	 * @return The points that define this component.
	 */
	Point2D[] getPoints();
	
	/**
	 * Updates the annotation bounds. 
	 */
	void setPageBounds(Rectangle2D bounds);
	
	/**
	 * Returns this annotation's bounds.
	 */
	Rectangle2D getPageBounds();
}
