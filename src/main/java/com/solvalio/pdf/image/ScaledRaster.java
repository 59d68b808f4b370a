/*
 * Wraps another PixelSource and serves rows of a scaled, cropped view of it. Source rows are
 * pulled lazily, only as far as the next output row needs, so the source and the view advance
 * together in one pass.
 */
package com.solvalio.pdf.image;

import com.solvalio.pdf.PDFException;

import java.awt.Rectangle;

/**
 * The part destRect of a source scaled by (scaleX, scaleY), nearest neighbour: target pixel (x, y)
 * takes source pixel (x / scaleX, y / scaleY).
 */
public class ScaledRaster implements PixelSource {
	private PixelSource source;
	private Rectangle destRect;
	private float scaleX;
	private float scaleY;
	private int[] srcRow;
	/**
	 * Index of the last source row held in srcRow; -1 means none has been read yet.
	 */
	private int srcY = -1;
	private int y;

	private ScaledRaster(PixelSource source, Rectangle destRect, float scaleX, float scaleY) {
		this.source = source;
		this.destRect = destRect;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		srcRow = new int[source.getWidth() * source.getComponentCount()];
		y = destRect.y;
	}

	public static PixelSource create(PixelSource source, Rectangle destRect, float scaleX, float scaleY) {
		// At unit scale, with the part starting at the origin and spanning the full source width,
		// the source is returned unwrapped.
		if (scaleX == 1 && scaleY == 1 && destRect.x == 0 && destRect.y == 0 && destRect.width == source.getWidth()) {
			return source;
		}
		return new ScaledRaster(source, destRect, scaleX, scaleY);
	}

	@Override
	public void readRow(int[] data, int offset) throws PDFException {
		// With scaleY 2, output rows 0 and 1 map to source row 0 (0.5/2 and 1.5/2 truncate to 0)
		// and row 2 maps to source row 1. With scaleY 0.5 each step skips a source row. Because y
		// starts at destRect.y, the first call reads and drops the rows above the part.
		int wanted = (int) ((y + 0.5f) / scaleY);
		while (srcY < wanted) {
			source.readRow(srcRow, 0);
			srcY++;
		}
		y++;
		int n = source.getComponentCount();
		int srcWidth = source.getWidth();
		for (int x = destRect.x; x < destRect.x + destRect.width; x++) {
			// Clamped so that pixel centres past the right edge repeat the last source column.
			int sx = Math.min((int) ((x + 0.5f) / scaleX), srcWidth - 1);
			System.arraycopy(srcRow, sx * n, data, offset, n);
			offset += n;
		}
	}

	@Override
	public int getWidth() {
		return destRect.width;
	}

	@Override
	public int getComponentCount() {
		return source.getComponentCount();
	}

	@Override
	public int getBitsPerComponent() {
		return source.getBitsPerComponent();
	}
}
