/*
 * Models a polyline annotation: an open path through vertex points taken from the Vertices array,
 * with the PDF's bottom-up y turned into top-down page coordinates by subtracting it from the page
 * height. With the PolyLineDimension intent it acts as a measurement. computeLength sums the
 * segment lengths, and updateContents scales that sum and rewrites the text after the last line
 * break of the contents. buildPath draws the path relative to the bounds origin, and the
 * appearance stroke applies the annotation's transform and outline to it. buildXml and
 * writeProperties carry the interior color and the vertices between the dictionary and the XML
 * form.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * PolyLine annotation: an open path through its vertices. The intent PolyLineDimension makes it
 * a measured distance whose length goes into the contents.
 */
public class PolyLineAnnotation extends PolyAnnotation {

	/**
	 * The intent is kept as the subtype, which isDimension checks, and it is written as IT only
	 * when it is not null.
	 */
	public PolyLineAnnotation(double pageHeight, String intent, FontLoader doc) {
		super(pageHeight, doc);
		subtype = intent;
		if (intent != null)
			annotDict.put("IT", new PdfName(intent));
	}

	@Override
	public String getSubtypeName() {
		return "PolyLine";
	}

	@Override
	public String getDescription() {
		return Localizer.instance.getString(isDimension() ? "Perimeter" : "PolyLine");
	}

	@Override
	public boolean isDimension() {
		return "PolyLineDimension".equals(subtype);
	}

	/** The length of the path. */
	public double computeLength() {
		double length = 0;
		// Adds the straight distances between consecutive points. With zero or one point the loop
		// never runs and the length is 0. For (0,0), (3,4), (3,10) the result is 5 + 6 = 11.
		for (int i = 1; i < points.size(); i++)
			length += points.get(i - 1).distance(points.get(i));
		return length;
	}

	/** A dimension gets its length, in the units of its measure, after the first line. */
	@Override
	public void updateContents() {
		if (!isDimension())
			return;
		String text = getContents();
		// Keeps everything up to and including the last newline, so only the final line is
		// replaced. For "Area\nold" the header is "Area\n". With no newline, or null contents, the
		// whole text is replaced.
		String header = text != null && text.indexOf('\n') >= 0 ? text.substring(0, text.lastIndexOf('\n') + 1) : "";
		Vector formats = getWrapLines();
		// The horizontal scale converts the page-space length into the measure's units before it
		// is formatted.
		double length = computeLength() * getHorizontalScale();
		// Wrapped-line formats take precedence; when there are none, the single unit from getUnit
		// is used.
		setContents(header + (formats != null && formats.size() > 0 ? formatWrappedLines(length, formats) : formatMeasurement(length, getUnit())));
	}

	@Override
	protected GeneralPath buildPath() {
		GeneralPath p = new GeneralPath();
		// The first point starts the subpath and each later one extends it, and the path is never
		// closed. Coordinates are offset by the bounds origin so the path sits in the appearance's
		// own space.
		for (int i = 0; i < points.size(); i++) {
			Point2D pt = points.get(i);
			if (i == 0)
				p.moveTo((float) (pt.getX() - bounds.x), (float) (pt.getY() - bounds.y));
			else
				p.lineTo((float) (pt.getX() - bounds.x), (float) (pt.getY() - bounds.y));
		}
		return p;
	}

	@Override
	protected void loadVertices(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		PdfArray v = (PdfArray) dict.getResolved("Vertices");
		points = new PointList();
		// Reads the array as x,y pairs. A trailing odd value is ignored, and a missing array
		// leaves the list empty.
		for (int i = 0; v != null && i + 1 < v.size(); i += 2)
			points.add(CharUtils.toDouble(v.get(i)), pageHeight - CharUtils.toDouble(v.get(i + 1)));
		// Clears the modified flag so that loading alone does not count as an edit.
		points.setModified(false);
		// Runs after points is filled, so the superclass call sees the loaded vertices.
		super.loadVertices(dict, res, dests, pageHeight);
	}

	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		// Only translucent annotations get a composite; opaque ones draw with the default.
		if (getOpacity() < 1.0f)
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		builder.setColor(getColor());
		builder.setStroke(getDashStroke());
		builder.strokeShape(getOutline(getTransform().createTransformedShape(buildPath())));
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState e = new RenderState("polyline");
		AnnotationCodec.writeProperty(e, "interior-color", getInteriorColor());
		// Vertices are written from the dictionary as stored, in PDF coordinates, not from points,
		// and each pair becomes "x,y;".
		PdfArray v = (PdfArray) annotDict.getResolved("Vertices");
		if (v != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i + 1 < v.size(); i += 2)
				sb.append(AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(v.get(i)))).append(',').append(AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(v.get(i + 1)))).append(';');
			AnnotationCodec.writeProperty(e, "vertices", sb.toString());
		}
		return e;
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) throws PDFException {
		dict.put("Subtype", new PdfName("PolyLine"));
		if (e.getAttribute("interior-color") != null)
			dict.put("IC", AnnotationCodec.parseColor(e.getAttribute("interior-color")));
		RenderState vertices = e.getChild("vertices");
		if (vertices != null)
			dict.put("Vertices", AnnotationCodec.parseRect(vertices.getText()));
	}
}
