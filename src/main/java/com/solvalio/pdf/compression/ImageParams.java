package com.solvalio.pdf.compression;

/**
 * How an image is stored in a PDF: its compression and, for JPEG, its quality.
 */
public class ImageParams {
	/**
	 * Uncompressed samples.
	 */
	public static final int NONE = 0;
	/**
	 * JPEG (DCTDecode), lossy, with the quality.
	 */
	public static final int JPEG = 1;
	/**
	 * Black and white: one bit per pixel, Flate compressed.
	 */
	public static final int BILEVEL = 3;
	/**
	 * Lossless Flate (zip) compression.
	 */
	public static final int FLATE = 4;

	private int compression;
	private float quality;

	/**
	 * @param compression
	 *            NONE, JPEG, BILEVEL or FLATE; other values mean FLATE
	 * @param quality
	 *            0 to 1, for JPEG; 0 takes 0.8
	 */
	public ImageParams(int compression, float quality) {
		this.compression = compression;
		this.quality = quality;
	}

	public int getCompression() {
		return compression;
	}

	public float getQuality() {
		return quality <= 0 || quality > 1 ? 0.8f : quality;
	}
}
