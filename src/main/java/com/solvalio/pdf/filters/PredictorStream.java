/*
 * Reverses PNG or TIFF prediction while reading, one row per fillBuffer call. The constructor
 * reads the parameters and sizes curRow, prevRow and the inherited buffer to one row. fillBuffer
 * then asks readRow, which takes the PNG path for predictor 10 and up and the TIFF path otherwise.
 * Both paths fill curRow through readNextRow, which first swaps in the previous row, so rows must
 * be read in order for Up, Average and Paeth to see the right row above.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PredictorStream extends FilterStream {

	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	int columns = 1;

	private int samplesPerRow;

	private int bytesPerPixel;

	private int rowLength;

	private byte[] curRow;

	private byte[] prevRow;

	public PredictorStream(InputStream in, PdfDictionary params) throws PDFException {
		super(in);

		if (params.get("Predictor") != null)
			predictor = CharUtils.toInt(params.get("Predictor"));
		if (params.get("Columns") != null)
			columns = CharUtils.toInt(params.get("Columns"));
		if (params.get("Colors") != null)
			colors = CharUtils.toInt(params.get("Colors"));
		if (params.get("BitsPerComponent") != null)
			bitsPerComponent = CharUtils.toInt(params.get("BitsPerComponent"));

		if (columns < 1 || colors < 1 || bitsPerComponent < 1)
			throw new PDFException("Invalid predictor parameters.");
		long samples = (long) columns * colors;
		// The bit count stays at or below Integer.MAX_VALUE - 7, so the rounding in rowLength
		// cannot overflow.
		if (samples > Integer.MAX_VALUE || samples * bitsPerComponent > Integer.MAX_VALUE - 7)
			throw new PDFException("Invalid predictor parameters.");

		samplesPerRow = columns * colors;
		// For example 3 colors at 8 bits give a bytesPerPixel of 3, and with 100 columns a
		// rowLength of 300 bytes.
		bytesPerPixel = (colors * bitsPerComponent + 7) >> 3;
		rowLength = ((samplesPerRow * bitsPerComponent + 7) >> 3);

		curRow = new byte[rowLength];
		prevRow = new byte[rowLength];
		// The inherited buffer holds one row at a time.
		buffer = new byte[rowLength];
	}

	@Override
	protected int fillBuffer(byte[] b) throws IOException {
		// Each call yields one full decoded row, or 0 once the source has no row left; b must hold
		// at least rowLength bytes.
		if (readRow()) {
			System.arraycopy(curRow, 0, b, 0, rowLength);
			return rowLength;
		}

		return 0;
	}

	private boolean readRow() throws IOException {
		if (predictor >= 10)
			return readPngRow();

		return readTiffRow();
	}

	private boolean readNextRow() throws IOException {
		byte[] tempRow = prevRow;
		prevRow = curRow;
		curRow = tempRow;

		// A read may give part of a row, so reading goes on until the row is full. A short last
		// row is padded with zeros.
		int n = 0;
		while (n < rowLength) {
			int r = source.read(curRow, n, rowLength - n);
			if (r <= 0)
				break;
			n += r;
		}
		// Only a row with no bytes at all counts as the end; any partial row is kept and padded.
		if (n == 0)
			return false;
		Arrays.fill(curRow, n, rowLength, (byte) 0);

		return true;
	}

	private boolean readPngRow() throws IOException {

		int filterType = source.read();
		// At end of stream read returns -1, giving 9, and the following readNextRow finds no bytes
		// and ends the rows.
		filterType += 10;

		if (!readNextRow())
			return false;

		// Tag 0 and unknown tags leave the row as read.
		switch (filterType) {
		case 11:
			applySub();
			break;
		case 12:
			applyUp();
			break;
		case 13:
			applyAverage();
			break;
		case 14:
			applyPaeth();
			break;
		}

		return true;
	}

	private void applySub() {
		int pos = bytesPerPixel;
		while (pos < rowLength) {
			curRow[pos] = (byte) ((curRow[pos - bytesPerPixel] & 0xff) + (curRow[pos] & 0xff));
			pos++;
		}
	}

	private void applyUp() {
		int pos = 0;
		while (pos < rowLength) {
			curRow[pos] = (byte) ((prevRow[pos] & 0xff) + (curRow[pos] & 0xff));
			pos++;
		}
	}

	private void applyAverage() {

		int pos = 0;
		while (pos < rowLength) {
			int left = pos < bytesPerPixel ? 0 : curRow[pos - bytesPerPixel] & 0xff;
			int up = prevRow[pos] & 0xff;

			curRow[pos] = (byte) (((left + up) >> 1) + (curRow[pos] & 0xff));
			pos++;
		}
	}

	private void applyPaeth() {
		int pos = 0;
		while (pos < rowLength) {
			int left = pos < bytesPerPixel ? 0 : curRow[pos - bytesPerPixel] & 0xff;
			int up = prevRow[pos] & 0xff;
			int upleft = pos < bytesPerPixel ? 0 : prevRow[pos - bytesPerPixel] & 0xff;

			// Predicts left + up - upleft and adds whichever neighbour lies nearest, with ties
			// going to left, then up; the byte += wraps modulo 256.
			int paeth = left + up - upleft;
			int palLeft = Math.abs(paeth - left);
			int palUp = Math.abs(paeth - up);
			int palUpleft = Math.abs(paeth - upleft);

			if (palLeft <= palUp && palLeft <= palUpleft)
				curRow[pos] += left;
			else if (palUp <= palUpleft)
				curRow[pos] += up;
			else
				curRow[pos] += upleft;
			pos++;
		}
	}

	private boolean readTiffRow() throws IOException {
		/*
		 * With horizontal differencing, each component in a row represents the difference between the component and the corresponding
		 * component of the previous pixel in the same row.
		 */

		if (!readNextRow())
			return false;

		switch (predictor) {
		case 2:
			if (bitsPerComponent == 8) {
				// Each byte gets the already decoded byte colors positions before it, so one
				// left-to-right pass rebuilds the row.
				for (int i = colors; i < rowLength; i++)
					curRow[i] += curRow[i - colors];
			} else {
				BitReader reader = new BitReader(curRow);
				// posBitPos tracks a component of the previous pixel and mark the same component
				// of the next one; each row starts at bit 0 because curRow holds one row.
				int posBitPos = 0;
				int mark = posBitPos + colors * bitsPerComponent;

				for (int i = 1; i < columns; i++) {
					for (int m = 0; m < colors; m++) {
						int m1 = reader.readBits(posBitPos, bitsPerComponent);
						int m2 = reader.readBits(mark, bitsPerComponent);

						reader.writeBits(mark, bitsPerComponent, m1 + m2);

						posBitPos += bitsPerComponent;
						mark += bitsPerComponent;
					}
				}
			}
			break;
		}

		return true;
	}
}
