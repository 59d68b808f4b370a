/*
 * Models a redaction markup annotation whose marked area is either a list of four-point quads or,
 * when there are none, the plain bounds rectangle. Quads are read from the QuadPoints entry with y
 * flipped against the page height, turned into Java2D outline and border shapes relative to the
 * bounds origin, and written back by setPageHeight. buildAppearance refreshes those shapes through
 * updateAppearance and then draws two streams: one with the outline filled in the fill color or
 * stroked, and one filled with the interior color that carries the overlay text laid out per quad.
 * Most setters update both a field and the matching dictionary entry (OC, AFC, OverlayText, Q,
 * Repeat, DA), so the two stay in step. formMode switches painting between the interior-color
 * overlay and the normal outline look.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.util.Diagnostics;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotation.AnnotationProperties.Type;
import com.solvalio.pdf.annotation.common.Appearance;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.support.TransformedPoint;
import com.solvalio.pdf.document.PdfDocument;
import com.solvalio.pdf.font.DefaultAppearance;
import com.solvalio.pdf.font.cache.FontCodes;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.processing.ColorState;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.operators.ConcatMatrix;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.font.PDFFont;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Quads are held with y flipped against the page height (see readQuadPoints); shape and
 * borderShape are expressed relative to bounds.x and bounds.y so they line up with an appearance
 * box that starts at 0,0.
 */
public class RedactAnnotation extends MarkupAnnotation implements Redaction {
	/**
	 * An array of point-arrays.  There is one point-array (a quadrilateral)
	 * for each marked region.
	 */
	private Vector<Point2D[]> quadPoints = new Vector<Point2D[]>();
	
	/**
	 * The color used to draw the inside of the annotation.
	 * If null, the inside will be drawn transparently
	 */
	protected Color fillColor;
	/**
	 * Outline one unit larger than shape, rebuilt by makeRectBounds or makeQuadBounds; it stays
	 * null until updateAppearance has run.
	 */
	private Shape borderShape;
	/**
	 * Only stored and returned by the accessors here; nothing else in this class reads it.
	 */
	private boolean fitted = false;
	
	/**
	 * Returned as the same shared static instance by getPropertyTypes, so every annotation of this
	 * class sees any change a caller makes to it.
	 */
	private static final Vector<Type> standardTypes = new Vector<Type>();
	static {
		standardTypes.add(AnnotationProperties.STANDARD_A);
		standardTypes.add(AnnotationProperties.STANDARD_B);
		standardTypes.add(AnnotationProperties.STANDARD_C);
	}

	/**
	 * Built in a static block that runs after standardTypes is filled, so it holds the three
	 * standard types followed by the two extra ones.
	 */
	private static final Vector<Type> allTypes = new Vector<Type>();
	static {
		allTypes.addAll(standardTypes);
		allTypes.add(AnnotationProperties.EXTRA_A);
		allTypes.add(AnnotationProperties.EXTRA_B);
	}
	
	/**
	 * Null or empty means drawOverlay paints only the interior fill and no text.
	 */
	private String overlayText = null;
	private PDFFont font;
	/**
	 * A size of 0 makes layoutOverlayLabels pick a fitting size for each quad through fitFontSize.
	 */
	private float fontSize = 12f;
	/**
	 * Replaced by the stroke color parsed from DA when the annotation is loaded.
	 */
	private Color fontColor = Color.white;
	// 0 = left, 1 = centered, 2 = right
	private int alignment = 0;
	/**
	 * When false, drawOverlayText emits only the first label, even if wrapping or several quads
	 * produced more.
	 */
	private boolean repeatOverlay = false;
	/**
	 * Degrees; setRotation keeps it between -359 and 359, and a nonzero value rotates the overlay
	 * text layout.
	 */
	private int rotation;
	/**
	 * Chooses between interior-color painting with no outline and normal painting with opacity,
	 * fill color and a dashed outline.
	 */
	private boolean formMode;
	
	/**
	 * Create an empty, unassociated annotation
	 */
	public RedactAnnotation(double pageHeight, FontLoader resMan) {
		super(pageHeight, resMan);
		this.creationDate = new Date();
		// The creation date is written to the dictionary in PDF date form at construction, so it
		// is present before any other property is set.
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
	}

	/**
	 * Creates an annotation with the given contents.
	 * @param contents
	 * @param resMan
	 */
	public RedactAnnotation(String contents, FontLoader resMan) {
		// A page height of 0 here, and in the constructors that chain to it, means quad
		// coordinates are used as given with no flip.
		super(0, resMan);
		this.creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		setContents(contents);
	}
	
	public RedactAnnotation(FontLoader resMan, Collection<Point2D[]> qpoints) {
		this(0, resMan);
		setQuadPoints(qpoints);
	}

	/**
	 * Like above, but also sets the quadpoint arrays.
	 */
	public RedactAnnotation(String contents, FontLoader resMan, Collection<Point2D[]> qpoints) {
		this(contents, resMan);
		setQuadPoints(qpoints);
	}

	/**
	 * Use this one for rectangular bounds without quadpoints.
	 */
	public RedactAnnotation(FontLoader resMan, Rectangle2D bounds) {
		super(0, resMan);
		
		this.creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		// No quads are set, so updateAppearance later takes the rectangle branch.
		setBounds(bounds);
	}

	/**
	 * Construct from quadpoints; the bounds are made to enclose all quads.
	 * @param pageHeight
	 * @param resMan
	 * @param qpoints
	 */
	public RedactAnnotation(double pageHeight, FontLoader resMan, Collection<Point2D[]> qpoints) {
		super(pageHeight, resMan);
		
		this.creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		// setQuadPoints also recomputes the bounds to enclose every quad.
		setQuadPoints(qpoints);
	}

	public RedactAnnotation(double pageHeight, FontLoader resMan, Rectangle2D bounds) {
		super(pageHeight, resMan);
		
		this.creationDate = new Date();
		annotDict.put("CreationDate", PdfUtils.toPdfDate(creationDate));
		setBounds(bounds);
	}

	/**
	 * Replaces the stored quads; the point arrays themselves are shared with the caller's
	 * collection, not copied.
	 */
	private void setQuadPoints(Collection<Point2D[]> qpoints) {
		quadPoints.clear();
		quadPoints.addAll(qpoints);
		
		// Update the bounds
		updateBounds();
	}
		
	public void setFitted(boolean fitted) {
		this.fitted = fitted;
	}
	
	public boolean isFitted() {
		return fitted;
	}
	
	/**
	 * Computes the box around every point of every quad; for example, points with x from 10 to 50
	 * and y from 20 to 30 give setRect(10, 20, 40, 10). With no quads the bounds are left as they
	 * were.
	 */
	private void updateBounds() {
		if (!quadPoints.isEmpty()) {
			double x1, y1, x2, y2;
			
			// Start off with maximum values so that any that come in now will be reduced.
			x1 = y1 = Double.MAX_VALUE;
			x2 = y2 = Double.MIN_VALUE;
			Point2D[] quad;
			for (Iterator<Point2D[]> iter = quadPoints.iterator(); iter.hasNext();) {
				quad = iter.next();
				for (int i = 0; i < quad.length; ++i) {
					x1 = Math.min(x1, quad[i].getX());
					y1 = Math.min(y1, quad[i].getY());
					x2 = Math.max(x2, quad[i].getX());
					y2 = Math.max(y2, quad[i].getY());
				}
			}
			
			setRect(x1, y1, x2 - x1, y2 - y1);
		}
	}

	@Override
	public String getAnnotType() {
		// Localized display name, while getSubtypeName returns the fixed dictionary subtype.
		return Localizer.instance.getString("Redact");
	}
	
	@Override
	public JComponent createComponent(Point2D pageOffset, ViewContext context) {
		return new AnnotationComponent(this, pageOffset, context);
	}

	@Override
	public String getSubtypeName() {
		return "Redact";
	}
		
	@Override
	protected RenderState buildXml() throws PDFException {
		// Alignment 2 maps to right, 1 to centered, and any other value to left; writeProperties
		// maps these words back to Q values.
		RenderState rs = new RenderState("redact");
		AnnotationCodec.writeProperty(rs, "interior-color", getInteriorColor());
		rs.put("overlay-text", getOverlayText());
		if (isRepeatOverlay()) rs.put("overlay-text-repeat", "yes");
		int alignment = getAlignment();
		if (alignment == 2) {
			rs.put("justification", "right");
		} else if (alignment == 1) {
			rs.put("justification", "centered");
		} else {
			rs.put("justification", "left");
		}
		
		// Add the quadpoint into the state
		if (annotDict.getResolved("QuadPoints") != null) {
			AnnotationCodec.writeProperty(rs, "coords", (PdfArray)annotDict.getResolved("QuadPoints"));
		}
		
		if (getFillColor() != null) {
			AnnotationCodec.writeProperty(rs, "afc", getFillColor());
		}
		
		return rs;
	}
	
	/**
	 * Works as the inverse of buildXml. Absent keys leave their entries untouched, except that
	 * Subtype and Q are written every time, with Q set to 0 for any justification other than right
	 * or centered.
	 */
	protected static void writeProperties(RenderState rs, PdfDictionary annotDict) throws PDFException {
		annotDict.put("Subtype", new PdfName("Redact"));
		
		String interColor = rs.get("interior-color");
		if (interColor != null) annotDict.put("IC", AnnotationCodec.parseColor(rs.get("interior-color")));
		
		String overlayText = rs.get("overlay-text");
		if (overlayText != null) annotDict.put("OverlayText", new PdfByteString(overlayText));
		
		String overlayTextRepeat = rs.get("overlay-text-repeat");
		// Repeat is stored as true only when the value equals "yes"; any other value present
		// stores false.
		if (overlayTextRepeat != null) annotDict.put("Repeat", new PdfBoolean(CharUtils.isEqual("yes", overlayTextRepeat)));
		
		String justification = rs.get("justification");
		if (CharUtils.isEqual(justification, "right")) {
			annotDict.put("Q", new PdfInteger(2));
		} else if (CharUtils.isEqual(justification, "centered")) {
			annotDict.put("Q", new PdfInteger(1));
		} else {
			annotDict.put("Q", new PdfInteger(0));
		}
		
		String coords = rs.get("coords");
		if (coords != null) annotDict.put("QuadPoints", AnnotationCodec.parseRect(coords));
		
		String afc = rs.get("afc");
		if (afc != null) annotDict.put("AFC", AnnotationCodec.parseColor(afc));
		
		// The outline color arrives under the generic color key and is stored as OC, the entry
		// readOcColor loads.
		String oc = rs.get("color");
		if (oc != null) annotDict.put("OC", AnnotationCodec.parseColor(oc));
		
	}
	
	@Override
	public void updateAppearance() {
		
		// A redaction with quads gets a multi-quad outline; one without gets an inset rectangle.
		if (!quadPoints.isEmpty()) {
			makeQuadBounds();
		}	else {
			makeRectBounds();
		}
	}

	/**
	 * Insets the rectangle by half the border width so a stroke stays inside the bounds. Example:
	 * border 2 and bounds 100 by 40 give shape (1, 1, 98, 38) and border shape (0, 0, 100, 40).
	 * The max with bw keeps the width from going negative when the bounds are narrower than the
	 * border.
	 */
	private void makeRectBounds() {
		double bw = getBorderWidth();
		double x = bw / 2;
		double y = bw / 2;
		double w = Math.max(bw, bounds.width - bw);
		double h = Math.max(bw, bounds.height - bw);
		shape = new Rectangle2D.Double(x, y, w, h);
		borderShape = new Rectangle2D.Double(x - 1, y - 1, w + 2, h + 2);
		
	}
	/**
	 * Builds the shape from the quads, and a border shape one unit larger.
	 */
	private void makeQuadBounds() {
		
		// Subtracting the bounds origin makes the paths relative to the annotation box used as the
		// appearance bbox.
		double bx = bounds.x;
		double by = bounds.y;
		
		GeneralPath gp = new GeneralPath();
		Area border = new Area();
		for (Iterator<Point2D[]> iter = quadPoints.iterator(); iter.hasNext();) {
			Point2D[] quad = iter.next();
			// Points are joined in angular order around their centre rather than in stored order,
			// which for a convex quad keeps the outline from crossing itself.
			quad = sortClockwise(quad);
			Path2D qpath = quadToPath(quad, bx, by);
			// Appended unconnected, so each quad stays a separate closed subpath.
			gp.append(qpath, false);
			quad = offsetPoints(quad, 1);
			qpath = quadToPath(quad, bx, by);
			// Area union merges overlapping expanded quads into one border outline.
			border.add(new Area(qpath));
		}
		shape = gp;
		borderShape = border;
	}

	/**
	 * Returns new points, each moved along the normals of its two edges by the given offset.
	 * @param quad
	 * @param offset
	 */
	private Point2D[] offsetPoints(Point2D[] quad, int offset) {
		// Moves each corner by the sum of the unit normals of its incoming and outgoing edges,
		// scaled by offset. Example: for the square sorted as (1,-1), (-1,-1), (-1,1), (1,1),
		// corner (1,-1) gets normals (1,0) and (0,-1) and moves to (2,-2).
		Point2D[] ret = new Point2D[quad.length];
		
		for (int qi = 0; qi < quad.length; ++qi) {
			Point2D prev = qi == 0? quad[quad.length-1] : quad[qi - 1];
			Point2D pt = quad[qi];
			Point2D offset0 = perpendicular(prev, pt);
			// perpendicular returns (dy, dx); keeping x and negating y turns it into the edge
			// normal (dy, -dx) times offset.
			offset0.setLocation(offset0.getX() * offset, offset0.getY() * -offset);
			Point2D next = qi == quad.length-1? quad[0] : quad[qi + 1];
			Point2D offset1 = perpendicular(pt, next);
			offset1.setLocation(offset1.getX() * offset, offset1.getY() * -offset);
			offset0.setLocation(pt.getX() + offset0.getX() + offset1.getX(), pt.getY() + offset0.getY() + offset1.getY());
			ret[qi] = offset0;
		}
		return ret;
	}

	/**
	 * Returns (dy, dx) of the line between the points, scaled to unit length.
	 * @param pt1
	 * @param pt2
	 */
	private Point2D perpendicular(Point2D pt1, Point2D pt2) {
		// The scaled vector has length 1. With assertions disabled, two equal points make the
		// length factor infinite and the components NaN.
		double dx = pt1.getX() - pt2.getX();
		double dy = pt1.getY() - pt2.getY();
		
		assert dy != 0 || dx != 0;
		
		double length = 1/Math.sqrt(dy * dy + dx * dx);
		return new Point2D.Double(dy * length, dx * length);
	}

	/**
	 * Needs at least four points; indexes 0 to 3 are read. The first point is repeated by the
	 * first lineTo, and coordinates are shifted by the offsets and narrowed to float.
	 */
	private GeneralPath quadToPath(Point2D[] quad, double xoffset, double yoffset) {
		GeneralPath qpath = new GeneralPath();
		qpath.moveTo((float)(quad[0].getX() - xoffset), (float)(quad[0].getY() - yoffset));
		for (int i = 0; i < 4; ++i) {
			qpath.lineTo((float)(quad[i].getX() - xoffset), (float)(quad[i].getY() - yoffset));
		}
		qpath.closePath();
		return qpath;
	}
	
	/**
	 * Orders points by decreasing atan2 angle around their centroid, so the result starts with the
	 * point of largest angle. Example: around (0,0) the square (1,1), (-1,1), (-1,-1), (1,-1) has
	 * angles π/4, 3π/4, 5π/4 and 7π/4, so the output is (1,-1), (-1,-1), (-1,1), (1,1).
	 */
	private Point2D[] sortClockwise(Point2D[] quad) {
		// pick a reference point that is inside the quad
		Point2D.Double center = new Point2D.Double(
				(quad[0].getX() + quad[1].getX() + quad[2].getX() + quad[3].getX())/4,
				(quad[0].getY() + quad[1].getY() + quad[2].getY() + quad[3].getY())/4
				);
		
		Point2D[] newarr = new Point2D[quad.length];
		// A separate ArrayList is needed because elements are removed, and it leaves the caller's
		// array unchanged.
		List<Point2D> inarr = new ArrayList<Point2D>(Arrays.asList(quad));
		int i = 0;
		while (inarr.size() > 0) {
			// Despite its name, indexOfFarthest picks the largest angle, not the largest distance.
			int farthest = indexOfFarthest(center, inarr);
			newarr[i] = inarr.get(farthest);
			inarr.remove(farthest);
			++i;
		}
		return newarr;
	}
	
	/**
	 * Linear scan; on ties the earlier index wins because only a strictly larger angle replaces
	 * it.
	 */
	private int indexOfFarthest(Point2D ref, List<Point2D> inarr) {
		int farthest = 0;
		double max = angleFrom(ref, inarr.get(0));
		for (int i = 1; i < inarr.size(); ++i) {
			double angle = angleFrom(ref, inarr.get(i));
			if (angle > max) {
				farthest = i;
				max = angle;
			}
		}
		return farthest;
	}

	/**
	 * atan2 gives values in (-π, π]; adding 2π moves negatives into [0, 2π), so -π/2 becomes 3π/2.
	 */
	private double angleFrom(Point2D ref, Point2D pt) {
		double angle = Math.atan2(pt.getY() - ref.getY(), pt.getX() - ref.getX());
		while (angle < 0) angle += Math.PI * 2;
		return angle;
	}

	/**
	 * Takes QuadPoints eight numbers at a time as four x,y pairs and flips y as pageHeight minus
	 * y; with page height 792, a y of 700 becomes 92. A trailing group of fewer than eight numbers
	 * is ignored, and a missing entry leaves the list empty.
	 */
	private void readQuadPoints(PdfDictionary annotDict, double pageHeight) throws PDFException {
		quadPoints.clear();
		PdfArray quadPointVals = (PdfArray)annotDict.getResolved("QuadPoints");
		if (quadPointVals != null) {
			for (int i = 0; quadPointVals.size() >= i + 8; i += 8) {
				Point2D[] points = new Point2D[4];
				for (int pi = 0; pi < 4; ++pi) {
					points[pi] = new Point2D.Double(CharUtils.toDouble(quadPointVals.getResolved(i + pi * 2)), pageHeight - CharUtils.toDouble(quadPointVals.getResolved(i + pi * 2 + 1)));
				}
				quadPoints.add(points);
			}
		}
	}

	@Override
	protected void readFrom(PdfDictionary annotDict, PdfResources resMan, NamedDestinations dests, double pageHeight) throws PDFException {
		super.readFrom(annotDict, resMan, dests, pageHeight);
		// The shapes are rebuilt from whatever quads and bounds the base read produced.
		updateAppearance();
	}

	@Override
	protected void loadProperties(PdfDictionary annotDict, PdfResources resourceManager, NamedDestinations dests, double pageHeight) throws PDFException {
		// AFC and IC replace the current colors only when they decode; an absent or undecodable
		// entry keeps the existing value.
		Color afc = AnnotationCodec.decodeColor((PdfArray)annotDict.getResolved("AFC"));
		if (afc != null) {
			fillColor = afc; 
		}
		Color ic = AnnotationCodec.decodeColor((PdfArray)annotDict.getResolved("IC"));
		if (ic != null) {
			interiorColor = ic;
		}
		readQuadPoints(annotDict, pageHeight);
		
		readOcColor(annotDict);
		
		//OverlayText
		PdfObject val = annotDict.getResolved("OverlayText");
		// Only a byte string is accepted; any other type leaves overlayText unchanged.
		if (val instanceof PdfByteString) {
			overlayText = ((PdfByteString)val).getText();
		}
		val = annotDict.getResolved("Q");
		if (val instanceof PdfInteger) {
			// Stored without a range check; alignmentOffset treats any value other than 1 or 2 as
			// left.
			alignment = ((PdfInteger)val).getValue();
		}
		val = annotDict.getResolved("Repeat");
		if (val instanceof PdfBoolean) {
			repeatOverlay = ((PdfBoolean)val).booleanValue();
		}
		
		PdfResources formRes = null;
		// The RO form's resources, when present, let DefaultAppearance resolve the font named in
		// DA.
		val = getDictionary().getResolved("RO");
		if (val instanceof PdfStream) {
			PdfDictionary formDict = (PdfDictionary)(PdfStream)val;
			formRes = document.loadFormResources(formDict, null).getResources();
		}
		
		// Font, size and text color all come from the parsed DA, so they replace anything set
		// earlier.
		DefaultAppearance da = new DefaultAppearance(annotDict, formRes, document, null);
		fontColor = (Color)da.getStrokeColor();
		font = da.getFont();
		fontSize = da.getFontSize();
	}

	private void readOcColor(PdfDictionary annotDict) throws PDFException {
		// Only an array value is decoded; other types and undecodable colors keep the current
		// color.
		PdfObject val = annotDict.getDirectResolved("OC");
		if (val instanceof PdfArray) {
			Color c = AnnotationCodec.decodeColor((PdfArray)val);
			if (c != null) {
				color = c; 
			}
		}
	}

	@Override
	public PdfAnnotation duplicate() {
		Rectangle2D newbnds = null;
		RedactAnnotation dupe = null;
		
		if (!quadPoints.isEmpty()) {
			dupe = new RedactAnnotation(0, document, quadPoints);
		} else {
			dupe = new RedactAnnotation(0, document, bounds);
		}
		copyRelationsTo(dupe);
		
		return dupe;
	}
	
	@Override
	public void copyRelationsTo(PdfAnnotation target) {
		// The target must be a RedactAnnotation or the casts throw ClassCastException. The font
		// object is not copied; setFontSize rewrites the target's DA with the target's own font,
		// if it has one.
		super.copyRelationsTo(target);
		((RedactAnnotation)target).setFillColor(getFillColor());
		((RedactAnnotation)target).setAlignment(getAlignment());
		((RedactAnnotation)target).setFontColor(getFontColor());
		((RedactAnnotation)target).setRepeatOverlay(repeatOverlay);
		((RedactAnnotation)target).setFontSize(fontSize);
		((RedactAnnotation)target).setOverlayText(overlayText);
	}

	public PdfAnnotation copyAnnotation() {
		try {
			// A PDFException is reported and null is returned.
			return getPopupAnnot();
		} catch (PDFException e) {
			Diagnostics.report(e);
		}
		return null;
	}
	
	@Override
	public void buildAppearance() throws PDFException {
		// The shapes follow the current quads or bounds; a new redaction has none before this.
		updateAppearance();
		Rectangle2D bbox = new Rectangle2D.Double(0, 0, getBounds().getWidth(), getBounds().getHeight());
		AppearanceStreamBuilder builder = new AppearanceStreamBuilder(bbox, getDocument());
		// The second builder holds the interior fill and overlay text, while the first holds the
		// fill-or-stroke outline.
		AppearanceStreamBuilder invalidateAppBuilder = new AppearanceStreamBuilder(bbox, getDocument());
		
		// When an appearance is needed, N is tied to the outline builder, while R, D and the
		// annotation's own RO entry are tied to the overlay builder; a missing AP dictionary is
		// created first.
		if (needsAppearance) {
			/* Build the N, R, D and RO appearance streams */
			PdfDictionary ap = (PdfDictionary)getDictionary().getResolved("AP");
			if (ap == null) {
				ap = new PdfDictionary();
				getDictionary().put("AP", ap);
			}
			
			writeAppearanceEntry("N", ap, builder);
			writeAppearanceEntry("R", ap, invalidateAppBuilder);
			writeAppearanceEntry("D", ap, invalidateAppBuilder);
			writeAppearanceEntry("RO", getDictionary(), invalidateAppBuilder);
		}
		
		/* Draw the fill color if it exists */
		drawFill(builder);
		
		/* Draw the overlay text */
		drawOverlay(invalidateAppBuilder);
		// The outline stream goes in as the first stream and the overlay stream as the second.
		Appearance ap = new Appearance(new CatalogForm(builder.getStream(), null, document));
		/* Add a second stream holding the overlay */
		ap.addStream(new CatalogForm(invalidateAppBuilder.getStream(), null, document));
		setAppearance(ap);
	}

	
	private void drawFill(AppearanceStreamBuilder builder) throws PDFException {
		// An alpha composite is set only for partial opacity; at full opacity the builder keeps
		// its default.
		if (getOpacity() < 1.0f) {
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		}
		
		builder.setColor(getColor());
		builder.setFillColor(getFillColor());
		builder.setLineWidth(getDashStroke().getLineWidth());
		
		/* Draw fill shape if one exists */
		if (getFillColor() != null) {
			// With a fill color the outline is filled; without one it is only stroked in the
			// outline color, at the dash stroke's line width.
			builder.fillShape(getOutline(shape));
		} else {
			builder.strokeShape(getOutline(shape));
		}
	}
	
	
	private void drawOverlay(AppearanceStreamBuilder builder) throws PDFException{
		// White stands in when there is no interior color, so the overlay stream is filled in
		// every case.
		if (getInteriorColor() != null) {
			builder.setFillColor(getInteriorColor());
		} else {
			builder.setFillColor(Color.WHITE);
		}
		builder.fillShape(getOutline(shape));
		// Text goes on after the fill so it sits on top of it.
		if (!CharUtils.isNullOrEmpty(overlayText)) {
			drawOverlayText(builder);
		}
	}

	/**
	 * In form mode the area is filled with the interior color, or the background color when there
	 * is none, and no outline is drawn. Otherwise opacity is applied, the fill color is used only
	 * if set, and the dashed outline follows in the outline color.
	 */
	public void paintShape(Graphics g, Shape origShape) {
		Graphics2D g2d = (Graphics2D)g;
		
		if (!formMode) {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
		}
		
		Color fillClr = formMode ? interiorColor: fillColor;
		if (fillClr != null) {
			g2d.setColor(fillClr);
			g2d.fill(origShape);
		} else if (formMode) {
			g2d.setColor(g2d.getBackground());
			g2d.fill(origShape);
		}
		
		if (!formMode) {
			Shape shape = origShape;
			g2d.setColor(getColor());
			g2d.setStroke(getDashStroke());
			g2d.draw(shape);
		}
	}
	
	/**
	 * One line of overlay text with its start point in appearance space, y measured upward from
	 * the bottom of the bounds, and the font it is measured and drawn with.
	 */
	private class QuadLabel {
		private Point2D.Double position;
		private PDFFont font;
		private String text;
		
		private QuadLabel(Point2D.Double position, PDFFont font, String text) {
			this.position = position;
			this.font = font;
			this.text = text;
		}
	}
	
	/**
	 * Shifts a line inside its quad: with a quad 100 wide and a string 40 wide, centered gives 30,
	 * right gives 60, and any other alignment gives 0.
	 */
	private double alignmentOffset(double strWidth, Rectangle2D quadBounds) {
		double offset = 0;
		if (alignment == 1) {
			offset += (quadBounds.getWidth() - strWidth) / 2;
		} else if (alignment == 2) {
			offset += quadBounds.getWidth() - strWidth;
		}
		return offset;
	}

	/**
	 * Here fontSize holds the measured width of the whole string, not a font size. Text wider than
	 * the quad is split into lines that fit its width. Narrower text with repeat is tiled: a
	 * string 30 wide in a quad 100 wide gives 3 copies per row, and a line height of 12 in a
	 * height of 50 gives 4 rows. Without repeat it stays a single line.
	 */
	private Vector<String> wrapText(PDFFont font, String strText, Rectangle2D bounds, boolean repeat) {
		Vector<String> vrtRet = new Vector<String>();
		TextState t = new TextState();
		double fontSize;
		char[] strTextArr;
		String strToWrite;
		strTextArr = strText.toCharArray();
		fontSize = font.measureChars(strTextArr, t);
		if (fontSize > bounds.getWidth()) {
			/* Wrap at the width of the Annot */
			List<String> lineStrs = splitLines(strText, font, bounds.getWidth());
			double height = 0;
			for (Iterator<String> iterator = lineStrs.iterator(); iterator.hasNext(); ) {
				String string = iterator.next();
				height += font.getLineHeight();
				// Stops before the line that would overflow the quad height.
				if (height > bounds.getHeight()) {
					break;
				}
				vrtRet.add(string);
				/* If we need to repeat, and we are at the end of the string. */
				if (!iterator.hasNext() && repeat) {
					// Restarting the iterator cycles the lines again; with repeat on, only the
					// height check ends the loop.
					iterator = lineStrs.iterator();
				}
			}
			// Keeps at least the first line when even one line is taller than the quad.
			if (vrtRet.size() < 1 && lineStrs.size() > 0) {
				vrtRet.add(lineStrs.get(0));
			}
		} else {
			if (repeat) {
				/* Repeat the text across the width, then repeat that line down the height */
				StringBuffer line = new StringBuffer();
				for (double width = fontSize; width <= bounds.getWidth(); width += fontSize) {
					line.append(strText);
				}
				for (double txtHeight = font.getLineHeight(); txtHeight <= bounds.getHeight(); txtHeight += font.getLineHeight()) {
					vrtRet.add(line.toString());
				}
				if (vrtRet.size() < 1 && line.length() > 0) {
					vrtRet.add(line.toString());
				}
			} else {
				strToWrite = strText;
				vrtRet.add(strToWrite);
			}
		}
		return vrtRet;
	}

	/**
	 * Each piece is at least one character long, so the loop makes progress even when a single
	 * character is wider than the limit.
	 */
	private List<String> splitLines(String strText, PDFFont font, double width) {
		List<String> lineStrings = new Vector<String>();
		while (strText.length() > 0) {
			int index = findBreakIndex(strText, font, width);
			if (index < 1)
				index = 1;
			String str = strText.substring(0, index);
			lineStrings.add(str);
			strText = strText.substring(str.length(), strText.length());
		}
		return lineStrings;
	}

	/**
	 * Returns how many leading characters fit within the width. Example: characters 5 wide and a
	 * width of 12 reach 15 at index 2, so 2 is returned; if the whole string fits, its length is
	 * returned.
	 */
	private int findBreakIndex(String strText, PDFFont font, double width) {
		double measuredWidth = 0;
		/* Measure a character at a time */
		int i;
		for (i = 0; i < strText.length(); ++i) {
			measuredWidth += font.getWidthOf(strText.charAt(i));
			/* If you go over */
			if (measuredWidth > width) {
				break;
			}
		}
		return i;
	}

	/**
	 * Lays out labels for each quad shape, or for the bounds when there are no quads, in
	 * coordinates relative to the annotation bounds with y flipped upward. Example: bounds at y
	 * 100 with height 50, a quad at y 110 and ascent 9 put the first baseline at 50 - 9 - 10 = 31.
	 */
	private List<QuadLabel> layoutOverlayLabels() {
		Vector<QuadLabel> ret = new Vector<QuadLabel>();
		List<Shape> shapes = getQuadShapes();
		for (int i = 0; i < shapes.size(); ++i) {
			Rectangle2D origBounds = getBounds();
			Rectangle2D qbounds = shapes.get(i).getBounds2D();
			// Both boxes are rotated back by the annotation rotation so layout happens in an
			// unrotated frame; drawOverlayText applies the forward rotation afterwards.
			if (rotation != 0) {
				TransformedPoint tp = CharUtils.rotateRect(-Math.toRadians(rotation), origBounds);
				origBounds = tp.transform.createTransformedShape(origBounds).getBounds2D();
				qbounds = tp.transform.createTransformedShape(qbounds).getBounds2D();
			}
			PDFFont f = font;
			if (fontSize == 0) {
				// A zero size picks the largest whole size that fits this quad, so different quads
				// may get different sizes.
				f = fitFontSize(f, qbounds);
			}
			double x = qbounds.getX() - origBounds.getX();
			double y = origBounds.getHeight() - f.getAscent() - (qbounds.getY() - origBounds.getY());
			
			
			Vector<String> wrappedLines = wrapText(f, overlayText, qbounds, repeatOverlay);
			for (int j = 0; j < wrappedLines.size(); j++) {
				String str = wrappedLines.get(j);
				TextState t = new TextState();
				double strWidth = f.measureChars(str.toCharArray(), t);
				double offset = alignmentOffset(strWidth, qbounds);
				// The offset is added for this line and removed after it, so every line aligns
				// from the quad's own left edge.
				x += offset;
				ret.add(new QuadLabel(new Point2D.Double(x, y), f,  str));
				// Each following line moves down by one line height.
				y -= f.getLineHeight();
				x -= offset;
			}
			
		}
		return ret;
	}

	/**
	 * Raises the size from 1 in steps of 1 and keeps the last size whose string width and line
	 * height both fit the quad. If size 1 already overflows, the incoming font is kept, and a size
	 * below 1 is then raised to 1.
	 */
	private PDFFont fitFontSize(PDFFont f, Rectangle2D qbounds) {
		float sz = 0;
		char[] str = overlayText.toCharArray();
		PDFFont newFont = null;
		TextState m = new TextState();
		while (true) {
			newFont = f.withSize(++sz);
			double swidth = newFont.measureChars(str, m);
			double sline = newFont.getLineHeight();
			if (swidth > qbounds.getWidth() || sline > qbounds.getHeight()) {
				break;
			}
			f = newFont;
		}
		if (f.getSize() < 1) {
			f = f.withSize(1);
		}
		return f;
	}

	private void drawOverlayText(AppearanceStreamBuilder builder) throws PDFException {
		ContentStream cwriter = builder.getContentStream();
		// Without a font of its own (DA) the overlay is set in Helvetica.
		if (font == null)
			setDefaultAppearance("Helvetica", fontSize);
		// The overlay font is registered in the stream resources under its own name; without a
		// font an empty Resources dictionary is put on the stream.
		if (getOverlayFont() != null) {
			builder.addFont(getOverlayFont(), getOverlayFont().getName());
		} else {
			builder.getStream().put("Resources", new PdfDictionary());
		}
		
		cwriter.saveState();
		// setRotation already reduces by 360, so a stored 0 skips the transform.
		if (rotation % 360 != 0) {
			TransformedPoint transform = CharUtils.rotateRect(Math.toRadians(rotation), getBounds());
			cwriter.concatenate(transform.transform);
		}
		
		List<QuadLabel> labels = layoutOverlayLabels();
		for (int i = 0; i < labels.size(); ++i) {
			QuadLabel l = labels.get(i);
			cwriter.writeOperator("BT");
			// Font and fill color are set only in the first text object; in PDF both belong to the
			// graphics state and carry over to later BT blocks.
			if (i == 0) {
				cwriter.setFont(l.font, l.font.getName());
				cwriter.writeOperator("rg", fontColor.getColorComponents(null));
			}
			cwriter.writeOperator("Td", new double[] {l.position.getX(), l.position.getY()});
			cwriter.writeString(PdfByteString.fromBytes(font.encodeString(l.text, false)));
			cwriter.writeOperator("Tj");
			cwriter.writeOperator("ET");
			
			// Without repeat only the first label is drawn.
			if (!repeatOverlay) {
				break;
			}
		}
		cwriter.restoreState();
	}

	@Override
	public void paintContent(Graphics2D g) {
		// The appearance is built on first paint; a failure is reported and painting goes on with
		// whatever appearance is present.
		try {
			if (getAppearance() == null)
				buildAppearance();
		} catch (PDFException e) {
			Diagnostics.report(e);
		}
		CatalogForm form = formMode ? getFormXObject() : getAppearanceComponent();
		if (form != null) {
			AffineTransform origXform = g.getTransform();
			
			RenderContext pg = new RenderContext(g);
			// In form mode without an interior color, the fill state is seeded with the background
			// color so the form paints in it.
			if (getInteriorColor() == null && formMode) {
				Color c = g.getBackground();
				pg.getState().fillColor = new ColorState(DeviceRgbColorSpace.getInstance());
				pg.getState().fillComponents = c.getRGBColorComponents(null);
			}
			form.paint(pg, bounds);
			// The caller's transform is put back because painting the form may change it.
			g.setTransform(origXform);
		}
	}
	
	/**
	 * Takes the normal appearance either directly as a form or, when it is a table, by the current
	 * appearance state; otherwise null.
	 */
	private CatalogForm getFormXObject() {
		CatalogForm stream = null;
		if (getAppearance() != null) {
			Object aState = getAppearance().getNormal();
			if (aState instanceof CatalogForm) {
				stream = (CatalogForm)aState;
			} else if (aState instanceof Hashtable<?,?> && getAppearanceState() != null) {
				stream = ((Hashtable<String,CatalogForm>)aState).get(getAppearanceState());
			}
		}
		return stream;
	}
	
	@Override
	public void setColor(Color c) {
		super.setColor(c);
		
		if (annotDict != null) {
			if (c != null) {
				// Keeps OC in step with the outline color, and removes the entry when the color is
				// null.
				annotDict.put("OC", AnnotationCodec.encodeColor(c));
			} else {
				annotDict.removeIgnoreCase("OC");
			}
		
		}
	}
	
	@Override
	public void setFillColor(Color c) {
		fillColor = c;
		// The appearance is invalidated first so the next build uses the new color; AFC mirrors
		// the field and is removed on null.
		invalidateAppearance();
		if (annotDict != null) {
			if (c != null) {
				annotDict.put("AFC", AnnotationCodec.encodeColor(c));
			} else {
				annotDict.removeIgnoreCase("AFC");
			}
		}
	}
	
	@Override
	public Color getFillColor() {
		return fillColor;
	}
	
	@Override
	public Shape getBorderShape() {
		return borderShape;
	}
	
	@Override
	public void setPageHeight(double pageHeight)
	{
		super.setPageHeight(pageHeight);

		// Rewrite the QuadPoints entry from the quad points, flipped to the page height
		PdfArray quadarr = new PdfArray();
		List<?> lst = quadPoints;
		for (int i = 0; i < lst.size(); ++i)
		{
			Point2D[] selpoints = (Point2D[])lst.get(i);
			for (int j = 0; j < 4; ++j)
			{
				quadarr.add(new RealNumber(selpoints[j].getX()));
				quadarr.add(new RealNumber(pageHeight - selpoints[j].getY()));
			}
		}

		annotDict.put("QuadPoints", quadarr);
	}

	@Override
	public Shape getShape() {
		return shape;
	}
	
	public boolean isFormMode() {
		return formMode;
	}
	
	/**
	 * When true, the annotation is painted with its interior color and its RO appearance.
	 * @param formMode
	 */
	public void setFormMode(boolean formMode) {
		this.formMode = formMode;
	}
	
	/**
	 * The live list is returned, so changes made through it alter the quads without recomputing
	 * the bounds.
	 */
	@Override
	public Vector<Point2D[]> getQuadPointArray()
	{
		return quadPoints;
	}

	/**
	 * Paths here are in the same coordinates as the quads, not shifted by the bounds origin; with
	 * no quads the bounds rectangle itself is the single entry.
	 */
	public List<Shape> getQuadShapes()
	{
		List<Shape> ret = new ArrayList<Shape>();
		
		if (!quadPoints.isEmpty())
		{
			Point2D[] quad;
			for (Iterator<Point2D[]> iter = quadPoints.iterator(); iter.hasNext();)
			{
				quad = iter.next();
				quad = sortClockwise(quad);
				Path2D qpath = quadToPath(quad, 0, 0);
				ret.add(qpath);
			}
		} else
		{
			ret.add(bounds);
		}
		
		return ret;
	}
	
	/**
	 * Merges all quads into one path, or returns the bounds rectangle when there are none.
	 */
	public Shape getQuadPath()
	{
		if (quadPoints.isEmpty())
		{
			return bounds;
		} else
		{
			GeneralPath gp = new GeneralPath();
			
			Point2D[] quad;
			for (Iterator<Point2D[]> iter = quadPoints.iterator(); iter.hasNext();)
			{
				quad = iter.next();
				quad = sortClockwise(quad);
				Path2D qpath = quadToPath(quad, 0, 0);
				gp.append(qpath, false);
			}
			return gp;
		}
	}
	
	/**
	 * Like getQuadShapes, but each quad is wrapped in its own GeneralPath.
	 */
	public List<Shape> getQuadPaths()
	{
		List<Shape> ret = new ArrayList<Shape>();
		if (!quadPoints.isEmpty())
		{
			Point2D[] quad;
			for (Iterator<Point2D[]> iter = quadPoints.iterator(); iter.hasNext();)
			{
				quad = iter.next();
				quad = sortClockwise(quad);
				GeneralPath gp = new GeneralPath();
				Path2D qpath = quadToPath(quad, 0, 0);
				gp.append(qpath, false);
				ret.add(gp);
			}
			
		} else
		{
			ret.add(bounds);
		}
		
		return ret; 
	}
	
	/**
	 * Adds operators that draw the RO form over the annotation Rect, only when an interior color
	 * is set and RO exists. The BBox, mapped by the form Matrix, is scaled and moved onto Rect.
	 * Example: Rect (100, 200, 50, 20) and BBox (0, 0, 100, 40) give a scale of 0.5 by 0.5 and a
	 * translation of 100, 200.
	 */
	public void appendFormOperators(PdfDocument document, PdfDictionary annot, PdfResources annotPr, List<ContentOperator> ops) {
		if (getInteriorColor() == null) {
			return;
		}
		try {
			PdfDictionary formDict = getFormDictionary();
			if (formDict == null) {
				return;
			}

			/* determine for scaling */
			AffineTransform formMatrix = new AffineTransform();
			PdfArray matrixArr = (PdfArray)formDict.getResolved("Matrix");
			if (matrixArr != null) {
				formMatrix = new AffineTransform(CharUtils.toDouble(matrixArr.getResolved(0)),
						CharUtils.toDouble(matrixArr.getResolved(1)),
						CharUtils.toDouble(matrixArr.getResolved(2)),
						CharUtils.toDouble(matrixArr.getResolved(3)),
						CharUtils.toDouble(matrixArr.getResolved(4)),
						CharUtils.toDouble(matrixArr.getResolved(5)));
			}

			PdfArray boxArr = (PdfArray)formDict.getResolved("BBox");
			Rectangle2D formBBox = formMatrix.createTransformedShape(PdfUtils.toRectangle(boxArr)).getBounds2D();


			Rectangle2D annotRect = PdfUtils.toRectangle((PdfArray)getDictionary().getResolved("Rect"));

			float scaleX = (float)(annotRect.getWidth() / formBBox.getWidth());
			float scaleY = (float)(annotRect.getHeight() / formBBox.getHeight());
			float offsetX = (float)(annotRect.getX() - formBBox.getX());
			float offsetY = (float)(annotRect.getY() - formBBox.getY());
			AffineTransform transform = new AffineTransform();
			transform.translate(offsetX, offsetY);
			transform.scale(scaleX, scaleY);
			// A NaN determinant, such as when both Rect and BBox have zero width, falls back to
			// the identity transform.
			if (Double.isNaN(transform.getDeterminant())) {
				transform = new AffineTransform();
			}

			// Here we convert the form to Subtype form if not already so.
			if (CharUtils.isNullOrEmpty(formDict.getResolved("Subtype"))) {
				formDict.put("Subtype", new PdfName("Form"));
			}

			String fname = annotPr.getFormName(formDict.getRef());
			// Save and restore keep the concatenated matrix from leaking into later content.
			ops.add(new SaveState());
			ops.add(new ConcatMatrix(transform));
			CatalogForm contentStream = getDocument().createContentStream(formDict, annotPr);
			ops.add(new FormXObject(contentStream, fname, null));
			ops.add(new RestoreState());

		} catch (Exception e) {
			Diagnostics.report(e);
		}
	}	
	
	private PdfDictionary getFormDictionary() throws PDFException {
		PdfDictionary annotDict = getDictionary();
		return (PdfDictionary)annotDict.getResolved("RO");
	}

	public boolean hasQuadPoints() {
		if(quadPoints != null && !quadPoints.isEmpty())
			return true;
		return false;
	}

	@Override
	public void setOverlayText(String overlayText) {
		// A null or empty value removes the OverlayText entry, but the field still takes the given
		// value.
		if (CharUtils.isNullOrEmpty(overlayText)) {
			getDictionary().removeIgnoreCase("OverlayText");	
		} else {
			getDictionary().put("OverlayText", new PdfByteString(overlayText));
		}
		this.overlayText = overlayText;
	}

	@Override
	public String getOverlayText() {
		return overlayText;
	}
	
	public void setFont(PDFFont font) {
		this.font = font;
		// DA is rewritten so the dictionary names the new font.
		refreshDefaultAppearance();
	}
	
	public PDFFont getOverlayFont() {
		return font;
	}
	
	public void setFontSize(float size) {
		this.fontSize = size;
		refreshDefaultAppearance();
	}
	
	public float getFontSize() {
		return this.fontSize;
	}
	
	@Override
	public void setFontColor(Color c) {
		this.fontColor = c;
		refreshDefaultAppearance();
	}
	
	@Override
	public Color getFontColor() {
		return this.fontColor;
	}
	
	@Override
	public void setTextColor(Color color) {
		setFontColor(color);
	}

	@Override
	public Color getDefaultFontColor() {
		return fontColor;
	}
	
	@Override
	public void setAlignment(int justify) {
		// Any integer is stored; only 1 and 2 change the layout.
		getDictionary().put("Q", new PdfInteger(justify));
		this.alignment = justify;
	}
	
	@Override
	public int getAlignment() {
		return alignment;
	}

	@Override
	public void setJustification(int justify) {
		setAlignment(justify);
	}

	@Override
	public int getAlignmentValue() {
		return alignment;
	}

	@Override
	public void setRepeatOverlay(boolean r) {
		getDictionary().put("Repeat", new PdfBoolean(r));
		this.repeatOverlay = r;
	}
	
	@Override
	public boolean isRepeatOverlay() {
		return repeatOverlay;
	}
	
	/**
	 * Builds DA as an optional "/Name " followed by the size formatted by
	 * WidgetAnnotation.DECIMAL_FORMAT, "Tf", and the color components with "RG". The last
	 * component that getComponents returns is left out, so white becomes "1.0 1.0 1.0 RG".
	 */
	private void refreshDefaultAppearance() {
		StringBuffer da = new StringBuffer();
		if (font != null) {
			da.append("/" + font.getName() + " ");
		}
		da.append(WidgetAnnotation.DECIMAL_FORMAT.format(fontSize) + " ");
		da.append("Tf ");
		
		if (fontColor != null) {
			float clrs[] = fontColor.getComponents(null);
			for (int i = 0; i < clrs.length - 1; i++) {
				da.append(clrs[i] + " ");
			}
			da.append("RG");
		}
		
		getDictionary().put("DA", new PdfByteString(da.toString()));
	}

	@Override
	public void setRotation(int rotation) {
		// Java's remainder keeps the sign: 450 becomes 90 and -90 stays -90.
		this.rotation = rotation % 360;
	}

	@Override
	public String getFontName() {
		if (font != null) {
			return font.getName();
		}
		return null;
	}

	@Override
	public float getDefaultFontSize() {
		return fontSize;
	}

	@Override
	public void setDefaultAppearance(String fontName, float fontSize) throws PDFException {
		// The font comes from the document's font registry, so a document is needed. The name is
		// mapped to a font code, loaded with WinAnsiEncoding at the given size, and DA is
		// rewritten.
		if (document == null) throw new PDFException("The resoure manager is null");
		int code = FontCodes.toCode(fontName);
		font = document.getFontRegistry().getFont(code, "WinAnsiEncoding").createFont(fontSize);
		this.fontSize = fontSize;
		refreshDefaultAppearance();
	}
	
	@Override
	public boolean isTextMarkup() {
		return true;
	}
	
	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public boolean isResizable() {
		// Always false, so the annotation is not offered for resizing.
		return false;
	}

	@Override
	public Vector<Type> getPropertyTypes() {
		return RedactAnnotation.standardTypes;
	}
	
	public Vector<Type> getAllTypes() {
		return allTypes;
	}
	
}
