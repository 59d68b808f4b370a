/*
 * Adapts a Java Raster to PixelSource: each readRow copies the next raster row, top to bottom, as
 * interleaved samples, keeping the first components bands of each pixel.
 */
package com.solvalio.pdf.image;

import java.awt.image.Raster;

/**
 * The rows of a decoded Java raster as samples: the first components bands of each pixel.
 */
public class BufferedRaster implements PixelSource {
	private Raster raster;
	private int components;
	private int bpc;
	/**
	 * Index of the next row to hand out; only readRow advances it.
	 */
	private int y;
	private int[] row;

	public BufferedRaster(Raster raster) {
		this(raster, raster.getNumBands(), raster.getSampleModel().getSampleSize(0));
	}

	public BufferedRaster(Raster raster, int components, int bpc) {
		this.raster = raster;
		this.components = components;
		this.bpc = bpc;
		// Buffer for one full raster row with all its bands, reused on every call.
		row = new int[raster.getWidth() * raster.getNumBands()];
	}

	@Override
	public void readRow(int[] data, int offset) {
		// Past the last row, data is left untouched.
		if (y >= raster.getHeight()) {
			return;
		}
		raster.getPixels(raster.getMinX(), raster.getMinY() + y++, raster.getWidth(), 1, row);
		int bands = raster.getNumBands();
		for (int x = 0; x < raster.getWidth(); x++) {
			for (int c = 0; c < components; c++) {
				// When components exceeds the band count the last band repeats, so a one-band
				// raster read with three components gives v, v, v per pixel.
				data[offset++] = row[x * bands + Math.min(c, bands - 1)];
			}
		}
	}

	@Override
	public int getWidth() {
		return raster.getWidth();
	}

	@Override
	public int getComponentCount() {
		return components;
	}

	@Override
	public int getBitsPerComponent() {
		return bpc;
	}
}
