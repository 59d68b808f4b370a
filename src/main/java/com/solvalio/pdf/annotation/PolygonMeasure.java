/*
 * Represents a polygon annotation that can measure area. The subtype name decides whether it acts
 * as a dimension, and that choice sets the description used as subject. Vertices load from the PDF
 * with a y flip and a closed ring, then feed buildPath for drawing and computeSignedArea for the
 * area text in updateContents. computeCentroid reuses the signed area. copyInto and
 * convertToPolyLine carry the subtype and vertices into other annotations.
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
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Date;

import javax.swing.JComponent;

public class PolygonMeasure extends PolyAnnotation implements AnnotationPaintable {
	/**
	 * True only when the subtype equals PolygonDimension; initSubtype keeps it in step with
	 * subtype.
	 */
	private boolean dimension;	

	public PolygonMeasure(double pHeight, String type, FontLoader doc) {
		super(pHeight, doc);
		creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		initSubtype(type);
		points = new PointList();
		path = new GeneralPath();
	}

	/**
	 * Because initSubtype runs before setSubject, the subject is already Area or Polygon,
	 * depending on the dimension flag.
	 */
	public PolygonMeasure(String type, String measureType, FontLoader doc) {
		super(type, doc);
		creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		initSubtype(measureType);
		setSubject(getDescription());
		points = new PointList();
		path = new GeneralPath();
	}

	

	public PolygonMeasure(String type, PointList points, String measureType, FontLoader doc) {
		super(type, doc);
		creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		initSubtype(measureType);
		if (points != null && points.size() > 0) {
			this.points = points;
		} else {
			this.points = new PointList();
		}
		refreshPath();
	}

	/**
	 * A null type clears the dimension flag and writes no IT name or change notice, which is what
	 * getParentAnnot's null-type construction relies on.
	 */
	private void initSubtype(String type) {
		subtype = type;
		dimension = CharUtils.areEqual(subtype, "PolygonDimension");
		if (subtype != null) {
			annotDict.put("IT", new PdfName(subtype));
			notifyChange((String) null, (Object) null);
		}
	}

	/**
	 * Re-running initSubtype on the target recomputes its dimension flag. Vertices are appended to
	 * the target's existing points, not put in place of them.
	 */
	@Override
	protected void copyInto(PdfAnnotation aAnnotation) {
		super.copyInto(aAnnotation);
		if (aAnnotation instanceof PolygonMeasure) {
			((PolygonMeasure) aAnnotation).initSubtype(subtype);
			
			for (int i = 0; i < points.size(); i++) {
				((PolygonMeasure) aAnnotation).points.add(points.get(i).getX(), points.get(i).getY());
			}
		}
	}

	/**
	 * copyInto adds points only to PolygonMeasure targets, so the vertices are copied here
	 * explicitly. updateContents runs before refreshPath, so the contents text is set from the
	 * copied points first.
	 */
	public PolyLineAnnotation convertToPolyLine() {
		PolyLineAnnotation pLine = new PolyLineAnnotation(pageHeight, "PolyLineDimension", document);
		copyInto(pLine);
		pLine.setSubject(pLine.getDescription());

		for (int i = 0; i < points.size(); i++) {
			pLine.getPoints().add(points.get(i).getX(), points.get(i).getY());
		}
		pLine.updateContents();
		pLine.refreshPath();

		return pLine;
	}

	public PdfAnnotation getParentAnnot() {
		PolygonMeasure ret = new PolygonMeasure(null, getSubtype(), document);
		copyRelationsTo(ret);
		return ret;
	}

	public String getSubtypeName() {
		return "Polygon";
	}

	public JComponent createEditor(Point2D pdfPoint, ViewContext d2p) {
		return new AnnotationComponent(this, pdfPoint, d2p);
	}

	/**
	 * Unlike the cloud variant, this writes no BE entry; only buildPath sees the style.
	 */
	public void setBorderEffect(String type, double intensity) {
		borderStyle = type.charAt(0);
		this.intensity = intensity;
	}

	public String getSubtype() {
		return subtype;
	}

	public boolean isDimension() {
		return dimension;
	}

	@Override
	protected GeneralPath buildPath() {
		// Same rule as for the cloud: the path is built relative to the bounds origin.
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
			for (int i = 1; i < points.size(); i++) {
				Point2D end = points.get(i);
					// 'C' selects scalloped arcs between consecutive vertices; any other style
					// gives straight edges.
					if (borderStyle == 'C') {
						Point2D prevEnd = points.get(i - 1);
						double x1 = (float) (end.getX() - ox);
						double y1 = (float) (end.getY() - oy);
						appendCloudArc(prevEnd.getX() - ox, x1, prevEnd.getY() - oy, y1, ret, ox, oy, points, i - 1);
					} else {
						ret.lineTo((float) (end.getX() - ox), (float) (end.getY() - oy));
					}
			}
			// Removes the temporary closing point so the vertex list is unchanged after the path
			// is built.
			points.remove(points.size() - 1);
			return ret;
		}
		return ret;
	}

	public void translate(double deltaX, double deltaY) {
		super.translate(deltaX, deltaY);
		for (int p = 0; p < points.size(); p++) {
			Point2D point = points.get(p);
			point.setLocation(point.getX() + deltaX, point.getY() + deltaY);
		}		
	}

	@Override
	public void updateContents() {
		// Adds a new line each time: existing contents, a newline, then the formatted unsigned
		// area scaled by the scale ratio and conversion factor. Calling it twice therefore
		// produces two area lines.
		this.setContents((CharUtils.isEmpty((Object) getContents()) ? "" : getContents() + "\n") + formatMeasurement(computeSignedArea(false) * getScaleRatio() * getConversionFactor(), getUnit()));
	}

	protected double getMeasureFactor(boolean vertical, PDFFont subjFont) {
		// Needs at least two points. With equal x and a negative y difference the division gives
		// negative infinity, and the vertical choice is inverted.
		double slope = ((points.get(0).getY() - points.get(1).getY())/(points.get(0).getX() - points.get(1).getX()));
		if(slope == Double.NEGATIVE_INFINITY){
			vertical = !vertical;
		}
		
		// A vertical layout uses the negated font descent; any other layout uses the ascent.
		if (vertical){
			return -1 * subjFont.getDescent();
		}
		return subjFont.getAscent();
	}

	public void setSignedArea(double signedArea) {
		this.signedArea = signedArea;
	}
	
	/*
	 * Compute the area of a set of polygon defined by points.
	 */
	public double computeSignedArea(boolean signed) {
		// Resets the cached field first, so with two or fewer points the result and the stored
		// value are 0.
		signedArea = 0.0;
	    if(points.size() > 2) {
	        for(int i = 0; i < points.size() - 1; ++i) {
	        		Point2D p1 = points.get(i);
	        		Point2D p2 = points.get(i+1);
	        		
	            // Shoelace sum over consecutive pairs; the closing term added after the loop is
	            // zero when the ring is already closed.
	            signedArea += p1.getX() * p2.getY() - p2.getX() * p1.getY();
	        }
	        Point2D p21 = points.get(0);
    		Point2D p22 = points.get(points.size() -1);
    		
        signedArea += p22.getX() * p21.getY() - p21.getX() * p22.getY();
        // For example, the square (0,0),(2,0),(2,2),(0,2) sums to 0+4+4+0=8, giving 4. Without
        // signed, the sign that depends on vertex order is dropped.
        signedArea *= 0.5;
        if(!signed)
            signedArea = Math.abs(signedArea);
	    }
        return signedArea;
	}
	/**
	 * Computes the centroid (a.k.a Center of Mass) for a simple 2D Polygon.
	 */
	public Point2D computeCentroid() {
		// Returns null when there are two or fewer points.
		Point2D centroind = null;
		
    double cx = 0;
    double cy = 0;

    if(points.size() > 2) {
        double area = computeSignedArea(true);
        for(int i = 0; i < points.size(); ++i) {
           // Wrapping with the modulus pairs the last vertex with the first.
           int ni = (i+1) % points.size();
           double d = ((points.get(i)).getX() * (points.get(ni)).getY() - (points.get(ni)).getX() * (points.get(i)).getY());
           cx += ((points.get(i)).getX() + (points.get(ni)).getX()) * d;
           cy += ((points.get(i)).getY() + (points.get(ni)).getY()) * d;
        }
        
        // Divides by six times the signed area. For the square above, cx = 24 / (6 × 4) = 1 and cy
        // = 1, giving the centre (1,1).
        cx /= (6 * area);
        cy /= (6 * area);

        centroind = new Point2D.Double(cx, cy);
    }
    return centroind;
	}
	
	public double getSignedArea(){
		return signedArea;
	}

	protected void loadProperties(PdfDictionary annotDict, PdfResources res, NamedDestinations namedDestinations, double pageHeight)
			throws PDFException {
		super.loadProperties(annotDict, res, namedDestinations, pageHeight);

		PdfObject obj = annotDict.get("Rotation");
		if (obj != null) {
			pendingCount = (int) -obj.doubleValue();
		}
		updateTransform();
		points.setModified(false);
	}

	protected void loadVertices(PdfDictionary annotDict, PdfResources res, NamedDestinations namedDestinations, double pageHeight)
			throws PDFException {
		PdfArray vertices = (PdfArray) annotDict.get("Vertices");
		points = new PointList();
		if (vertices != null) {
			for (int i = 0; i < vertices.size(); i += 2) {
				// Flips y against the page height and closes the ring, matching the cloud loader,
				// so that the area formula sees a closed polygon.
				points.add(CharUtils.toDouble(vertices.get(i)), pageHeight - CharUtils.toDouble(vertices.get(i + 1)));
			}
			
			// close the polygon when the last vertex differs from the first
			if (!CharUtils.areEqual(points.get(0), points.get(points.size() - 1))) {
				points.add(points.get(0).getX(), points.get(0).getY());
			}
		}

		Color color = AnnotationCodec.decodeColor((PdfArray) annotDict.get("IC"));
		if (color != null) {
			interiorColor = color;
		}

		super.loadVertices(annotDict, res, namedDestinations, pageHeight);
	}

	/**
	 * Marks the points modified only when the height actually changes, because the stored y values
	 * depend on it.
	 */
	public void setPageHeight(double pageHeight) {
		if (pageHeight != this.pageHeight) {
			super.setPageHeight(pageHeight);
			points.setModified(true);
		}
	}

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

		return xmlAnnot;
	}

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

	public String getDescription() {
		if (isDimension())
			return Localizer.instance.getString("Area");
		else
			return Localizer.instance.getString("Polygon");
	}

	/**
	 * Returns 1 when isClockwise holds for the two points, and -1 otherwise.
	 */
	protected int orientation(Point2D p0, Point2D pdfPoint) {
		return isClockwise(p0, pdfPoint) ? 1 : -1;
	}


	public boolean supportsMeasure() {
		return true;
	}

	public Date getCreationDate() {
		return creationDate;
	}
}
