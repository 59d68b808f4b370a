/*
 * Pairs two public, mutable fields so one call can return both values; nothing here checks them.
 */
package com.solvalio.pdf.support;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A page's transform into display space and the display size it gives (see
 * CharUtils.computePageTransform).
 */
public class PageTransform {
	public AffineTransform transform;
	public Point2D size;
}
