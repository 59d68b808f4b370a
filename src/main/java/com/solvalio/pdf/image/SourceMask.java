/*
 * Alpha mask that pulls one row from its own PixelSource on each readAlpha call and maps the first
 * component of each pixel through table. The srcRow argument is not read, so calls must follow the
 * source's row order.
 */
package com.solvalio.pdf.image;

import com.solvalio.pdf.PDFException;

/**
 * An alpha mask read from the first component of an image source through a table (sample to
 * alpha).
 */
class SourceMask implements AlphaMask {
	private PixelSource source;
	private int[] table;
	private int[] matte;
	private int[] row;
	private int shift;

	SourceMask(PixelSource source, int[] table, int[] matte) {
		this.source = source;
		this.table = table;
		this.matte = matte;
		row = new int[source.getWidth() * source.getComponentCount()];
		// Samples of more than 8 bits are cut to 8 before the table.
		shift = Math.max(0, source.getBitsPerComponent() - 8);
	}

	@Override
	public void readAlpha(int[] srcRow, int srcOffset, int[] alphaRow, int alphaOffset) throws PDFException {
		source.readRow(row, 0);
		int n = source.getComponentCount();
		int count = Math.min(source.getWidth(), alphaRow.length - alphaOffset);
		for (int x = 0; x < count; x++) {
			// A 16-bit sample of 40000 shifts by 8 to 156. Results are then clamped into the
			// table, so a short table gives its last entry for larger samples.
			alphaRow[alphaOffset + x] = table[Math.min(Math.max(row[x * n] >> shift, 0), table.length - 1)];
		}
	}

	@Override
	public int[] getMatte() {
		return matte;
	}
}
