/*
 * Converts CalRGB colors to opaque sRGB ints, and supplies the clamping, XYZ and companding
 * helpers that CalGrayColorSpace also uses. Each component is gamma-corrected, the three are
 * mapped to XYZ by the matrix and scaled from the white point to D65, and the result is turned
 * into linear sRGB and companded.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.PdfColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.support.CharUtils;

/**
 * CalRGB: A, B and C are raised to their gammas, mapped to XYZ by the matrix, and shown as sRGB
 * after scaling the white point to D65.
 */
public class CalRgbColorSpace extends PdfColorSpace {
	/**
	 * The D65 white point in XYZ, used when the given one cannot be used.
	 */
	private static final float[] D65 = { 0.9505f, 1f, 1.089f };
	private float[] whitePoint;
	private float[] gamma = { 1, 1, 1 };
	/**
	 * Identity by default, so A, B and C are taken as X, Y and Z.
	 */
	private float[] matrix = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	public CalRgbColorSpace(PdfArray whitePoint, PdfArray blackPoint, PdfArray gamma, PdfArray matrix) throws PDFException {
		this.whitePoint = whitePoint(whitePoint);
		// Arrays that are too short are ignored and the defaults kept.
		if (gamma != null && gamma.size() >= 3) {
			this.gamma = CharUtils.toFloatArray(gamma);
		}
		if (matrix != null && matrix.size() >= 9) {
			this.matrix = CharUtils.toFloatArray(matrix);
		}
	}

	static float[] whitePoint(PdfArray array) throws PDFException {
		float[] wp = CharUtils.toFloatArray(array);
		// A missing or short array, or a Y of 0 that would divide by zero in xyzToRgb, gives D65.
		return wp == null || wp.length < 3 || wp[1] == 0 ? D65 : wp;
	}

	@Override
	public String getName() {
		return "CalRGB"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		return 3;
	}

	@Override
	public int toRgb(float[] color) {
		double a = Math.pow(clamp(color[0]), gamma[0]);
		double b = Math.pow(clamp(color[1]), gamma[1]);
		double c = Math.pow(clamp(color[2]), gamma[2]);
		// The matrix is read in column order: entries 0, 3 and 6 give X from A, B and C.
		return xyzToRgb(matrix[0] * a + matrix[3] * b + matrix[6] * c, matrix[1] * a + matrix[4] * b + matrix[7] * c,
				matrix[2] * a + matrix[5] * b + matrix[8] * c, whitePoint);
	}

	static double clamp(float v) {
		return Math.min(Math.max(v, 0), 1);
	}

	/**
	 * XYZ relative to the given white point, as an opaque sRGB int.
	 */
	static int xyzToRgb(double x, double y, double z, float[] whitePoint) {
		// Each component is scaled by the ratio of D65 to the source white point; with a D65
		// source the values stay as they are.
		x *= D65[0] / whitePoint[0];
		y *= D65[1] / whitePoint[1];
		z *= D65[2] / whitePoint[2];
		// The standard matrix from D65 XYZ to linear sRGB.
		int r = compand(3.2406 * x - 1.5372 * y - 0.4986 * z);
		int g = compand(-0.9689 * x + 1.8758 * y + 0.0415 * z);
		int b = compand(0.0557 * x - 0.2040 * y + 1.0570 * z);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/**
	 * Linear light to an 8-bit sRGB value.
	 */
	static int compand(double v) {
		v = Math.min(Math.max(v, 0), 1);
		// The sRGB transfer curve, linear below 0.0031308 and a 1/2.4 power above it; 1 gives 255
		// and 0.0031308 gives 10.
		v = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
		return (int) Math.round(v * 255);
	}
}
