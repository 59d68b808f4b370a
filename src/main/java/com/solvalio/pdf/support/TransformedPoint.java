/*
 * Mutable holder pairing a point with an affine transform.
 */
package com.solvalio.pdf.support;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class TransformedPoint {
	public AffineTransform transform;
	public Point2D point;
}
