/*
 * Common code for annotations drawn through a list of vertices. After editing the points,
 * refreshPath refits the bounds, writes Vertices in PDF space and rebuilds the path; reading calls
 * loadVertices after the common properties. The appearance paints a freshly built path with the
 * annotation and interior colors and the border stroke, turned by the rotation that
 * updateTransform sets.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.AppearanceStreamBuilder;

import java.awt.AlphaComposite;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Base of the polygon and polyline annotations: vertices (page space, y down), the path through
 * them relative to the bounds, the intent (subtype) and measurements.
 */
public abstract class PolyAnnotation extends MarkupAnnotation {
	protected PointList points = new PointList();
	protected GeneralPath path = new GeneralPath();
	/** The intent, such as PolygonCloud or PolygonDimension. */
	protected String subtype;
	protected double signedArea;
	/**
	 * Identity until updateTransform runs.
	 */
	private AffineTransform rotation = new AffineTransform();

	public PolyAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
	}

	public PolyAnnotation(String contents, FontLoader doc) {
		super(contents, doc);
	}

	/** The path through the points, relative to the bounds origin. */
	protected abstract GeneralPath buildPath();

	/** The localized name of this kind of annotation. */
	public abstract String getDescription();

	public abstract boolean isDimension();

	/** Rewrites the contents of a measuring annotation with its measurement. */
	public abstract void updateContents();

	@Override
	public String getAnnotType() {
		return getDescription();
	}

	public PointList getPoints() {
		return points;
	}

	/**
	 * Fits the bounds around the points (with the border width around them), writes Vertices
	 * and Rect and rebuilds the path.
	 */
	public void refreshPath() {
		// With no points the bounds and Vertices are left alone, but the path is still rebuilt.
		if (points.size() > 0) {
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (int i = 0; i < points.size(); i++) {
				Point2D p = points.get(i);
				minX = Math.min(minX, p.getX());
				minY = Math.min(minY, p.getY());
				maxX = Math.max(maxX, p.getX());
				maxY = Math.max(maxY, p.getY());
			}
			// Cloud bumps reach out about intensity * 4 beyond the edges.
			double m = getBorderWidth() + (borderStyle == 'C' ? intensity * 4 : 0);
			// The margin is the border width, plus intensity * 4 for a cloudy (C) border: width 1
			// and intensity 2 give 9 on each side.
			setRect(minX - m, minY - m, maxX - minX + 2 * m, maxY - minY + 2 * m);
			writeVertices();
		}
		path = buildPath();
		invalidateAppearance();
	}

	/** Writes the points into Vertices, in PDF space. */
	protected void writeVertices() {
		PdfArray v = new PdfArray();
		for (int i = 0; i < points.size(); i++) {
			v.add(new RealNumber(points.get(i).getX()));
			v.add(new RealNumber(pageHeight - points.get(i).getY()));
		}
		annotDict.put("Vertices", v);
	}

	@Override
	public void setPageHeight(double newPageHeight) {
		super.setPageHeight(newPageHeight);
		// Vertices hold y values flipped by the page height, so they are rewritten for the new
		// one.
		writeVertices();
	}

	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		super.loadProperties(dict, res, dests, pageHeight);
		loadVertices(dict, res, dests, pageHeight);
	}

	/** Builds the path once the subclass has read the points. */
	protected void loadVertices(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		path = buildPath();
	}

	/**
	 * Turns the path by the rotation (degrees) about the center of the bounds. Called when read,
	 * so the appearance read with it stays.
	 */
	public void updateTransform() {
		// The pivot is the center of the bounds in local coordinates: bounds 100 by 40 turn about
		// (50, 20). The bounds must already be set when this runs.
		rotation = AffineTransform.getRotateInstance(Math.toRadians(pendingCount), bounds.width / 2, bounds.height / 2);
	}

	@Override
	public AffineTransform getTransform() {
		return rotation;
	}

	/** True when going from p0 to p1 turns clockwise on the page around the center of the points. */
	protected boolean isClockwise(Point2D p0, Point2D p1) {
		double cx = 0, cy = 0;
		for (int i = 0; i < points.size(); i++) {
			// The center is the average of the points; with none it stays (0, 0).
			cx += points.get(i).getX() / points.size();
			cy += points.get(i).getY() / points.size();
		}
		// Cross product of the two offsets from the center; in y-down page space a positive value
		// is clockwise on screen. Example: center (0, 0), p0 (1, 0), p1 (0, 1) gives 1, so true.
		return (p0.getX() - cx) * (p1.getY() - cy) - (p0.getY() - cy) * (p1.getX() - cx) > 0;
	}

	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		if (getOpacity() < 1.0f)
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		builder.setColor(getColor());
		builder.setFillColor(getInteriorColor());
		builder.setStroke(getDashStroke());
		// The path is built afresh rather than taken from the path field, then turned by the
		// rotation before the outline is taken.
		builder.fillShape(getOutline(rotation.createTransformedShape(buildPath())));
	}
}
