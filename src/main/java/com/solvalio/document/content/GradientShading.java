/*
 * Turns a GradientPaint into a PDF shading pattern dictionary. The pattern holds an axial shading
 * whose coordinates are the paint's two points, flipped into y-up space, and an exponential
 * function that blends the two RGB colours. The dictionary also carries the source paint and a
 * resource name, which starts as a prefix and is replaced when the pattern is registered; matches
 * compares two paints by value.
 */
package com.solvalio.document.content;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.RealNumber;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Point2D;

/**
 * A java.awt.GradientPaint as a PDF shading pattern (an axial shading between its two colours,
 * extended past both ends). The paint's points are in page display space (y down), turned into
 * user space against the page top. Colour alpha is not kept.
 */
public class GradientShading extends PdfDictionary {
	private final GradientPaint paint;
	/**
	 * Set to the prefix at construction; setName replaces it once the page resources assign the
	 * real resource name.
	 */
	private String name;

	/**
	 * @param namePrefix
	 *            the name stem until the page resources give it a name
	 */
	public GradientShading(String namePrefix, GradientPaint paint, double pageTop) {
		this.paint = paint;
		this.name = namePrefix;
		put("Type", new PdfName("Pattern"));
		// PatternType 2 is a shading pattern, whose Shading entry holds the axial shading built
		// below.
		put("PatternType", new PdfInteger(2));

		PdfDictionary function = new PdfDictionary();
		// FunctionType 2 with N 1 is linear interpolation: t = 0 gives C0 (colour 1), t = 1 gives
		// C1 (colour 2), and t = 0.5 gives their midpoint.
		function.put("FunctionType", new PdfInteger(2));
		function.put("Domain", numbers(new double[] { 0, 1 }));
		function.put("C0", color(paint.getColor1()));
		function.put("C1", color(paint.getColor2()));
		function.put("N", new PdfInteger(1));

		Point2D p1 = paint.getPoint1();
		Point2D p2 = paint.getPoint2();
		PdfArray extend = new PdfArray();
		extend.add(new PdfBoolean(true));
		extend.add(new PdfBoolean(true));

		PdfDictionary shading = new PdfDictionary();
		shading.put("ShadingType", new PdfInteger(2));
		shading.put("ColorSpace", new PdfName("DeviceRGB"));
		// y is flipped against the page top: with pageTop 792, a point at display (0, 100) becomes
		// (0, 692).
		shading.put("Coords", numbers(new double[] { p1.getX(), pageTop - p1.getY(), p2.getX(), pageTop - p2.getY() }));
		shading.put("Function", function);
		shading.put("Extend", extend);
		put("Shading", shading);
	}

	/**
	 * getRGBColorComponents drops alpha, which is why the pattern is always opaque.
	 */
	private static PdfArray color(Color c) {
		float[] rgb = c.getRGBColorComponents(null);
		return numbers(new double[] { rgb[0], rgb[1], rgb[2] });
	}

	private static PdfArray numbers(double[] values) {
		PdfArray a = new PdfArray();
		for (int i = 0; i < values.length; i++) {
			a.add(new RealNumber(values[i]));
		}
		return a;
	}

	/**
	 * True when both paints have the same points, colours and cycling.
	 */
	public static boolean matches(GradientPaint a, GradientPaint b) {
		// Point2D and Color compare by value, so two separately built paints with equal points,
		// colours and cycling match.
		return a.getPoint1().equals(b.getPoint1()) && a.getPoint2().equals(b.getPoint2()) && a.getColor1().equals(b.getColor1())
				&& a.getColor2().equals(b.getColor2()) && a.isCyclic() == b.isCyclic();
	}

	public GradientPaint getPaint() {
		return paint;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
