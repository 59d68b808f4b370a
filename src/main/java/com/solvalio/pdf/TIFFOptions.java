/*
 * Immutable pair of a resolution in dots per inch and a compression scheme name; nothing here
 * checks either value.
 */
package com.solvalio.pdf;

/**
 * How pages are written as TIFF: resolution and compression scheme (for example "CCITT T.6",
 * "LZW", "Deflate", "JPEG", or null for none).
 */
public class TIFFOptions {
	private int dpi;
	private String compression;

	public TIFFOptions(int dpi, String compression) {
		this.dpi = dpi;
		this.compression = compression;
	}

	public int getDPI() {
		return dpi;
	}

	public String getCompression() {
		return compression;
	}
}
