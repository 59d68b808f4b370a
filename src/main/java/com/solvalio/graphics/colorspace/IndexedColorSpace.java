/*
 * Implements an Indexed colour space whose single component is a table index. For display the
 * index is clamped into the IndexColorModel and its sRGB entry used, pixel by pixel in
 * convertSamplesToRgb. For device output the same index selects that entry's raw bytes in the
 * lookup table, which the base space decodes as 8-bit samples and converts on to its device
 * components.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.colorspace.PdfColorSpace;
import com.solvalio.pdf.PDFException;

import java.awt.image.IndexColorModel;

/**
 * Indexed: a sample is an index into a colour table of the base space. The table is kept both as
 * sRGB (the colour model) and as the raw lookup bytes.
 */
public class IndexedColorSpace extends PdfColorSpace {
	private IndexColorModel colorModel;
	private DeviceColorSpace base;
	/**
	 * The raw table, base.getComponentCount() bytes per entry, entries in index order.
	 */
	private byte[] lookupTable;

	public IndexedColorSpace(IndexColorModel colorModel, DeviceColorSpace base, byte[] lookupTable) {
		this.colorModel = colorModel;
		this.base = base;
		this.lookupTable = lookupTable;
	}

	public IndexColorModel getColorModel() {
		return colorModel;
	}

	public DeviceColorSpace getBaseColorSpace() {
		return base;
	}

	public byte[] getLookupTable() {
		return lookupTable;
	}

	@Override
	public String getName() {
		return "Indexed"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		return 1;
	}

	/**
	 * The sample is the index itself.
	 */
	@Override
	public float decodeSample(int sample, int bpc, int i) {
		return sample;
	}

	@Override
	public int encodeSample(float value, int i) {
		return Math.round(value);
	}

	@Override
	public int toRgb(float[] color) {
		// Out-of-range indices are clamped rather than rejected: with a map of 4 entries, 7.6
		// rounds to 8 and becomes 3, and -1 becomes 0.
		int index = Math.min(Math.max(Math.round(color[0]), 0), colorModel.getMapSize() - 1);
		return 0xFF000000 | colorModel.getRGB(index);
	}

	@Override
	public float[] toDeviceComponents(float[] color) throws PDFException {
		int n = base.getComponentCount();
		int index = Math.min(Math.max(Math.round(color[0]), 0), colorModel.getMapSize() - 1);
		float[] comps = new float[n];
		// The bounds test covers the whole entry, so if the table is too short for this index no
		// byte is read and all components stay 0; with n = 3 and index 2 it needs 9 bytes and
		// reads offsets 6 to 8.
		for (int i = 0; i < n && (index + 1) * n <= lookupTable.length; i++) {
			comps[i] = base.decodeSample(lookupTable[index * n + i] & 0xFF, 8, i);
		}
		return base.toDeviceComponents(comps);
	}

	@Override
	public void convertSamplesToRgb(int[] samples, int width, int height, int bpc, int[] rgb, int outOfs) {
		int pixels = width * height;
		int last = colorModel.getMapSize() - 1;
		for (int p = 0; p < pixels; p++) {
			// One sample per pixel, clamped into the map as in toRgb; the model's colour is forced
			// opaque.
			rgb[outOfs + p] = 0xFF000000 | colorModel.getRGB(Math.min(Math.max(samples[p], 0), last));
		}
	}
}
