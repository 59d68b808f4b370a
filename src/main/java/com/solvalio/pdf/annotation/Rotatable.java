/*
 * Lets callers read and set an annotation's rotation in degrees, and get the transform that
 * applies that rotation to the appearance.
 */
package com.solvalio.pdf.annotation;

import java.awt.geom.AffineTransform;

/**
 * An annotation whose appearance can be turned.
 */
public interface Rotatable {
	/** The rotation in degrees. */
	int getRotation();

	void setRotation(int degrees);

	/** The transform that turns the appearance. */
	AffineTransform getRotationTransform();
}
