package com.solvalio.n.colorspace;

/**
 * A colour space defined by an array in the PDF (CIE-based and special spaces), as opposed to the
 * three device spaces.
 */
public abstract class PdfColorSpace extends DeviceColorSpace {
	/**
	 * The device components of a colour that paints nothing.
	 */
	protected static final float[] emptyComponents = new float[0];
}
