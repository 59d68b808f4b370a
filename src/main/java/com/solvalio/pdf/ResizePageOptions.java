/*
 * A mutable options holder. Defaults: no new media box, scale 1, auto scale and centring off, zero
 * offsets and rotation, and fitToMedia off.
 */
package com.solvalio.pdf;

import java.awt.geom.Rectangle2D;

/**
 * How Page.resize changes a page: the new media box (null keeps it), a scale (or auto scale to fit
 * the old box into the new one), centring or explicit offsets, a rotation of the content about the
 * crop box centre, and whether the crop box becomes the new media box.
 */
public class ResizePageOptions {
	private Rectangle2D mediaBox;
	/**
	 * 1 keeps the content at its current size.
	 */
	private double scale = 1;
	private boolean autoScale;
	private boolean center;
	private double xOffset;
	private double yOffset;
	/**
	 * In radians; 0 leaves the content unrotated.
	 */
	private double rotation;
	private boolean fitToMedia;

	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	public void setMediaBox(Rectangle2D mediaBox) {
		this.mediaBox = mediaBox;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public boolean isAutoScale() {
		return autoScale;
	}

	public void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}

	public boolean isCenter() {
		return center;
	}

	public void setCenter(boolean center) {
		this.center = center;
	}

	/**
	 * Used when neither centring nor auto scale is on.
	 */
	public double getXOffset() {
		return xOffset;
	}

	public double getYOffset() {
		return yOffset;
	}

	/**
	 * Both offsets are always set together.
	 */
	public void setOffset(double x, double y) {
		this.xOffset = x;
		this.yOffset = y;
	}

	/**
	 * In radians.
	 */
	public double getRotation() {
		return rotation;
	}

	/**
	 * For example, Math.PI / 2 is a quarter turn.
	 */
	public void setRotation(double radians) {
		this.rotation = radians;
	}

	public boolean isFitToMedia() {
		return fitToMedia;
	}

	public void setFitToMedia(boolean fitToMedia) {
		this.fitToMedia = fitToMedia;
	}
}
