/*
 * Describes where a run of text sits on a page. It is built either from a ready shape with its
 * quadrilaterals or from per-character quadrilaterals that it merges into one. The user-space
 * shape is kept as given, and getSelectionShape and getBounds map it through the stored transform
 * on every call. The transform is copied on the way in and on the way out, so callers cannot
 * change a position's mapping afterwards. The word gap is the only field that changes after
 * construction, and it starts as NaN.
 */
package com.solvalio.pdf;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * A piece of text on a page (a shown string, a word, a match) with its place: the area it covers
 * in PDF user space, as quadrilaterals (8 numbers each: upper left, upper right, lower left, lower
 * right, as in QuadPoints), the angle of its baseline, and the transform from user space to the
 * page's display space. Positions made from shown strings also know each character's
 * quadrilateral.
 */
public class TextPosition {
	private final String text;
	private final Shape pdfShape;
	private final double angle;
	private final AffineTransform transform;
	private final int pageNumber;
	private final double[] quads;
	private final String[] chars;
	private final double[] charQuads;
	private double wordGap = Double.NaN;

	public TextPosition(String text, Shape pdfSelectionShape, double angle, AffineTransform transform, int pageNumber, double[] quadrilaterals) {
		this.text = text;
		this.pdfShape = pdfSelectionShape;
		this.angle = angle;
		// A null transform becomes the identity, so display space then equals user space.
		this.transform = transform != null ? new AffineTransform(transform) : new AffineTransform();
		this.pageNumber = pageNumber;
		this.quads = quadrilaterals;
		this.chars = null;
		this.charQuads = null;
	}

	/**
	 * A position of characters on one baseline, from each character's text and quadrilateral.
	 */
	public TextPosition(String[] chars, double[] charQuads, AffineTransform transform, int pageNumber) {
		StringBuilder sb = new StringBuilder();
		for (String c : chars) {
			sb.append(c);
		}
		// Start of the last character's 8 numbers. chars needs at least one entry and charQuads at
		// least 8 numbers per character, or the indexing fails; for example, three characters give
		// last = 16.
		int last = (chars.length - 1) * 8;
		// Upper left and lower left come from the first character, and both right corners come
		// from the last. With two characters, upper right is charQuads[10], charQuads[11] and
		// lower right is charQuads[14], charQuads[15].
		double[] q = { charQuads[0], charQuads[1], charQuads[last + 2], charQuads[last + 3], charQuads[4], charQuads[5], charQuads[last + 6], charQuads[last + 7] };
		this.text = sb.toString();
		this.quads = q;
		this.pdfShape = toShape(q);
		// The baseline runs from lower left (q[4], q[5]) to lower right (q[6], q[7]). For example,
		// (0,0) to (0,10) gives atan2(10, 0) = pi/2, which is text running up the page.
		this.angle = Math.atan2(q[7] - q[5], q[6] - q[4]);
		this.transform = transform != null ? new AffineTransform(transform) : new AffineTransform();
		this.pageNumber = pageNumber;
		this.chars = chars;
		this.charQuads = charQuads;
	}

	/**
	 * The outline of quadrilaterals (8 numbers each).
	 */
	public static Shape toShape(double[] quads) {
		GeneralPath path = new GeneralPath();
		// Numbers past the last full group of 8 are ignored, and null yields an empty path.
		for (int i = 0; quads != null && i + 7 < quads.length; i += 8) {
			// QuadPoints order is not a walk around the edge, so the corners are visited lower
			// left, lower right, upper right, upper left; this keeps each outline from crossing
			// itself.
			path.moveTo(quads[i + 4], quads[i + 5]);
			path.lineTo(quads[i + 6], quads[i + 7]);
			path.lineTo(quads[i + 2], quads[i + 3]);
			path.lineTo(quads[i], quads[i + 1]);
			path.closePath();
		}
		return path;
	}

	public String getText() {
		return text;
	}

	/**
	 * The area of the text in PDF user space.
	 */
	public Shape getPDFSelectionShape() {
		return pdfShape;
	}

	/**
	 * The area of the text in the page's display space.
	 */
	public Shape getSelectionShape() {
		// Computed anew on each call, so the caller gets a fresh shape it may keep.
		return transform.createTransformedShape(pdfShape);
	}

	public Rectangle2D getBounds() {
		return getSelectionShape().getBounds2D();
	}

	/**
	 * The angle of the baseline in user space, in radians counter-clockwise.
	 */
	public double getAngle() {
		return angle;
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public double[] getPDFQuadrilaterals() {
		// Returns the stored array itself, not a copy.
		return quads;
	}

	/**
	 * The gap after a character (user space, along the baseline) beyond which a new word starts:
	 * the letter spacing and half a space of the font; NaN when not known.
	 */
	public double getWordGap() {
		return wordGap;
	}

	public void setWordGap(double wordGap) {
		this.wordGap = wordGap;
	}

	/**
	 * The number of characters with a known place (0 for positions made from a shape only).
	 */
	public int getCharCount() {
		return chars != null ? chars.length : 0;
	}

	public String getCharText(int i) {
		// chars is null for positions made from a shape, so check getCharCount first.
		return chars[i];
	}

	/**
	 * The quadrilateral of character i in user space (8 numbers).
	 */
	public double[] getCharQuad(int i) {
		double[] q = new double[8];
		// Copies the 8 numbers so the caller cannot alter the stored quads; i must be below
		// getCharCount.
		System.arraycopy(charQuads, i * 8, q, 0, 8);
		return q;
	}

	@Override
	public String toString() {
		return text;
	}
}
