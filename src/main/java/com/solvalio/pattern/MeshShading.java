/*
 * Decodes every patch of the mesh stream once, at construction, into meshData; subclasses only
 * read the list. Each patch begins with a flag: 0 reads a full patch, and any other value copies
 * one edge and two corner colours from the previous patch and reads the rest. Points are stored by
 * grid position through ORDER and colours by corner. Coons boundaries are completed with computed
 * inner points, so both patch types share one layout.
 */
package com.solvalio.pattern;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the patch mesh shadings (types 6 and 7). The stream is read into meshData: one float[]
 * per patch holding the 16 tensor control points p[i][j] (x, y at 2 * (4 * i + j)) followed by the
 * colours of the corners p00, p03, p33 and p30 (one value each with a Function, otherwise one per
 * colour component). Coons patches get their 4 inner points computed.
 */
public abstract class MeshShading extends Shading {
	/**
	 * The (i, j) of the control points in the order the stream gives them.
	 */
	private static final int[] ORDER = { 0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 8, 4, 5, 6, 10, 9 };

	protected DeviceColorSpace colorSpace;
	protected PdfFunction function;
	protected List<float[]> meshData = new ArrayList<float[]>();

	public MeshShading(PdfDictionary dict, FontLoader fontLoader, DeviceColorSpace colorSpace, int patchType) throws PDFException {
		super(dict);
		this.colorSpace = colorSpace;
		if (!(dict instanceof PdfStream)) {
			throw new PDFException("Invalid mesh shading: Not a stream.");
		}
		PdfObject fn = dict.getResolved("Function");
		if (fn != null) {
			function = PdfFunction.parseFunction(fn, fontLoader);
		}
		int bpc = CharUtils.getInt(dict.getResolved("BitsPerCoordinate"), 8);
		int bpComp = CharUtils.getInt(dict.getResolved("BitsPerComponent"), 8);
		int bpFlag = CharUtils.getInt(dict.getResolved("BitsPerFlag"), 8);
		int ncol = function != null ? 1 : colorSpace.getComponentCount();
		float[] decode = CharUtils.toFloatArray((PdfArray) dict.getResolved("Decode"));
		if (decode == null || decode.length < 4 + 2 * ncol) {
			throw new PDFException("Invalid Decode array in mesh shading.");
		}
		// Tensor patches give all 16 points; Coons patches give only the 12 boundary points, which
		// are ORDER's first 12 entries.
		int points = patchType == ShadingFactory.SHADING_TENSOR_PATCH ? 16 : 12;
		double coordMax = Math.pow(2, bpc) - 1;
		double compMax = Math.pow(2, bpComp) - 1;
		// Bits in a patch with flag 0, before byte padding.
		int patchBits = bpFlag + points * 2 * bpc + 4 * ncol * bpComp;

		BitReader reader = new BitReader(((PdfStream) dict).getDecodedData());
		float[] prev = null;
		// The threshold is the size of a patch whose flag is nonzero, which leaves out 4 points
		// and 2 colours; with an 8-bit flag, 16-bit coordinates and 8-bit RGB Coons patches, that
		// is 488 - 176 = 312 bits.
		while (reader.remaining() >= patchBits - (4 * 2 * bpc + 2 * ncol * bpComp)) {
			int flag = (int) reader.readBits(bpFlag);
			// A continuation with nothing to continue ends the mesh.
			if (flag != 0 && prev == null) {
				break;
			}
			float[] patch = new float[32 + 4 * ncol];
			int first = 0;
			int firstColor = 0;
			if (flag != 0) {
				// The first edge and its two corner colours come from the previous patch.
				int[] from = flag == 1 ? new int[] { 3, 7, 11, 15 } : flag == 2 ? new int[] { 15, 14, 13, 12 } : new int[] { 12, 8, 4, 0 };
				// Corner colours are stored as p00, p03, p33, p30, so flag 1 carries p03 and p33,
				// flag 2 carries p33 and p30, and any other flag carries p30 and p00, into slots 0
				// and 1.
				int[] corners = flag == 1 ? new int[] { 1, 2 } : flag == 2 ? new int[] { 2, 3 } : new int[] { 3, 0 };
				for (int k = 0; k < 4; k++) {
					patch[2 * ORDER[k]] = prev[2 * from[k]];
					patch[2 * ORDER[k] + 1] = prev[2 * from[k] + 1];
				}
				for (int k = 0; k < 2; k++) {
					System.arraycopy(prev, 32 + corners[k] * ncol, patch, 32 + k * ncol, ncol);
				}
				first = 4;
				firstColor = 2;
			}
			for (int k = first; k < points; k++) {
				// Maps raw bits into the Decode range; with 4 bits and a range of 0..30, raw 5
				// gives 10.
				patch[2 * ORDER[k]] = (float) (decode[0] + reader.readBits(bpc) / coordMax * (decode[1] - decode[0]));
				patch[2 * ORDER[k] + 1] = (float) (decode[2] + reader.readBits(bpc) / coordMax * (decode[3] - decode[2]));
			}
			for (int k = firstColor; k < 4; k++) {
				for (int c = 0; c < ncol; c++) {
					// Component c uses Decode pair 4 + 2c, 5 + 2c.
					patch[32 + k * ncol + c] = (float) (decode[4 + 2 * c] + reader.readBits(bpComp) / compMax
							* (decode[5 + 2 * c] - decode[4 + 2 * c]));
				}
			}
			// Each patch starts on a byte boundary.
			reader.align();
			if (points == 12) {
				coonsInterior(patch);
			}
			meshData.add(patch);
			prev = patch;
		}
	}

	/**
	 * Computes p11, p12, p22 and p21 of a Coons patch from its boundary.
	 */
	private static void coonsInterior(float[] p) {
		// a is 0 for x and 1 for y. The weights in each sum total 9 (-4 + 12 - 4 + 6 - 1), so a
		// boundary whose points all coincide yields that same point. Slots 5, 6, 10 and 9 are p11,
		// p12, p22 and p21.
		for (int a = 0; a < 2; a++) {
			p[2 * 5 + a] = (-4 * at(p, 0, 0, a) + 6 * (at(p, 0, 1, a) + at(p, 1, 0, a)) - 2 * (at(p, 0, 3, a) + at(p, 3, 0, a))
					+ 3 * (at(p, 3, 1, a) + at(p, 1, 3, a)) - at(p, 3, 3, a)) / 9;
			p[2 * 6 + a] = (-4 * at(p, 0, 3, a) + 6 * (at(p, 0, 2, a) + at(p, 1, 3, a)) - 2 * (at(p, 0, 0, a) + at(p, 3, 3, a))
					+ 3 * (at(p, 3, 2, a) + at(p, 1, 0, a)) - at(p, 3, 0, a)) / 9;
			p[2 * 10 + a] = (-4 * at(p, 3, 3, a) + 6 * (at(p, 3, 2, a) + at(p, 2, 3, a)) - 2 * (at(p, 3, 0, a) + at(p, 0, 3, a))
					+ 3 * (at(p, 2, 0, a) + at(p, 0, 2, a)) - at(p, 0, 0, a)) / 9;
			p[2 * 9 + a] = (-4 * at(p, 3, 0, a) + 6 * (at(p, 3, 1, a) + at(p, 2, 0, a)) - 2 * (at(p, 3, 3, a) + at(p, 0, 0, a))
					+ 3 * (at(p, 0, 1, a) + at(p, 2, 3, a)) - at(p, 0, 3, a)) / 9;
		}
	}

	private static float at(float[] p, int i, int j, int a) {
		// Point (i, j) sits at 2 * (4i + j), so the x of p31 is p[26].
		return p[2 * (4 * i + j) + a];
	}

	@Override
	public DeviceColorSpace getColorSpace() {
		return colorSpace;
	}
}
