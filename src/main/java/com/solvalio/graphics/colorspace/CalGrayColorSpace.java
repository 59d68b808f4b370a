/*
 * Converts a CalGray component to an opaque sRGB gray: the value is clamped to 0..1, raised to the
 * gamma and companded with the CalRGB helpers.
 */
package com.solvalio.graphics.colorspace;

import com.solvalio.n.colorspace.PdfColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.CharUtils;

/**
 * CalGray: the luminance is A raised to the gamma; it is shown as the sRGB gray of that luminance.
 */
public class CalGrayColorSpace extends PdfColorSpace {
	/**
	 * Stays 1 when no Gamma is given.
	 */
	private double gamma = 1;

	public CalGrayColorSpace(PdfArray whitePoint, PdfArray blackPoint, PdfObject gamma) throws PDFException {
		if (gamma != null) {
			this.gamma = CharUtils.toDouble(gamma);
		}
	}

	@Override
	public String getName() {
		return "CalGray"; //$NON-NLS-1$
	}

	@Override
	public int getComponentCount() {
		return 1;
	}

	@Override
	public int toRgb(float[] color) {
		// With a gamma of 2.2, A = 0.5 gives about 0.218 in linear light and 128 after companding.
		int g = CalRgbColorSpace.compand(Math.pow(CalRgbColorSpace.clamp(color[0]), gamma));
		return 0xFF000000 | g << 16 | g << 8 | g;
	}
}
