/*
 * Models an ellipse annotation whose outline is rebuilt from its local bounds, either as a plain
 * ellipse or, for a cloudy border, as a ring of arcs along an ellipse. The rotation angle lives in
 * pendingCount and is mirrored, negated and reduced modulo 360, into the dictionary's Rotation
 * entry. loadProperties reads that entry back, while setRotation and refreshBounds push the angle
 * into the Rect entry and the appearance form's matrix. Corner points and hit testing take the
 * form's box or the shape, center it on the annotation rectangle and turn it by the stored angle.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.core.form.CatalogForm;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.PointList;
import com.solvalio.pdf.annotation.Rotatable;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.xml.RenderState;
import com.solvalio.util.Diagnostics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;

import javax.swing.JComponent;

public class CircleAnnotation extends ShapeAnnotation implements Rotatable, Bounded {
	/**
	 * Page-space box set by setPageBounds or taken from the appearance form on load; when present
	 * it decides the size in getLocalBounds and the frame in getOutline, ahead of the form and the
	 * rectangle.
	 */
	private Rectangle2D boundingBox;	
	
	public CircleAnnotation(double pageHeight, FontLoader fontLoader) {
		super(pageHeight, fontLoader);
		// The creation time is kept in the field and also written, as a PDF date string, into the
		// dictionary.
		creationDate = new java.util.Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
	}
	
	public CircleAnnotation(String file, FontLoader fontLoader) {
		super(file, fontLoader);
		creationDate = new java.util.Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		// Unlike the page-height constructor, this one also sets the subtype in the dictionary.
		setSubtype("Circle");
	}
	
	@Override
	public String getSubtypeName() {
		return "Circle";
	}
	
	@Override
	public PdfAnnotation duplicate() {
		CircleAnnotation dc = new CircleAnnotation(0, document);
		copyRelationsTo(dc);
		return dc;
	}
	
	@Override
	public JComponent createEditor(Point2D downPoint, ViewContext commentManager) {
		return new AnnotationComponent(this, downPoint, commentManager);
	}
	
	@Override
	public void rebuildShape() {
		double wid = this.getBorderWidth();
		double halfWid = wid / 2;

		// The stroke is centered on the path, so the ellipse shrinks by one border width and sits
		// half a width in, but is never narrower than the width itself; a 100-wide box with border
		// 2 gives an ellipse 98 wide at x 1, whose stroke covers 0 to 100.
		double width = Math.max(wid, getLocalBounds().getWidth() - wid);
		double height = Math.max(wid, getLocalBounds().getHeight() - wid);
		
		
		//cloudy annotation
		if (borderStyle == 'C' && intensity > 0.0) {
			// Each side is inset by a further four units per intensity to leave room for the
			// bulges; with border 2 and intensity 1 the ellipse starts at 5 and loses 8 in each
			// dimension.
			double adj = halfWid + intensity * 4;		
			width = width - intensity * 4 * 2;
			height = height - intensity * 4 * 2;
			
			//use Ramanujan's second approximation of the ellipse perimeter
			double a = width / 2;
			double b = height / 2;
			double ellipsePerimeter = Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (3 * b + a)));
			
			// About 7 units of perimeter per intensity step form one segment; a 100 by 60 box with
			// border 2 and intensity 1 gives a 90 by 50 ellipse, perimeter about 224.4, so 32
			// segments of 11.25 degrees.
			double segments = Math.round( ellipsePerimeter / (intensity * 7));
			double segmentLength = 360.0 / segments;
			
			PointList list = new PointList();
			
			// The loop runs segments + 1 times, so the last start point lands on 360 degrees, back
			// at the first; only each arc's start point is read, so the extent argument does not
			// affect the result.
			for (int i = 0; i < (segments + 1.0); i++) {
				Arc2D.Double  arcBounds = new Arc2D.Double(adj , adj, width, height, i * segmentLength, (i + 1) * segmentLength, Arc2D.CHORD);
				list.add(arcBounds.getStartPoint().getX(), arcBounds.getStartPoint().getY());
			}
			
			GeneralPath boundaryShape = new GeneralPath();
			Point2D lastPoint;
			Point2D thisPoint;
			if (list.size() > 0) {
				lastPoint = list.get(0);
				// Appending the first point again gives the final pass a pair that closes the
				// ring; it is removed once the path is built.
				list.add(lastPoint.getX(), lastPoint.getY());			
				boundaryShape.moveTo((float)lastPoint.getX(), (float)lastPoint.getY());	
				
				for (int i = 1; i < list.size(); i++) {
					lastPoint = list.get(i-1);
					thisPoint = list.get(i);					
					double x = (float)thisPoint.getX();
					double y = (float)thisPoint.getY();
					// Each call receives the previous and current points, the path being built,
					// the point list and the index of the previous point.
					appendCloudArc((float)lastPoint.getX(), x, (float)lastPoint.getY(), y, boundaryShape, 0, 0, list, i-1);				
				}
				
				list.remove(list.size() - 1);
				shape = boundaryShape;		
			}		
		} else {
			// The full 360-degree arc forms a closed ellipse inset by half the border width.
			shape = new Arc2D.Double(halfWid, halfWid, width, height, 0, 360, Arc2D.CHORD);
		}
	}
	
	@Override
	protected RenderState buildXml() throws PDFException {
		// The local name shadows the annotDict field; only the interior colour is written, under
		// the interior-color key that writeProperties reads.
		RenderState annotDict = new RenderState("circle");				
		AnnotationCodec.writeProperty(annotDict, "interior-color", getInteriorColor());
		
		return annotDict;
	}
	
	protected static void writeProperties(RenderState rs, PdfDictionary pd) throws PDFException {
		// Subtype is always written; IC only when the interior-color attribute is present, so
		// without it any IC already in the dictionary stays.
		pd.put("Subtype", new PdfName("Circle"));
		
		// Write out interior color, if one is specified.
		if (rs.getAttribute("interior-color") != null)
			pd.put("IC", AnnotationCodec.parseColor(rs.getAttribute("interior-color")));
	}
	
	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Circle");
	}

	public boolean isClosed() {
		return true;
	}
	
	@Override
	public Date getCreationDate() {
		return creationDate;
	}
		
	@Override
	protected void loadInteriorColor(PdfDictionary annotDict, PdfResources res, NamedDestinations dests, double imageQuality) throws PDFException {
		// A null decode result keeps the current interior colour rather than clearing it.
		Color ic = AnnotationCodec.decodeColor((PdfArray)annotDict.getResolved("IC"));
		if (ic != null)
			interiorColor = ic;
	}
	
	@Override
	protected void loadProperties(PdfDictionary annotDict, PdfResources res, NamedDestinations dests, double imageQuality) throws PDFException {
		super.loadProperties(annotDict, res, dests, imageQuality);
		
		// The entry holds the negated angle written by setRotation, so negating again restores it;
		// a stored -90 becomes 90.
		PdfObject o = annotDict.getResolved("Rotation");
		if (o!= null)
			pendingCount = -o.intValue();
		
		CatalogForm form = getAppearanceComponent();
		
		if (form != null) {
			boundingBox = form.getBBox();
		}
		
		// The form's box must be stored before this call, because getLocalBounds sizes the shape
		// from it.
		rebuildShape();
	}
	
	@Override
	public void setRotation(int rot) {
		pendingCount = rot;	
		// Java's % keeps the sign, so setRotation(450) stores -90 and setRotation(-30) stores 30.
		annotDict.put("Rotation", new PdfInteger(-pendingCount % 360));	
		
		CatalogForm xob = getAppearanceComponent();
		
		if (xob != null) {
			Rectangle2D bbox = xob.getBBox();
			AffineTransform af = getRotationTransform();
		
			// The form box is turned about the origin, and its axis-aligned bounds are moved so
			// their center matches the rectangle's; a 100 by 50 box turned 90 degrees gives bounds
			// 50 wide and 100 high around the same center.
			Rectangle2D originalBounds = af.createTransformedShape(bbox).getBounds2D();
			bbox = AffineTransform.getTranslateInstance(getRectangle().getCenterX() - originalBounds.getCenterX(), getRectangle().getCenterY() - originalBounds.getCenterY()).createTransformedShape(originalBounds).getBounds2D();
			
			bounds.setFrame(bbox);
			annotDict.put("Rect", PdfUtils.toPdfArray(bounds, pageHeight));
			xob.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(pendingCount)));
		}
	}
	
	@Override
	public int getRotation() {
		return pendingCount;
	}
	
	@Override
	public AffineTransform getRotationTransform() {
		//we always rotate around (0,0);
		CatalogForm xob = getAppearanceComponent();
		
		if (xob != null) {
			return AffineTransform.getRotateInstance(Math.toRadians(pendingCount));
		}
		return new AffineTransform();
	}
	
	@Override
	public void refreshBounds() throws PDFException {
		super.refreshBounds();		
		
		// Base bounds are recomputed first, then the rotation is reapplied so Rect and the form
		// matrix match it again.
		setRotation(pendingCount);
	}
	
	@Override
	public Point2D[] getPoints() {
		CatalogForm xob = getAppearanceComponent();
		
		if (xob != null) {
			Rectangle2D bbox = xob.getBBox();
			
			
			// Corners are turned by the negated angle about the box center; preConcatenate then
			// adds a translation applied afterwards, moving the turned box's center onto the
			// rectangle's center.
			AffineTransform af = AffineTransform.getRotateInstance(Math.toRadians(-pendingCount), bbox.getCenterX(), bbox.getCenterY());
			Rectangle2D ortho = af.createTransformedShape(bbox).getBounds2D();
			
			af.preConcatenate(AffineTransform.getTranslateInstance(getRectangle().getCenterX() - ortho.getCenterX(), getRectangle().getCenterY() - ortho.getCenterY()));			
			
			// Order is min/min, max/min, max/max, min/max, and each point is transformed in place.
			Point2D points[] = new Point2D[]
					{new Point2D.Double(bbox.getMinX(), bbox.getMinY()),
					new Point2D.Double(bbox.getMaxX(), bbox.getMinY()),
					new Point2D.Double(bbox.getMaxX(), bbox.getMaxY()),
					new Point2D.Double(bbox.getMinX(), bbox.getMaxY())};
			
			for (Point2D p : points)
				af.transform(p, p);
		
			return points;
		}
		
		// Null means there is no appearance form to take corners from.
		return null;
	}
	
	
	@Override
	public void applyTransform(AffineTransform af, double scale) {
		super.applyTransform(af, scale);
		
		try {
			// Bounds are transformed before rebuildShape so the outline is sized from them, and
			// refreshBounds comes last to reapply the rotation; a PDFException is only logged and
			// skips the remaining steps.
			setBounds(transformAroundAxis(af, getBounds(), scale).getBounds2D());
			rebuildShape();
			invalidateAppearance();
			this.refreshBounds();
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
	}
	
	@Override
	public void setPageBounds(Rectangle2D b){
		boundingBox = b;
	}
	
	@Override
	public Rectangle2D getPageBounds(){
		return boundingBox;
	}
	
	@Override
	public Rectangle2D getLocalBounds() {
		// Page bounds win but are moved to the origin; the form's box is returned unchanged; the
		// rectangle's size at the origin is the last fallback.
		if (boundingBox != null) {
			return new Rectangle2D.Double(0, 0, boundingBox.getWidth(), boundingBox.getHeight());
		}
		
		CatalogForm xob = getAppearanceComponent();
		
		if (xob != null) {
			return xob.getBBox();
		}
		
		return new Rectangle2D.Double(0, 0, getRectangle().getWidth(), getRectangle().getHeight());		
	}
	
	@Override
	Shape getOutline(Shape selectionHalo) {
		if (boundingBox != null)
			return transformShape(selectionHalo, boundingBox);
		return transformShape(selectionHalo, bounds);
	}
	
	public boolean hitTest(Point2D p, int lineWidth) {
		Shape hitableShape = null;
		
		// With an interior colour the whole filled ellipse counts; otherwise only a band lineWidth
		// wide along the outline, 2 units each side for lineWidth 4.
		if (getInteriorColor() != null) {
			hitableShape = shape;
		} else {
			Stroke s = new BasicStroke(lineWidth);
			hitableShape = s.createStrokedShape(shape);
		}
		
		// The shape is in local coordinates, so it is centered on the rectangle and then turned by
		// the negated angle about that center before testing, as getPoints does.
		AffineTransform af = AffineTransform.getTranslateInstance(getRectangle().getCenterX() - shape.getBounds2D().getCenterX(), getRectangle().getCenterY() - shape.getBounds2D().getCenterY());
		hitableShape = af.createTransformedShape(hitableShape);			
		
		hitableShape = AffineTransform.getRotateInstance(Math.toRadians(-pendingCount), getRectangle().getCenterX(), getRectangle().getCenterY()).createTransformedShape(hitableShape);
		return hitableShape.contains(p);
	}
	
	@Override
	public PdfAnnotation copyState() {
		CircleAnnotation annot = (CircleAnnotation)super.copyState();		
		// The copy shares this same Rectangle2D object, not a new one.
		annot.boundingBox = boundingBox;
		annot.pendingCount = pendingCount;
		return annot;
	}
}
