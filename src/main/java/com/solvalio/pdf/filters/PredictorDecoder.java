/*
 * Undoes PNG or TIFF prediction on a whole decoded byte array. decode reads the parameters and
 * sizes one row. For PNG predictors it runs rows through processRow, which strips each tag byte,
 * copies the row with readRow and reverses the tagged filter against the previous row. For TIFF
 * predictor 2 it instead adds neighbouring components in place. PNG output is a new array without
 * tag bytes, while the TIFF path returns the input array itself, changed.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PredictorDecoder {
	private byte[] data;
	private int pos;

	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	int columns = 1;

	private int samplesPerRow;

	private int bytesPerPixel;

	private int rowLength;

	private byte[] curRow;

	private byte[] prevRow;

	public byte[] decode(byte[] data, PdfDictionary params) throws PDFException {
		this.data = data;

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
		// Capping the bit count at Integer.MAX_VALUE - 7 keeps the + 7 in the row length below
		// from overflowing.
		if (samples > Integer.MAX_VALUE || samples * bitsPerComponent > Integer.MAX_VALUE - 7)
			throw new PDFException("Invalid predictor parameters.");

		samplesPerRow = columns * colors;
		bytesPerPixel = (colors * bitsPerComponent + 7) >> 3;
		// Bytes per row, rounded up: 5 columns of 1 color at 4 bits give 20 bits, so 3 bytes,
		// while bytesPerPixel is 1.
		rowLength = ((samplesPerRow * bitsPerComponent + 7) >> 3);

		curRow = new byte[rowLength];
		// prevRow starts all zero, so Up, Average and Paeth treat the first row as having a zero
		// row above it.
		prevRow = new byte[rowLength];

		pos = 0;
		if (predictor >= 10) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (processRow())
				out.write(curRow, 0, rowLength);
			return out.toByteArray();
		}

		applyHorizontalDifference();
		return this.data;
	}

	private boolean readRow() {
		// Swapping keeps the previously decoded row for the filters without copying it.
		byte[] tempRow = prevRow;
		prevRow = curRow;
		curRow = tempRow;

		if (pos + rowLength <= data.length) {
			System.arraycopy(data, pos, curRow, 0, rowLength);
			pos += rowLength;
			return true;
		} else if (pos < data.length) {
			// A short last row is padded with zeros.
			System.arraycopy(data, pos, curRow, 0, data.length - pos);
			Arrays.fill(curRow, data.length - pos, rowLength, (byte) 0);
			pos = data.length;
			return true;
		} else
			return false;
	}

	private boolean processRow() {
		// At least a tag byte and one data byte must remain, so a lone trailing byte ends the
		// output.
		if (pos >= data.length - 1)
			return false;

		int filterType = data[pos] & 0xff;
		// Adding 10 maps the PNG tag onto predictor numbers 10 to 14; tag 0 and unknown tags leave
		// the row as read.
		filterType += 10;

		pos++;

		if (!readRow())
			return false;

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
		// The first pixel has no left neighbour and stays as read; sums wrap modulo 256 through
		// the byte cast.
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

			// Adds whichever of left, up or upper-left lies nearest to left + up - upleft, with
			// ties going to left, then up. For example left 10, up 20 and upleft 5 give 25,
			// nearest to up, so 20 is added; byte += wraps modulo 256.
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

	private void applyHorizontalDifference() {
		/*
		 * With horizontal differencing, each component in a row represents the difference between the component and the corresponding
		 * component of the previous pixel in the same row.
		 */
		switch (predictor) {
		case 2:
			int pos, mark;
			if (bitsPerComponent == 8) {
				// Rows step by rowLength. Within a row, each byte gets the byte colors positions
				// earlier added to it, so the first pixel stays unchanged and a short last row
				// stops at the array end.
				for (pos = 0; pos < data.length; pos += rowLength) {
					mark = pos + colors;
					int rowEnd = pos + rowLength;
					if (rowEnd > data.length)
						rowEnd = data.length;

					while (mark < rowEnd) {
						data[mark] += data[mark - colors];
						mark++;
					}
				}
			} else {
				BitReader reader = new BitReader(data);

				for (pos = 0; pos < data.length; pos += rowLength) {
					int markBitPos = pos * 8;
					// markBitPos points at a component of the previous pixel and posBitPos at the
					// same component one pixel later; both advance together through columns - 1
					// pixels.
					int posBitPos = markBitPos + colors * bitsPerComponent;
					for (int i = 1; i < columns; i++) {
						for (int m = 0; m < colors; m++) {
							int m1 = reader.readBits(markBitPos, bitsPerComponent);
							int m2 = reader.readBits(posBitPos, bitsPerComponent);

							reader.writeBits(posBitPos, bitsPerComponent, m1 + m2);

							markBitPos += bitsPerComponent;
							posBitPos += bitsPerComponent;
						}
					}
				}
			}
		}
	}
}
