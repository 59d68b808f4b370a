/*
 * Presents byte-interleaved pixels of any AWT ColorSpace, with an optional trailing alpha byte, as
 * ARGB. Each pixel's bytes are scaled into the colour space's component ranges and converted with
 * toRGB; if that throws, the pixel is shown as gray instead. Only the byte-array pixel accessors
 * work, the int ones throw, and the rasters it creates or accepts are plain interleaved byte
 * rasters.
 */
package com.solvalio.pdf.image;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A colour model for interleaved byte pixels of a colour space that ComponentColorModel rejects.
 * Colours that the colour space cannot convert come out as the gray of their average component.
 */
public class FallbackColorModel extends ColorModel {
	private int components;

	public FallbackColorModel(ColorSpace cs, int transparency) {
		// Eight bits per component, plus one alpha byte unless opaque: a four-component space with
		// translucency gives 40 bits in five components; alpha is not premultiplied.
		super(8 * (cs.getNumComponents() + (transparency == Transparency.OPAQUE ? 0 : 1)),
				bits(cs.getNumComponents() + (transparency == Transparency.OPAQUE ? 0 : 1)), cs,
				transparency != Transparency.OPAQUE, false, transparency, DataBuffer.TYPE_BYTE);
		components = cs.getNumComponents();
	}

	private static int[] bits(int n) {
		int[] bits = new int[n];
		for (int i = 0; i < n; i++) {
			bits[i] = 8;
		}
		return bits;
	}

	@Override
	public int getRGB(Object inData) {
		byte[] pixel = (byte[]) inData;
		ColorSpace cs = getColorSpace();
		float[] values = new float[components];
		float sum = 0;
		for (int i = 0; i < components; i++) {
			float f = (pixel[i] & 0xFF) / 255f;
			sum += f;
			// The byte is spread over the component's range: with a range of 0 to 100, byte 51
			// gives 20 and byte 255 gives 100.
			values[i] = cs.getMinValue(i) + f * (cs.getMaxValue(i) - cs.getMinValue(i));
		}
		int rgb;
		try {
			float[] c = cs.toRGB(values);
			// toRGB results are taken as 0..1 and rounded to 8 bits per channel.
			rgb = Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
		} catch (RuntimeException e) {
			// The gray is the mean of the normalised bytes, not of the range-scaled values: bytes
			// 0, 255 and 255 give 170.
			int g = Math.round(sum / components * 255);
			rgb = g << 16 | g << 8 | g;
		}
		// Alpha is the byte right after the colour components; opaque models report 255.
		int alpha = hasAlpha() ? pixel[components] & 0xFF : 255;
		return alpha << 24 | rgb;
	}

	@Override
	public int getRed(Object inData) {
		return (getRGB(inData) >> 16) & 0xFF;
	}

	@Override
	public int getGreen(Object inData) {
		return (getRGB(inData) >> 8) & 0xFF;
	}

	@Override
	public int getBlue(Object inData) {
		return getRGB(inData) & 0xFF;
	}

	@Override
	public int getAlpha(Object inData) {
		return (getRGB(inData) >>> 24) & 0xFF;
	}

	/**
	 * A pixel of several bytes does not fit an int; like ComponentColorModel this is refused.
	 */
	@Override
	public int getRed(int pixel) {
		throw new IllegalArgumentException("More than one component per pixel"); //$NON-NLS-1$
	}

	@Override
	public int getGreen(int pixel) {
		// All int accessors share getRed's refusal.
		return getRed(pixel);
	}

	@Override
	public int getBlue(int pixel) {
		return getRed(pixel);
	}

	@Override
	public int getAlpha(int pixel) {
		return getRed(pixel);
	}

	@Override
	public boolean isCompatibleRaster(Raster raster) {
		// Accepts any byte raster with the right band count, whatever its sample layout.
		return raster.getNumBands() == getNumComponents() && raster.getTransferType() == DataBuffer.TYPE_BYTE;
	}

	@Override
	public WritableRaster createCompatibleWritableRaster(int w, int h) {
		// The band count includes alpha when present, and a null location puts the raster at 0,0.
		return Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, getNumComponents(), null);
	}
}
