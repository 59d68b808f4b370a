/*
 * Compares annotations by the top-left corner of their bounds, for sorting in tab order. The
 * primary key is minY in row mode and minX in column mode, and the other key breaks ties. The
 * result is multiplied by direction.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.annotation.AnnotationPaintable;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/**
 * Orders annotations for tab traversal by position: "R" row order (top to bottom, then left to
 * right), "C" column order (left to right, then top to bottom). A negative direction reverses it.
 */
public class AnnotationSorter implements Comparator<AnnotationPaintable> {
	private final boolean byColumn;
	private final int direction;

	public AnnotationSorter(String method, int direction) {
		// Any method other than "C", including null, sorts by rows.
		this.byColumn = "C".equals(method); //$NON-NLS-1$
		// Normalized to 1 or -1; a direction of 0 counts as forward.
		this.direction = direction < 0 ? -1 : 1;
	}

	public static boolean supports(String method) {
		return "R".equals(method) || "C".equals(method); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public int compare(AnnotationPaintable o1, AnnotationPaintable o2) {
		Rectangle2D b1 = o1.getBounds();
		Rectangle2D b2 = o2.getBounds();
		// Bounds are flipped by the page height: y grows down the page.
		int rows = Double.compare(b1.getMinY(), b2.getMinY());
		int columns = Double.compare(b1.getMinX(), b2.getMinX());
		// Example in row mode: bounds at y 10, x 50 and at y 10, x 20 tie on rows, so the columns
		// decide and the second comes first.
		int result = byColumn ? (columns != 0 ? columns : rows) : (rows != 0 ? rows : columns);
		return direction * result;
	}
}
