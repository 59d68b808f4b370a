/*
 * Represents a polygon annotation with a cloud border. Its vertices live in a PointList, with each
 * y stored as page height minus the PDF y, and its outline is rebuilt as a GeneralPath relative to
 * the bounds origin. loadVertices reads the PDF Vertices array and closes the ring. buildXml and
 * the static writeProperties move vertices and interior colour between the annotation dictionary
 * and an XML RenderState. buildPath draws arcs through appendCloudArc when setBorderEffect has
 * stored a 'C' border style, and straight segments otherwise.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.font.PDFFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Date;

import javax.swing.JComponent;

public class PolygonCloud extends PolyAnnotation implements AnnotationPaintable {
	
	/**
	 * Stamps the creation date into the dictionary as a PDF date and writes the PolygonCloud IT
	 * name. It starts with an empty point list and an empty path.
	 */
	public PolygonCloud(double pHeight, FontLoader document) {
		super(pHeight, document);
		creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		initSubtype("PolygonCloud");
		points = new PointList();
		path = new GeneralPath();
	}

	public PolygonCloud(String type, FontLoader document) {
		super(type, document);
		creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		initSubtype("PolygonCloud");
		points = new PointList();
		path = new GeneralPath();
	}

	/**
	 * Appends each source vertex to the copy's list as a fresh (x, y) pair, so moving points in
	 * the copy leaves this annotation's points unchanged.
	 */
	public PdfAnnotation duplicate() {
		PolygonCloud body = (PolygonCloud) super.duplicate();
		for (int i = 0; i < points.size(); i++) {
			body.points.add(points.get(i).getX(), points.get(i).getY());
		}
		return body;
	}

	/**
	 * A null or empty list is replaced by a new PointList; a non-empty one is used as given rather
	 * than copied. refreshPath then builds the outline from it.
	 */
	public PolygonCloud(String type, PointList points, FontLoader document) {
		super(type, document);
		creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		initSubtype("PolygonCloud");
		if (points != null && points.size() > 0) {
			this.points = points;
		} else {
			this.points = new PointList();
		}
		refreshPath();
	}

	@Override
	public PdfAnnotation getParentAnnot() {
		// Builds a blank cloud with page height 0 and carries over only what copyRelationsTo
		// copies.
		PolygonCloud ret = new PolygonCloud(0, document);
		copyRelationsTo(ret);
		return ret;
	}

	/**
	 * Returns the PDF subtype, which writeProperties also writes as Polygon; the IT name keeps the
	 * cloud distinction.
	 */
	public String getSubtypeName() {
		return "Polygon";
	}

	public JComponent createEditor(Point2D pdfPoint, ViewContext d2p) {
		return new AnnotationComponent(this, pdfPoint, d2p);
	}

	@Override
	public boolean isDimension() {
		return false;
	}

	@Override
	protected GeneralPath buildPath() {
		// Path coordinates are offsets from the bounds origin, so every vertex is shifted by (ox,
		// oy) before it is added.
		double ox = bounds.x;
		double oy = bounds.y;
		
		GeneralPath ret = new GeneralPath();
		if (points.size() > 0) {
			Point2D start = points.get(0);
			/*
			 * Adjust the start point of the cloud to have no space between the start point and the end point.
			 */
			points.add(start.getX(), start.getY());
			ret.moveTo((float)(start.getX() - ox), (float)(start.getY() - oy));
			// The loop also covers the temporary copy of the start point, so the last segment or
			// arc closes the ring.
			for (int i = 1; i < points.size(); i++) {
				Point2D end = points.get(i);
					// 'C' is the first character of the type that setBorderEffect stored.
					if (borderStyle == 'C') {
						Point2D prevEnd = points.get(i - 1);
						double x1 = (float) (end.getX() - ox);
						double y1 = (float) (end.getY() - oy);
						appendCloudArc(prevEnd.getX() - ox, x1, prevEnd.getY() - oy, y1, ret, ox, oy, points, i - 1);
					} else {
						ret.lineTo((float) (end.getX() - ox), (float) (end.getY() - oy));
					}
			}
			// Removes the temporary closing point so the stored vertices are the same after the
			// call as before; without this, every rebuild would add another point.
			points.remove(points.size() - 1);
			return ret;
		}
		return ret;
	}
	/**
	 * Draws open segments between consecutive points, with no closing edge. Each coordinate is
	 * truncated to int before the origin is subtracted. It reads points.get(0), so the list must
	 * not be empty.
	 */
	public void drawPolyline(Graphics2D g2d) {
		double ox = bounds.x;
		double oy = bounds.y;

		Point2D start = new Point2D.Double(points.get(0).getX(), points.get(0).getY());
		Point2D end = null;
		for (int i = 1; i < points.size(); i++) {
			end = new Point2D.Double(points.get(i).getX(), points.get(i).getY());
			g2d.drawLine((int)start.getX() - (int)ox, (int)start.getY() - (int)oy, (int)end.getX() - (int)ox, (int)end.getY() - (int)oy);
			start = end;
		}		
	}

	/**
	 * Shifts every vertex in place by the same delta that the superclass applies.
	 */
	public void translate(double deltaX, double deltaY) {
		super.translate(deltaX, deltaY);
		for (int p = 0; p < points.size(); p++) {
			Point2D point = points.get(p);
			point.setLocation(point.getX() + deltaX, point.getY() + deltaY);
		}		
	}

	protected void loadProperties(PdfDictionary annotDict, PdfResources res, NamedDestinations namedDestinations, double pageHeight) throws PDFException {
		super.loadProperties(annotDict, res, namedDestinations, pageHeight);
	
		// The Rotation value is stored negated and truncated to int, for example 90.7 becomes -90.
		// updateTransform then uses it.
		PdfObject obj = annotDict.get("Rotation");
		if (obj != null) {
			pendingCount = (int) -obj.doubleValue();
		}
		updateTransform();
		// Clears the modified flag so that freshly loaded vertices do not count as user edits.
		points.setModified(false);
	}

	/**
	 * Reads Vertices as flat x, y pairs and flips each y against pageHeight. For example, with
	 * page height 792, a PDF y of 100 becomes 692.
	 */
	protected void loadVertices(PdfDictionary annotDict, PdfResources res, NamedDestinations namedDestinations, double pageHeight) throws PDFException {
		PdfArray vertices = (PdfArray) annotDict.get("Vertices");
		points = new PointList();
		if (vertices != null) {
			for (int i = 0; i < vertices.size(); i += 2) {
				points.add(CharUtils.toDouble(vertices.get(i)), pageHeight - CharUtils.toDouble(vertices.get(i + 1)));
			
			}
			
			// close the polygon when the last vertex differs from the first
			if (!CharUtils.areEqual(points.get(0), points.get(points.size() - 1))) {
				points.add(points.get(0).getX(), points.get(0).getY());
			}
		}

		// The interior colour is replaced only when IC decodes to a colour; otherwise the current
		// one stays.
		Color color = AnnotationCodec.decodeColor((PdfArray) annotDict.get("IC"));
		if (color != null) {
			interiorColor = color;
		}

		super.loadVertices(annotDict, res, namedDestinations, pageHeight);
	}
	
	private void initSubtype(String type) {
		subtype = type;
		annotDict.put("IT", new PdfName(subtype));
	}

	/**
	 * Writes the dictionary's raw Vertices values as "x,y;" pairs, without the y flip used for
	 * points. The subtype is added as the IT attribute.
	 */
	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState xmlAnnot = new RenderState("polygon");
		AnnotationCodec.writeProperty(xmlAnnot, "interior-color", getInteriorColor());

		if (annotDict.get("Vertices") != null) {
			// output the vertices
			PdfArray vertices = (PdfArray) annotDict.get("Vertices");
			String strVertices = "";
			if (vertices != null) {
				for (int i = 0; i < vertices.size(); i += 2) {
					strVertices += AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(vertices.get(i))) + "," + AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toDouble(vertices.get(i + 1))) + ";";
				}
			}
			AnnotationCodec.writeProperty(xmlAnnot, "vertices", strVertices);
		}

		xmlAnnot.setAttribute("IT", getSubtype());
		return xmlAnnot;
	}

	/**
	 * Does the reverse of buildXml: it sets Subtype to Polygon, parses interior-color into IC, and
	 * parses the vertices text into Vertices.
	 */
	protected static void writeProperties(RenderState xmlAnnot, PdfDictionary page) throws PDFException {
		page.put("Subtype", new PdfName("Polygon"));
		if (xmlAnnot.getAttribute("interior-color") != null) {
			page.put("IC", AnnotationCodec.parseColor(xmlAnnot.getAttribute("interior-color")));
		}
		RenderState vertices = xmlAnnot.getChild("vertices");
		if (vertices != null) {
			page.put("Vertices", AnnotationCodec.parseRect(vertices.getText()));
		}
	}

	/**
	 * Stores the border effect in the dictionary and keeps the first character of the type and the
	 * intensity for buildPath.
	 */
	public void setBorderEffect(String type, double intensity) {
		annotDict.put("BE", AnnotationCodec.createBorderEffect(type, intensity));
		borderStyle = type.charAt(0);
		this.intensity = intensity;
	}	

	public String getSubtype() {
		return subtype;
	}

	public String getDescription() {
		return Localizer.instance.getString("Cloud");
	}

public boolean supportsMeasure() {
	return true;
}

/**
 * Cloud annotations return fixed zeros from the measurement hooks and leave updateContents empty.
 */
protected int orientation(Point2D p0, Point2D index) {
	return 0;
}

protected double getMeasureFactor(boolean swapAxises, PDFFont subjFont) {
	return 0;
}

@Override
public void updateContents() {
	
}

	public Date getCreationDate() {
		return creationDate;
	}
}
