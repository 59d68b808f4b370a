/*
 * Reads one packed row of samples per call into an int array, serving as a pixel source. Each call
 * fills a fixed row buffer from the stream and unpacks it by bit depth.
 */
package com.solvalio.pdf.decode;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.image.PixelSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks image rows from a stream: width pixels of components samples of bpc bits, each row
 * starting on a byte boundary, samples big-endian. Data missing at the end reads as 0.
 */
public class StreamRaster implements PixelSource {
	private InputStream in;
	private int width;
	private int components;
	private int bpc;
	private byte[] row;

	public StreamRaster(InputStream in, int width, int bpc) {
		this(in, width, 1, bpc);
	}

	public StreamRaster(InputStream in, int width, int components, int bpc) {
		this.in = in;
		this.width = width;
		this.components = components;
		this.bpc = bpc;
		// Computed in long so that width times components times depth cannot overflow before the
		// division; 3 one-bit samples need 1 byte.
		row = new byte[(int) (((long) width * components * bpc + 7) / 8)];
	}

	@Override
	public void readRow(int[] data, int offset) throws PDFException {
		int got = 0;
		try {
			// A stream may return fewer bytes than asked, so reading repeats until the row is full
			// or the stream ends.
			while (got < row.length) {
				int n = in.read(row, got, row.length - got);
				if (n < 0) {
					break;
				}
				got += n;
			}
		} catch (IOException e) {
			throw new PDFException("Error reading image data.", e); //$NON-NLS-1$
		}
		// Cleared so that a short row does not keep bytes of the previous row.
		for (int i = got; i < row.length; i++) {
			row[i] = 0;
		}
		int count = width * components;
		if (bpc == 8) {
			for (int i = 0; i < count; i++) {
				data[offset + i] = row[i] & 0xFF;
			}
		} else if (bpc == 16) {
			for (int i = 0; i < count; i++) {
				data[offset + i] = (row[2 * i] & 0xFF) << 8 | (row[2 * i + 1] & 0xFF);
			}
		} else {
			// Bit i * bpc is the first bit of sample i: with bpc 4, sample 1 is the low half of
			// byte 0.
			for (int i = 0; i < count; i++) {
				long bit = (long) i * bpc;
				int v = 0;
				for (int b = 0; b < bpc; b++, bit++) {
					v = v << 1 | ((row[(int) (bit >> 3)] >> (7 - (int) (bit & 7))) & 1);
				}
				data[offset + i] = v;
			}
		}
	}

	@Override
	public int getWidth() {
		return width;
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
