/*
 * Script "color" object: getters return fresh color arrays. convert and equal both reduce a color
 * to RGB through toRgb before converting or comparing, with transparency and unknown spaces
 * represented by null.
 */
package com.solvalio.pdf.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object "color": color arrays such as ["RGB", 1, 0, 0] and their conversion between
 * the "T" (transparent), "G", "RGB" and "CMYK" spaces.
 */
public class Color extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassName() {
		return "Color"; //$NON-NLS-1$
	}

	/**
	 * Builds a new script array on each call, turning every Number into a Double so that ints such
	 * as 1 reach the script as ordinary numbers; strings pass unchanged.
	 */
	private Object array(Object... values) {
		Object[] a = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			a[i] = values[i] instanceof Number ? Double.valueOf(((Number) values[i]).doubleValue()) : values[i];
		return Context.getCurrentContext().newArray(getParentScope(), a);
	}

	public Object jsGet_transparent() {
		return array("T"); //$NON-NLS-1$
	}

	public Object jsGet_black() {
		return array("G", 0); //$NON-NLS-1$
	}

	public Object jsGet_white() {
		return array("G", 1); //$NON-NLS-1$
	}

	public Object jsGet_dkGray() {
		return array("G", 0.25); //$NON-NLS-1$
	}

	public Object jsGet_gray() {
		return array("G", 0.5); //$NON-NLS-1$
	}

	public Object jsGet_ltGray() {
		return array("G", 0.75); //$NON-NLS-1$
	}

	public Object jsGet_red() {
		return array("RGB", 1, 0, 0); //$NON-NLS-1$
	}

	public Object jsGet_green() {
		return array("RGB", 0, 1, 0); //$NON-NLS-1$
	}

	public Object jsGet_blue() {
		return array("RGB", 0, 0, 1); //$NON-NLS-1$
	}

	public Object jsGet_cyan() {
		return array("CMYK", 1, 0, 0, 0); //$NON-NLS-1$
	}

	public Object jsGet_magenta() {
		return array("CMYK", 0, 1, 0, 0); //$NON-NLS-1$
	}

	public Object jsGet_yellow() {
		return array("CMYK", 0, 0, 1, 0); //$NON-NLS-1$
	}

	/** The color as RGB components 0..1; transparent gives null. */
	private static double[] toRgb(Object[] c) {
		// CMYK maps each channel as 1 - min(1, ink + k), so ["CMYK", 0.2, 0, 0, 0.5] gives (0.3,
		// 0.5, 0.5). Any space other than G, RGB and CMYK gives null.
		String space = Context.toString(c[0]);
		if (space.equals("G")) { //$NON-NLS-1$
			double g = Context.toNumber(c[1]);
			return new double[] { g, g, g };
		}
		if (space.equals("RGB")) //$NON-NLS-1$
			return new double[] { Context.toNumber(c[1]), Context.toNumber(c[2]), Context.toNumber(c[3]) };
		if (space.equals("CMYK")) { //$NON-NLS-1$
			double k = Context.toNumber(c[4]);
			return new double[] { 1 - Math.min(1, Context.toNumber(c[1]) + k), 1 - Math.min(1, Context.toNumber(c[2]) + k),
					1 - Math.min(1, Context.toNumber(c[3]) + k) };
		}
		return null;
	}

	public Object jsFunction_convert(Object color, String space) {
		Object[] c = QJSUtil.getArray(color);
		double[] rgb = toRgb(c);
		// A transparent or unrecognised source always converts to ["T"], whatever the target.
		if (rgb == null || space.equals("T")) //$NON-NLS-1$
			return array("T"); //$NON-NLS-1$
		// Weighted sum: pure red gives gray 0.3.
		if (space.equals("G")) //$NON-NLS-1$
			return array("G", 0.3 * rgb[0] + 0.59 * rgb[1] + 0.11 * rgb[2]); //$NON-NLS-1$
		if (space.equals("CMYK")) { //$NON-NLS-1$
			// Black is what the brightest channel lacks: red (1,0,0) gives k 0 and ["CMYK", 0, 1,
			// 1, 0].
			double k = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
			return array("CMYK", 1 - rgb[0] - k, 1 - rgb[1] - k, 1 - rgb[2] - k, k); //$NON-NLS-1$
		}
		// Targets other than T, G and CMYK fall through to RGB.
		return array("RGB", rgb[0], rgb[1], rgb[2]); //$NON-NLS-1$
	}

	public boolean jsFunction_equal(Object color1, Object color2) {
		double[] a = toRgb(QJSUtil.getArray(color1));
		double[] b = toRgb(QJSUtil.getArray(color2));
		// Two transparent colors are equal; transparent against any other color is not.
		if (a == null || b == null)
			return a == b;
		// Colors are compared after conversion with a 1e-6 tolerance, so ["G", 0.5] equals ["RGB",
		// 0.5, 0.5, 0.5].
		for (int i = 0; i < 3; i++)
			if (Math.abs(a[i] - b[i]) > 1e-6)
				return false;
		return true;
	}
}
