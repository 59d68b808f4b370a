/*
 * Converts single-tint samples and colors for a Separation space. The colorant name picks one of
 * three modes. "all" copies the tint into every component of the alternate space, and for toRgb
 * computes an inverted gray. "none" yields 0 from toRgb, emptyComponents from toDeviceComponents,
 * and writes nothing in writeRgbBytesFlagged. Any other name runs the tint transform and delegates
 * to the alternate; bulk paths remap samples to 8-bit alternate samples through a lazily created
 * 256-entry cache. Several write methods throw in the all and none modes.
 */
package com.solvalio.n.colorspace;

import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.CharUtils;

import java.awt.color.ColorSpace;
import java.util.Arrays;

public class SeparationColorSpace extends PdfColorSpace {

	private DeviceColorSpace alternate;
	private PdfFunction function;
	private static final String ALL_KEY = "all"; //$NON-NLS-1$
	private static final String NONE_KEY = "none"; //$NON-NLS-1$
	/**
	 * The mode is fixed in the constructor, and every conversion branches on it.
	 */
	private static final int MODE_OTHER = 0; 
	private static final int MODE_ALL = 1;
	private static final int MODE_NONE = 2;
	
	private int mode = MODE_OTHER;
	/**
	 * A single shared static array holding one entry of 1.
	 */
	private static final float[] DEFAULT_DECODE = { 1f };
	private String colorantName;
	private ColorSampleCache cache;
	
	public SeparationColorSpace(String colorantName, DeviceColorSpace alternate, PdfFunction function) {
		this.alternate = alternate;
		this.function = function;
		// The name is compared with ALL_KEY and then NONE_KEY; any other name leaves the mode at
		// MODE_OTHER.
		if (CharUtils.isEqual(colorantName, ALL_KEY)) {
			mode = MODE_ALL;
		} else if (CharUtils.isEqual(colorantName, NONE_KEY)) {
			mode = MODE_NONE;
		}
		this.colorantName = colorantName;
	}

	@Override
	public String getName() {
		return "Separation"; //$NON-NLS-1$ 
	}
	
	public String getColorantName() {
		return colorantName;
	}

	@Override
	public String describe() {
		return "Separation"; //$NON-NLS-1$
	}

	@Override
	public int toRgb(float[] color) {
		if (mode == MODE_ALL) {
			// The tint is inverted and rounded: 0.25 gives (0.75 * 255 + 0.5) = 191.75, truncated
			// to 191 (0xBF), so the result is 0xFFBFBFBF; tint 1 gives black and tint 0 gives
			// white.
			int tint = (int) ((1 - color[0]) * 255 + .5);
			return 0xFF000000 | tint << 16 | tint << 8 | tint;
		} else if (mode == MODE_NONE) {
			return 0;
		} else {
			try {
				FunctionEvaluator eval = function.createEvaluator();
				float[] newColor = eval.evaluate(color, null);
				return alternate.toRgb(newColor);
			} catch (PDFException e) {
				return 0xFF000000;
			}
		}
	}

	@Override
	public float[] toDeviceComponents(float[] color) throws PDFException {
		if (mode == MODE_ALL) {
			// The same tint is copied into each component, so a four-component alternate receives
			// four equal values.
			float[] newColor = new float[alternate.getComponentCount()];
			for (int i = 0; i < newColor.length; i++) {
				newColor[i] = color[0];
			}
			return alternate.toDeviceComponents(newColor);
		} else if (mode == MODE_NONE) {
			return emptyComponents;
		} else {
			FunctionEvaluator eval = function.createEvaluator();
			float[] newColor = eval.evaluate(color, null);
			return alternate.toDeviceComponents(newColor);
		}
	}

	/**
	 * Runs the samples through the tint transform and alternate color space
	 * and writes the resulting ARGB values to the output buffer.
	 * 
	 * @throws PDFException
	 */
	@Override
	public void convertSamplesToRgb(int[] samples, int width, int height, int bpc, int[] utilityBuffer, 
			int transparencyMask) throws PDFException {
		// In all mode each pixel's sample is copied into every alternate component. When bpc is
		// below 8 it is widened through SampleConverter.expansionTables[bpc], so the alternate
		// always receives 8-bit samples; bpc above 8 throws.
		if (mode == MODE_ALL) {
			int ofs = 0;
			int components = alternate.getComponentCount();
			// Holds one value per pixel per alternate component, so a 10x10 image with four
			// components needs 400 entries.
			int[] copiedSamples = new int[width * height * components]; 
			
			for (int pixel = 0; pixel < width * height; pixel++) {
				if (bpc == 8) {
					for (int c = 0; c < components; c++) {
						copiedSamples[ofs++] = samples[pixel];
					}
				} else if (bpc < 8) {
					int[] expansionTable = SampleConverter.expansionTables[bpc];
					for (int c = 0; c < components; c++) {
						copiedSamples[ofs++] = expansionTable[samples[pixel]];
					}
				} else {
					throw new PDFException("Unimplemented feature: 16 bit separation colors not supported."); //$NON-NLS-1$
				}
			}
			
			alternate.convertSamplesToRgb(copiedSamples, width, height, 8, utilityBuffer, transparencyMask);
		} else if (mode == MODE_NONE) {
			Arrays.fill(samples, 0xff000000);
		} else {
			// Other colorant names go through the tint transform via remapSamples and reach the
			// alternate as 8-bit samples.
			int[] sourceSamples = remapSamples(samples, width, height, bpc);
			alternate.convertSamplesToRgb(sourceSamples, width, height, 8, utilityBuffer, transparencyMask);
		}
	}
	
	@Override
	public void writeRgbBytesFlagged(int[] samples, int width, int height, 
			int bpc, byte[] output, int outOfs, boolean allowUnsafe) throws PDFException {
		// Uses the same per-pixel duplication and bpc widening as convertSamplesToRgb.
		if (mode == MODE_ALL) {
			int ofs = 0;
			int components = alternate.getComponentCount();
			int[] copiedSamples = new int[width * height * components]; 
			
			for (int pixel = 0; pixel < width * height; pixel++) {
				if (bpc == 8) {
					for (int c = 0; c < components; c++) {
						copiedSamples[ofs++] = samples[pixel];
					}
				} else if (bpc < 8) {
					int[] expansionTable = SampleConverter.expansionTables[bpc];
					for (int c = 0; c < components; c++) {
						copiedSamples[ofs++] = expansionTable[samples[pixel]];
					}
				} else {
					throw new PDFException("Unimplemented feature: 16 bit separation colors not supported."); //$NON-NLS-1$
				}
			}
			
			alternate.writeRgbBytesFlagged(copiedSamples, width, height, 8, output, outOfs, allowUnsafe);
		} else if (mode != MODE_NONE) {
			int[] sourceSamples = remapSamples(samples, width, height, bpc);
			alternate.writeRgbBytesFlagged(sourceSamples, width, height, 8, output, outOfs, allowUnsafe);
		}
	}

	@Override
	public int getComponentCount() {
		// A Separation space always has exactly one tint component, whatever the alternate uses.
		return 1;
	}

	public DeviceColorSpace getAlternate() {
		return alternate;
	}
	
	@Override
	public DeviceColorSpace getAlternateColorSpace() {
		return alternate;
	}

	@Override
	public void writeSampleBytes(int[] samples, int width, int height, int bpc, byte[] output, int outOfs)
			throws PDFException {
		if (mode == MODE_ALL) {
			// These branches throw an unchecked RuntimeException, not the declared PDFException.
			throw new RuntimeException("Not implemented yet."); //$NON-NLS-1$
		} else if (mode == MODE_NONE) {
			throw new RuntimeException("Not implemented yet."); //$NON-NLS-1$
		} else {
			int[] sourceSamples = remapSamples(samples, width, height, bpc);
			alternate.writeSampleBytes(sourceSamples, width, height, 8, output, outOfs);
		}

	}
	
	@Override
	public void writeRgbBytesPlain(int[] samples, int width, int height, int bpc, byte[] output, int outOfs)
			throws PDFException {
		if (mode == MODE_ALL) {
			throw new RuntimeException("Not implemented yet."); //$NON-NLS-1$
		} else if (mode == MODE_NONE) {
			throw new RuntimeException("Not implemented yet."); //$NON-NLS-1$
		} else {
			int[] sourceSamples = remapSamples(samples, width, height, bpc);
			alternate.writeRgbBytesPlain(sourceSamples, width, height, 8, output, outOfs);
		}

	}

	@Override
	public void writeSamplesWithColorSpace(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			ColorSpace outputCS) throws PDFException {
		if (mode == MODE_ALL) {
			throw new PDFException("Not implemented yet."); //$NON-NLS-1$
		} else if (mode == MODE_NONE) {
			throw new PDFException("Not implemented yet."); //$NON-NLS-1$
		} else {
			// Passes raw samples with a component count of 1 to SampleConverter, with no remapping
			// first.
			SampleConverter.convertToColorSpace(samples, width, height, bpc, output, outOfs, 1, alternate, function, outputCS);
		}
	}
	
	@Override
	public ColorSpace getColorSpace() throws PDFException {
		return alternate.getColorSpace();
	}

	@Override
	public void writeSampleBytesFlagged(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			boolean allowUnsafe) throws PDFException {
		if (mode == MODE_ALL) {
			throw new RuntimeException("Not implemented yet."); //$NON-NLS-1$
		} else if (mode == MODE_NONE) {
			throw new RuntimeException("Not implemented yet."); //$NON-NLS-1$
		} else {
			int[] sourceSamples = remapSamples(samples, width, height, bpc);
			alternate.writeSampleBytesFlagged(sourceSamples, width, height, 8, output, outOfs, allowUnsafe);
		}

	}

	/**
	 * Creates the cache on first use, then maps one-component samples through the function into
	 * 8-bit alternate samples.
	 */
	private int[] remapSamples(int[] samples, int width, int height, int bpc) throws PDFException {
        if (cache == null) {
            cache = new ColorSampleCache(256);
        }
        return SampleConverter.mapSamples(samples, width, height, bpc, 1, function, alternate, cache);
    }

	@Override
	public float[] getDefaultDecode() {		
		return DEFAULT_DECODE;
	}
}
