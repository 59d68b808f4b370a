/*
 * Pairs a selection's text with the positions it covers. It merges their outlines on demand into
 * one area, either in user space or, through the first position's transform, in display space.
 */
package com.solvalio.pdf;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.Vector;

/**
 * Selected text of a page: the text and its pieces, one per line.
 */
public class TextSelection {
	private final String text;
	private final Vector<TextPosition> positions;

	public TextSelection(String text, Vector<TextPosition> positions) {
		this.text = text;
		this.positions = positions;
	}

	public String getText() {
		return text;
	}

	public Vector<TextPosition> getPositions() {
		return positions;
	}

	public boolean isEmpty() {
		return positions.isEmpty();
	}

	/**
	 * The selected area in PDF user space.
	 */
	public Shape getPDFSelectionShape() {
		Area area = new Area();
		for (TextPosition p : positions) {
			// The Area union merges overlapping line outlines into one region; an empty list
			// yields an empty area.
			area.add(new Area(p.getPDFSelectionShape()));
		}
		return area;
	}

	/**
	 * The selected area in the page's display space.
	 */
	public Shape getSelectionShape() {
		// Every position is mapped with the first one's transform, so all of them are expected on
		// one page; with no positions the identity is used.
		AffineTransform t = positions.isEmpty() ? new AffineTransform() : positions.get(0).getTransform();
		return t.createTransformedShape(getPDFSelectionShape());
	}
}
