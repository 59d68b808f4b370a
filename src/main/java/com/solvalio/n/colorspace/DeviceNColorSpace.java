/*
 * Converts multi-colorant samples and single colors to RGB, or to an alternate device space, by
 * running them through a tint-transform function and then delegating to the alternate space. The
 * constructor reads the colorant names, records whether every one equals "None", and builds a
 * bracketed display string. Bulk conversions first remap samples into 8-bit alternate-space
 * samples through a lazily created 256-entry cache, then pass them to the alternate with bpc 8.
 * One-component 8-bit RGB conversion instead indexes a 256-entry lookup table that is built once.
 * When all colorants are None, the sample and component conversions throw PDFException while toRgb
 * returns 0.
 */
package com.solvalio.n.colorspace;

import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.support.CharUtils;

import java.awt.color.ColorSpace;
import java.util.Arrays;

public class DeviceNColorSpace extends PdfColorSpace {
	private DeviceColorSpace alternate;
	private PdfFunction function;
	private int componentCount;
	/**
	 * True only when every colorant name equals "None"; each conversion method checks it before
	 * doing anything else.
	 */
	private boolean allNone;

	/**
	 * For colorants Cyan and Spot1 this becomes "[Cyan, Spot1]"; it stays null for an empty array
	 * because the loop body never runs.
	 */
	private String arrayString;

	private ColorSampleCache cache;
	/**
	 * Filled on first use by buildLookupTable and indexed by an 8-bit sample value to give the
	 * converted RGB value.
	 */
	private int[] lookupTable;

	/**
	 * Holds one entry per colorant, each set to 1.
	 */
	private float[] defaultDecode;
	
	public DeviceNColorSpace(PdfArray csParam, DeviceColorSpace alternate, PdfFunction function) throws PDFException {
		this.alternate = alternate;
		this.function = function;
		componentCount = csParam.size();
		defaultDecode = new float[componentCount];
		Arrays.fill(defaultDecode, 1);
		
		// check whether all colorants are set to None
		
		allNone = true;

		for (int i = 0; i < csParam.size(); i++) {
			// Each entry is cast to PdfName, so a non-name entry fails here with
			// ClassCastException.
			String colorant = ((PdfName) csParam.getResolved(i)).getValue();

			if (!CharUtils.isEqual(colorant, "None")) {
				allNone = false;
			}

			if (i == 0) {
				arrayString = "[";
			}
			arrayString += colorant;

			// A comma separates names, and the closing bracket follows only the last one.
			if (i < csParam.size() - 1) {
				arrayString += ", ";
			} else if (i == csParam.size() - 1) {
				arrayString += "]";
			}
		}
	}

	public String getArrayString() {
		return arrayString;
	}

	@Override
	public String getName() {
		return "DeviceN";
	}

	@Override
	public String describe() {
		return "DeviceN(" + componentCount + " components)";
	}

	@Override
	public void convertSamplesToRgb(int[] samples, int width, int height, int bpc, int[] rgb, int outOfs)
			throws PDFException {
		if (allNone) {
			throw new PDFException("Not implemented yet.");
		}
		
		// Only a single 8-bit component can index the 256-entry table directly by sample value;
		// every other case is first remapped into 8-bit alternate-space samples.
		if (componentCount != 1 || bpc != 8) {
			int[] sourceSamples = remapSamples(samples, width, height, bpc);
			alternate.convertSamplesToRgb(sourceSamples, width, height, 8, rgb, outOfs);
		} else {
			int[] table = buildLookupTable();
			
			// Reads one sample per pixel and writes width * height values into rgb, starting at
			// outOfs.
			for (int inIdx = 0, y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rgb[outOfs++] = table[samples[inIdx++]];
				}
			}
		}
	}

	/**
	 * Maps sample i to i / 255 (128 gives about 0.502), evaluates the function, and converts the
	 * result through the alternate; out is passed back into evaluate so the evaluator may reuse
	 * it.
	 */
	private int[] buildLookupTable() throws PDFException {
		if (lookupTable == null) {
			lookupTable = new int[256];
			float[] in = new float[1];
			float[] out = null;
			FunctionEvaluator eval = function.createEvaluator();

			for (int i = 0; i < lookupTable.length; i++) {
				in[0] = (float) (i / 255f);
				out = eval.evaluate(in, out);
				lookupTable[i] = alternate.toRgb(out);
			}
		}
		return lookupTable;
	}

	@Override
	public void writeRgbBytesFlagged(int[] samples, int width, int height, 
			int bpc, byte[] output, int outOfs, boolean allowUnsafe) throws PDFException {
		if (allNone) {
			throw new PDFException("Not implemented yet.");
		}
		int[] sourceSamples = remapSamples(samples, width, height, bpc);
		alternate.writeRgbBytesFlagged(sourceSamples, width, height, 8, output, outOfs, allowUnsafe);
	}
	
	@Override
	public int toRgb(float[] color) {
		// An all-None space yields 0; a failing function evaluation yields 0xFF000000 instead.
		if(allNone){
			return 0;
		}
		try {
			// A new evaluator is created on every call, so nothing is shared between calls.
			FunctionEvaluator eval = function.createEvaluator();
			float[] newColor = eval.evaluate(color, null);
			return alternate.toRgb(newColor);
		} catch (PDFException e) {
			return 0xFF000000;
		}
	}

	@Override
	public float[] toDeviceComponents(float[] color) throws PDFException {
		if (allNone) {
			throw new PDFException("Not implemented yet.");
		}

		FunctionEvaluator eval = function.createEvaluator();
		float[] newColor = eval.evaluate(color, null);
		return alternate.toDeviceComponents(newColor);
	}

	@Override
	public int getComponentCount() {
		return componentCount;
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
		if (allNone) {
			throw new PDFException("Not implemented yet.");
		}
		int[] sourceSamples = remapSamples(samples, width, height, bpc);
		alternate.writeSampleBytes(sourceSamples, width, height, 8, output, outOfs);
	}
	
	@Override
	public void writeRgbBytesPlain(int[] samples, int width, int height, int bpc, byte[] output, int outOfs)
			throws PDFException {
		if (allNone) {
			throw new PDFException("Not implemented yet.");
		}
		int[] sourceSamples = remapSamples(samples, width, height, bpc);
		alternate.writeRgbBytesPlain(sourceSamples, width, height, 8, output, outOfs);
	}

	@Override
	public void writeSamplesWithColorSpace(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			ColorSpace outputCS) throws PDFException {
		if (allNone) {
			throw new PDFException("Not implemented yet.");
		}
		
		// Unlike the other write methods, this one passes the raw samples together with
		// componentCount, the function and the alternate to SampleConverter, with no remapping
		// first.
		SampleConverter.convertToColorSpace(samples, width, height, bpc, output, outOfs, componentCount, alternate, function, outputCS);
	}

	@Override
	public ColorSpace getColorSpace() throws PDFException {
		return alternate.getColorSpace();
	}

	@Override
	public void writeSampleBytesFlagged(int[] samples, int width, int height, int bpc, byte[] output, int outOfs,
			boolean allowUnsafe) throws PDFException {
		if (allNone) {
			throw new PDFException("Not implemented yet.");
		}
		int[] sourceSamples = remapSamples(samples, width, height, bpc);
		alternate.writeSampleBytesFlagged(sourceSamples, width, height, 8, output, outOfs, allowUnsafe);
	}

	/**
	 * Creates the cache on first use and keeps it for every later call of the write and convert
	 * methods.
	 */
	private int[] remapSamples(int[] samples, int width, int height, int bpc) throws PDFException {
        if (cache == null) {
            cache = new ColorSampleCache(256);
        }
        return SampleConverter.mapSamples(samples, width, height, bpc, componentCount, function, alternate, cache);
    }

	@Override
	public float[] getDefaultDecode() {		
		return defaultDecode;
	}
}
