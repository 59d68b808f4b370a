/*
 * Holds one flag for building images from image XObjects. It starts false until
 * setDeviceColor(true), and this class only stores it.
 */
package com.solvalio.pdf.support;

/**
 * Options for building an image from an image XObject outside the image cache
 * (ImageFactory.createImage): whether an ICC-based colour space is replaced by the device space
 * with the same number of components.
 */
public class ImageOptions {
	private boolean deviceColor;

	public boolean isDeviceColor() {
		return deviceColor;
	}

	public void setDeviceColor(boolean deviceColor) {
		this.deviceColor = deviceColor;
	}
}
