/*
 * An ordered list of points whose modified flag turns on with every add or remove and turns off
 * only through setModified, so a caller can tell whether the points need writing back.
 */
package com.solvalio.pdf.annotation;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * The points of a polygon, polyline or cloud, with a flag that tells whether they changed since
 * they were read.
 */
public class PointList {
	private final Vector<Point2D> points = new Vector<Point2D>();
	private boolean modified;

	public void add(double x, double y) {
		points.add(new Point2D.Double(x, y));
		modified = true;
	}

	public Point2D get(int index) {
		return points.get(index);
	}

	public void remove(int index) {
		points.remove(index);
		modified = true;
	}

	public int size() {
		return points.size();
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
