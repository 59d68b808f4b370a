/*
 * Holds how an imported page is placed, in one of two forms. The five-number constructor gives
 * position, scales and rotation directly. The transform constructor instead stores a display-space
 * mapping and sets the numbers to the neutral 0, 0, 1, 1, 0, so a reader checks getSourceTransform
 * for null first.
 */
package com.solvalio.document.content;

import java.awt.geom.AffineTransform;

/**
 * Where an imported page goes: its top-left position and scale on the target page and a rotation
 * (radians) about the source crop box centre, or instead a transform from the target's display
 * space to the source's.
 */
public class ImportPlacement {
	private double x;
	private double y;
	private double scaleX;
	private double scaleY;
	private double rotation;
	/**
	 * Null for the five-number form; when set, it takes the place of the position, scales and
	 * rotation.
	 */
	private AffineTransform sourceTransform;

	public ImportPlacement(double x, double y, double scaleX, double scaleY, double rotation) {
		this.x = x;
		this.y = y;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.rotation = rotation;
	}

	public ImportPlacement(AffineTransform sourceTransform) {
		this(0, 0, 1, 1, 0);
		this.sourceTransform = sourceTransform;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getScaleX() {
		return scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	public double getRotation() {
		return rotation;
	}

	public AffineTransform getSourceTransform() {
		return sourceTransform;
	}
}
