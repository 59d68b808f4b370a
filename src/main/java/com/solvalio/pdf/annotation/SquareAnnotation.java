/*
 * Builds the shape of a Square annotation inside its bounds. A plain border gives a rectangle
 * inset by half the border width. A cloudy border with positive intensity shrinks that rectangle
 * further, then walks its four sides and splits each into bumps appended by appendCloudArc. The
 * XML form adds only the interior color.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Square annotation: a rectangle inside the bounds, optionally with a cloudy border.
 */
public class SquareAnnotation extends ShapeAnnotation {

	public SquareAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
	}

	@Override
	public String getSubtypeName() {
		return "Square";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Square");
	}

	/**
	 * The rectangle is inset by half the border width, so the stroke stays inside the bounds; a
	 * cloudy border is built of bumps about intensity * 7 long along each side.
	 */
	@Override
	public void rebuildShape() {
		double w = getBorderWidth();
		// Width and height keep at least the border width, so tiny bounds still give a drawable
		// rectangle. Bounds of 100 by 50 with border width 2 give (1, 1, 98, 48).
		Rectangle2D r = new Rectangle2D.Double(w / 2, w / 2, Math.max(w, bounds.width - w), Math.max(w, bounds.height - w));
		// Any style other than cloudy, or a cloudy border with no intensity, uses the plain
		// rectangle.
		if (borderStyle != 'C' || intensity <= 0) {
			shape = r;
			return;
		}
		// At intensity 1 the rectangle shrinks by 4 on each side and the bumps are about 7 long.
		// Math.max keeps each dimension at least 1.
		double inset = intensity * 4;
		r.setRect(r.getX() + inset, r.getY() + inset, Math.max(1, r.getWidth() - 2 * inset), Math.max(1, r.getHeight() - 2 * inset));
		// The corners go in order around the rectangle, so side i runs from corner i to corner (i
		// + 1) mod 4.
		PointList corners = new PointList();
		corners.add(r.getMinX(), r.getMinY());
		corners.add(r.getMaxX(), r.getMinY());
		corners.add(r.getMaxX(), r.getMaxY());
		corners.add(r.getMinX(), r.getMaxY());
		GeneralPath cloud = new GeneralPath();
		cloud.moveTo((float) r.getMinX(), (float) r.getMinY());
		double step = intensity * 7;
		for (int i = 0; i < 4; i++) {
			double x1 = corners.get(i).getX(), y1 = corners.get(i).getY();
			double x2 = corners.get((i + 1) % 4).getX(), y2 = corners.get((i + 1) % 4).getY();
			// Each side gets a whole number of segments, at least one: a side 70 long at intensity
			// 1 gets 10.
			int n = Math.max(1, (int) Math.round(Math.hypot(x2 - x1, y2 - y1) / step));
			for (int k = 0; k < n; k++)
				appendCloudArc(x1 + (x2 - x1) * k / n, x1 + (x2 - x1) * (k + 1) / n, y1 + (y2 - y1) * k / n, y1 + (y2 - y1) * (k + 1) / n, cloud, 0, 0, corners, i);
		}
		// Closed after all four sides so the cloud ends where it began.
		cloud.closePath();
		shape = cloud;
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState e = new RenderState("square");
		AnnotationCodec.writeProperty(e, "interior-color", getInteriorColor());
		return e;
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) throws PDFException {
		dict.put("Subtype", new PdfName("Square"));
		if (e.getAttribute("interior-color") != null)
			dict.put("IC", AnnotationCodec.parseColor(e.getAttribute("interior-color")));
	}
}
