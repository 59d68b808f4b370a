/*
 * Turns rows of palette indices from another RasterReader into 8-bit components of the base color
 * space, using the indexed color space's lookup table. readRow reads one row of indices into a
 * reused buffer and writes ndcomp values per pixel. readRows repeats this, moving the output
 * offset on by the width times the component count. setRegion passes the region to the source and
 * resizes the buffer to match.
 */
package com.solvalio.image;

import com.solvalio.render.color.IndexedColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.image.RasterReader;

import java.awt.Rectangle;

public class IndexedRaster implements RasterReader {

	private RasterReader source;

	private IndexedColorSpace colorSpace;

	private int[] rowIndices;

	public IndexedRaster(RasterReader source, IndexedColorSpace colorSpace) {
		this.source = source;
		this.colorSpace = colorSpace;
		rowIndices = new int[source.getWidth()];
	}

	@Override
	public void readRow(int[] data, int offset) throws PDFException {

		source.readRow(rowIndices, 0);

		byte[] ncomp = colorSpace.getLookupTable();
		int ndcomp = colorSpace.getBaseColorSpace().getComponentCount();

		// maxOffset is where the last table entry starts: with 3 components and a 12-byte table,
		// it is 9.
		int maxOffset = ncomp.length - ndcomp;

		int x = 0;
		for (int c = 0; c < rowIndices.length; c++) {

			// With 3 components, index 5 gives 15, which the step below clamps to 9.
			int underlyingOffset = rowIndices[c] * ndcomp;

			// clamp indices past the end of the lookup table to its last entry
			if (underlyingOffset >= maxOffset) {
				underlyingOffset = maxOffset;
			}
			for (int i = 0; i < ndcomp; i++) {
				// Masking makes the signed table bytes 0 to 255, matching getBitsPerComponent.
				data[offset + x++] = ncomp[underlyingOffset+i] & 0xFF;
			}
		}
	}

	@Override
	public int readRows(int[] data, int offset, int maxRows)
			throws PDFException {

		// Exactly maxRows rows are read and reported, with no check against the height.
		for (int r = maxRows; r > 0; r--) {
			readRow(data, offset);
			offset += getWidth() * colorSpace.getBaseColorSpace().getComponentCount();
		}

		return maxRows;
	}

	@Override
	public void setRegion(Rectangle destRect) throws PDFException {

		source.setRegion(destRect);
		// The buffer takes the region's width, so the source fills it with one row of that region.
		rowIndices = new int[destRect.width];
	}

	@Override
	public int getComponentCount() {
		return colorSpace.getBaseColorSpace().getComponentCount();
	}

	@Override
	public int getBitsPerComponent() {
		return 8;
	}

	@Override
	public int getHeight() {
		return source.getHeight();
	}

	@Override
	public int getWidth() {
		return source.getWidth();
	}

	@Override
	public void close() {

	}

}
