/*
 * Process-wide rendering settings held in static fields, with no synchronization.
 */
package com.solvalio.pdf;

import java.awt.RenderingHints;

/**
 * Settings for rendering pages: whether comments (annotations other than widgets) are drawn, the
 * memory an image may use while it is painted, and the Java2D rendering hints.
 */
public class PDFRenderHints {
	private static boolean renderComments = true;
	/**
	 * The default image budget is 16 MB.
	 */
	private static int imagePaintingMemoryMB = 16;
	private static RenderingHints renderingHints;

	static {
		// By default: antialiasing, quality rendering, bilinear interpolation and antialiased
		// text.
		renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	public static boolean isRenderComments() {
		return renderComments;
	}

	public static void setRenderComments(boolean b) {
		renderComments = b;
	}

	public static int getImagePaintingMemoryMB() {
		return imagePaintingMemoryMB;
	}

	public static void setImagePaintingMemoryMB(int mb) {
		imagePaintingMemoryMB = mb;
	}

	public static RenderingHints getRenderingHints() {
		// Returns the shared object itself, so changes made to it reach every later reader.
		return renderingHints;
	}

	public static void setRenderingHints(RenderingHints hints) {
		renderingHints = hints;
	}
}
