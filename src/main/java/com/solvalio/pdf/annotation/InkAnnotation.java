/*
 * Freehand strokes kept as lists of page-space points (y down). Adding a stroke rewrites the whole
 * InkList in PDF space (y up) and refits the bounds, and reading flips the other way. Each stroke
 * is painted as its own polyline with the border stroke, and the XML form lists each stroke as a
 * gesture of x,y pairs.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Vector;

/**
 * Ink annotation: freehand strokes (InkList), each a list of points in page space.
 */
public class InkAnnotation extends MarkupAnnotation {
	private Vector<PointList> strokes = new Vector<PointList>();

	public InkAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
	}

	@Override
	public String getSubtypeName() {
		return "Ink";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Ink");
	}

	/**
	 * The live list, not a copy; strokes added through it bypass InkList and the bounds.
	 */
	public List<PointList> getStrokes() {
		return strokes;
	}

	/** Adds a stroke; the bounds grow around it and InkList is written. */
	public void addStroke(PointList stroke) {
		strokes.add(stroke);
		// Bounds and InkList come from every stroke, not only the new one, so the rect covers them
		// all.
		double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
		PdfArray ink = new PdfArray();
		for (PointList s : strokes) {
			PdfArray a = new PdfArray();
			for (int i = 0; i < s.size(); i++) {
				Point2D p = s.get(i);
				x1 = Math.min(x1, p.getX());
				y1 = Math.min(y1, p.getY());
				x2 = Math.max(x2, p.getX());
				y2 = Math.max(y2, p.getY());
				a.add(new RealNumber(p.getX()));
				a.add(new RealNumber(pageHeight - p.getY()));
			}
			ink.add(a);
		}
		annotDict.put("InkList", ink);
		// A margin of the border width on each side keeps the stroke's width inside: points from
		// (10, 20) to (30, 50) with width 2 give a rect at (8, 18), 24 by 34.
		double m = getBorderWidth();
		// False only when no stroke has a point; the bounds then stay.
		if (x1 <= x2)
			setRect(x1 - m, y1 - m, x2 - x1 + 2 * m, y2 - y1 + 2 * m);
		invalidateAppearance();
	}

	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		super.loadProperties(dict, res, dests, pageHeight);
		strokes.clear();
		PdfArray ink = (PdfArray) dict.getResolved("InkList");
		// Bounds are left as read, and an odd trailing number in a stroke is dropped. Strokes read
		// here report isModified, since PointList.add sets the flag.
		for (int s = 0; ink != null && s < ink.size(); s++) {
			PdfArray a = (PdfArray) ink.getResolved(s);
			PointList stroke = new PointList();
			for (int i = 0; i + 1 < a.size(); i += 2)
				stroke.add(CharUtils.toDouble(a.getResolved(i)), pageHeight - CharUtils.toDouble(a.getResolved(i + 1)));
			strokes.add(stroke);
		}
	}

	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		if (getOpacity() < 1.0f)
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		builder.setColor(getColor());
		builder.setStroke(getDashStroke());
		GeneralPath p = new GeneralPath();
		for (PointList s : strokes) {
			for (int i = 0; i < s.size(); i++) {
				float x = (float) (s.get(i).getX() - bounds.x), y = (float) (s.get(i).getY() - bounds.y);
				// Each stroke starts with its own moveTo, so strokes are not joined to one
				// another.
				if (i == 0)
					p.moveTo(x, y);
				else
					p.lineTo(x, y);
			}
		}
		builder.strokeShape(getOutline(p));
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState e = new RenderState("ink");
		RenderState list = new RenderState("inklist");
		PdfArray ink = (PdfArray) annotDict.getResolved("InkList");
		for (int s = 0; ink != null && s < ink.size(); s++) {
			PdfArray a = (PdfArray) ink.getResolved(s);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i + 1 < a.size(); i += 2)
				sb.append(i > 0 ? ";" : "").append(AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(a.get(i)))).append(',').append(AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(a.get(i + 1))));
			AnnotationCodec.writeProperty(list, "gesture", sb.toString());
		}
		e.addChild(list);
		return e;
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) {
		// The subtype is always Ink; without an inklist child InkList is left unset.
		dict.put("Subtype", new PdfName("Ink"));
		RenderState list = e.getChild("inklist");
		if (list != null) {
			PdfArray ink = new PdfArray();
			for (RenderState g : list.getChildren("gesture"))
				ink.add(AnnotationCodec.parseRect(g.getText()));
			dict.put("InkList", ink);
		}
	}
}
