/*
 * Holds what all markup annotations share and mirrors each property into the annotation
 * dictionary: setters update the field, then write or remove the matching entry, and most also
 * invalidate the cached appearance so that paintContent rebuilds it through buildAppearance on the
 * next paint. Subclasses supply applyAppearanceStream and use the helpers here for line endings,
 * cloudy edges and measure scales, which are looked up in the Measure dictionary on every call.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.NumberFormatSpec;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.util.Diagnostics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Base of the markup annotations (ISO 32000 12.5.6.2): contents, creation date, interior color,
 * border stroke, line endings, cloudy borders and measurements. The appearance is built from
 * applyAppearanceStream when it is first painted.
 */
public abstract class MarkupAnnotation extends PdfAnnotation {
	/** Line ending names (LE entry), by style index. */
	public static final String[] STYLE_NAMES = { "None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt", "ROpenArrow", "RClosedArrow", "Slash" };

	protected String contents;
	protected Date creationDate;
	protected Color interiorColor;
	/** The outline in annotation-local page space (y down, origin at the bounds corner). */
	protected Shape shape;
	protected Shape hitShape;
	protected int headStyle;
	protected int tailStyle;
	protected Shape headPath;
	protected Shape tailPath;
	/** The last measured length of a dimension. */
	protected double textLength;
	/**
	 * Only its dash array is used; the width always comes from the border width.
	 */
	private BasicStroke dashStroke;

	public MarkupAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
	}

	/** A new annotation with the given contents, for a page height set later. */
	public MarkupAnnotation(String contents, FontLoader doc) {
		super(0, doc);
		if (contents != null)
			setContents(contents);
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
		// Without a dictionary only the field changes; a null removes Contents instead of writing
		// it.
		if (annotDict != null) {
			if (contents != null)
				annotDict.put("Contents", new PdfByteString(contents));
			else
				annotDict.removeIgnoreCase("Contents");
		}
	}

	@Override
	public String getContentsText() {
		return getContents();
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public void setCreationDate(Date date) {
		creationDate = date;
		// Same rule for CreationDate, written in PDF date form by PdfUtils.
		if (annotDict != null) {
			if (date != null)
				annotDict.put("CreationDate", PdfUtils.toPdfDate(date));
			else
				annotDict.removeIgnoreCase("CreationDate");
		}
	}

	@Override
	public Color getInteriorColor() {
		return interiorColor;
	}

	@Override
	public void setInteriorColor(Color c) {
		interiorColor = c;
		// Invalidated even when there is no dictionary to write to.
		invalidateAppearance();
		if (annotDict != null) {
			if (c != null)
				annotDict.put("IC", AnnotationCodec.encodeColor(c));
			else
				annotDict.removeIgnoreCase("IC");
		}
	}

	/** The intent (IT entry), or null. */
	public String getIntent() {
		PdfObject it = annotDict == null ? null : annotDict.getRaw("IT");
		// Any IT that is not a name gives null.
		return it instanceof PdfName ? ((PdfName) it).getValue() : null;
	}

	/** The intent, or the subtype when there is none. */
	public String getIntentName() {
		return getIntent() != null ? getIntent() : getSubtypeName();
	}

	/** True for the annotations that mark text: highlight, underline, strike-out, squiggly, redact. */
	public boolean isTextMarkup() {
		return false;
	}

	public boolean hasReplies() {
		return getRepliesByKey() != null;
	}

	public boolean isPopupAllowed() {
		return true;
	}

	/** The bounds of the annotation on the page (y down). */
	public Rectangle2D getRectangle() {
		return bounds;
	}

	/** Moves the annotation; Rect follows. */
	public void translate(double dx, double dy) {
		setRect(bounds.x + dx, bounds.y + dy, bounds.width, bounds.height);
	}

	/** Tells that a property changed: the appearance is rebuilt and the component repainted. */
	public void notifyChange(String property, Object value) {
		// The component, if there is one, repaints at once, while the appearance itself is rebuilt
		// on the next paint.
		invalidateAppearance();
		JComponent c = getComponent();
		if (c != null)
			c.repaint();
	}

	/** The border stroke: the border width with the dash pattern of the last stroke set, if any. */
	@Override
	public BasicStroke getDashStroke() {
		// A new stroke each call: width from getBorderWidth, butt caps, miter joins with limit 10
		// and the dash of the last stroke set, or solid when none was set.
		float[] dash = dashStroke != null ? dashStroke.getDashArray() : null;
		return new BasicStroke((float) getBorderWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
	}

	@Override
	public void setDashStroke(BasicStroke stroke) {
		dashStroke = stroke;
		// Border changes rewrite BS right away, with the width and dashes from getDashStroke.
		invalidateAppearance();
		writeBorderStyle();
	}

	@Override
	protected void applyStroke(BasicStroke s) {
		// Unlike setDashStroke, this neither invalidates the appearance nor writes BS.
		dashStroke = s;
	}

	@Override
	public void setBorderWidth(double width) {
		super.setBorderWidth(width);
		writeBorderStyle();
	}

	@Override
	public void setBorderStyle(char style) {
		super.setBorderStyle(style);
		writeBorderStyle();
	}

	/** Writes width, style and dashes into the BS entry. */
	private void writeBorderStyle() {
		if (annotDict != null)
			annotDict.put("BS", AnnotationCodec.createBorderStyle(getDashStroke(), getBorderStyle() == 'U'));
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext context) {
		return new AnnotationComponent(this, pageTopLeft, context);
	}

	@Override
	public void paintContent(Graphics2D g) {
		try {
			// Built lazily: the first paint after an invalidation runs buildAppearance; if that
			// fails the error is reported and nothing is painted.
			if (getAppearance() == null)
				buildAppearance();
			paintAppearance(g);
		} catch (PDFException e) {
			Diagnostics.report(e);
		}
	}

	/** The cached appearance is dropped, so the next paint builds it again. */
	@Override
	public void updateAppearance() {
		invalidateAppearance();
	}

	@Override
	protected void readFrom(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		PdfObject c = dict.getResolved("Contents");
		// A Contents that is not a string object gives null; CreationDate is parsed from its
		// string form. Both are set before super.readFrom runs.
		contents = c instanceof PdfByteString ? ((PdfByteString) c).getText() : null;
		PdfObject d = dict.getResolved("CreationDate");
		creationDate = d instanceof PdfByteString ? PdfUtils.parseDate(d.asString()) : null;
		super.readFrom(dict, res, dests, pageHeight);
	}

	/** Reads the interior color (IC). */
	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		// An IC that cannot be decoded keeps the current interior color rather than clearing it.
		Color ic = AnnotationCodec.decodeColor((PdfArray) dict.getResolved("IC"));
		if (ic != null)
			interiorColor = ic;
	}

	public static int sign(double v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	/** The head and tail style indexes of a line ending array (LE); unknown names give 0. */
	protected static int[] parseStyles(PdfArray le) throws PDFException {
		int[] styles = new int[2];
		// Only the first two names count; a short array or an unknown name leaves style 0, so
		// [/OpenArrow] gives head 4 and tail 0.
		for (int i = 0; i < 2 && i < le.size(); i++)
			for (int s = 0; s < STYLE_NAMES.length; s++)
				if (STYLE_NAMES[s].equals(le.getResolved(i).asString()))
					styles[i] = s;
		return styles;
	}

	/**
	 * The head and tail shapes of a line from (x1, y1) to (x2, y2); a style of 0 gives null.
	 */
	protected Shape[] buildLineEndings(int head, int tail, float x1, float x2, float y1, float y2) {
		double angle = Math.atan2(y2 - y1, x2 - x1);
		// Ending size grows with the border, at least 3: width 2 gives 6, so a square ending is 12
		// wide. The head's angle is turned by half a turn so both endings face away from the line.
		double size = Math.max(3, getBorderWidth() * 3);
		return new Shape[] { lineEnding(head, x1, y1, angle + Math.PI, size), lineEnding(tail, x2, y2, angle, size) };
	}

	/** One line ending at (x, y), pointing away from the line in the given direction. */
	private static Shape lineEnding(int style, double x, double y, double angle, double s) {
		GeneralPath p = new GeneralPath();
		// Each ending is built around the origin pointing along +x, then moved to (x, y) and
		// turned by angle.
		switch (style) {
		case 1:
			p.append(new Rectangle2D.Double(-s, -s, 2 * s, 2 * s), false);
			break;
		case 2:
			p.append(new Ellipse2D.Double(-s, -s, 2 * s, 2 * s), false);
			break;
		case 3:
			p.moveTo(s, 0);
			p.lineTo(0, s);
			p.lineTo(-s, 0);
			p.lineTo(0, -s);
			p.closePath();
			break;
		case 4:
		case 5:
		case 7:
		case 8:
			// The reversed arrows point back along the line.
			double back = style < 7 ? -2 * s : 2 * s;
			// Plain arrows put their arms 2s behind the tip, towards the line; reversed ones put
			// them 2s beyond the endpoint, so the tip points into the line. Styles 5 and 8 close
			// the arms into a triangle.
			p.moveTo(back, -s);
			p.lineTo(0, 0);
			p.lineTo(back, s);
			if (style == 5 || style == 8)
				p.closePath();
			break;
		case 6:
			p.moveTo(0, -s);
			p.lineTo(0, s);
			break;
		case 9:
			p.moveTo(-s / 2, s);
			p.lineTo(s / 2, -s);
			break;
		default:
			// Style 0 and any index outside 1 to 9 have no shape.
			return null;
		}
		AffineTransform at = AffineTransform.getTranslateInstance(x, y);
		at.rotate(angle);
		return at.createTransformedShape(p);
	}

	/**
	 * Appends one bump of a cloudy border from the current point (x1, y1) to (x2, y2): half a
	 * circle over the edge, on the outer side of the polygon the points describe.
	 */
	protected void appendCloudArc(double x1, double x2, double y1, double y2, GeneralPath path, double ox, double oy, PointList points, int index) {
		// The shoelace sum is twice the signed area of the polygon; only its sign is used, to tell
		// the winding and so which side is outside.
		double area = 0;
		for (int i = 0; i < points.size(); i++) {
			Point2D a = points.get(i);
			Point2D b = points.get((i + 1) % points.size());
			area += a.getX() * b.getY() - b.getX() * a.getY();
		}
		// A normal of half the edge length, on the outside; 4/3 of it puts the curve's top on
		// the circle.
		double k = (area >= 0 ? 0.5 : -0.5) * 4 / 3;
		// The normal is the edge turned a quarter turn and scaled by 2/3 of its length; a cubic
		// with both controls pushed out by h peaks at 3/4 h, here half the edge. Example: edge (0,
		// 0) to (10, 0) with non-negative area gives controls at (0, -6.67) and (10, -6.67) and a
		// peak at y -5.
		double nx = (y2 - y1) * k;
		double ny = -(x2 - x1) * k;
		path.curveTo((float) (x1 + nx), (float) (y1 + ny), (float) (x2 + nx), (float) (y2 + ny), (float) x2, (float) y2);
	}

	private Vector<NumberFormatSpec> getFormats(String key) {
		try {
			PdfDictionary m = annotDict == null ? null : (PdfDictionary) annotDict.getResolved("Measure");
			PdfObject o = m == null ? null : m.getResolved(key);
			// Measure and its entry are looked up on every call; anything missing or not an array
			// gives null, and read errors are reported and also give null.
			return o instanceof PdfArray ? NumberFormatSpec.parseFormats((PdfArray) o) : null;
		} catch (PDFException e) {
			Diagnostics.report(e);
			return null;
		}
	}

	private static double firstFactor(Vector<NumberFormatSpec> formats, double defaultValue) {
		return formats != null && formats.size() > 0 ? formats.get(0).getFactor() : defaultValue;
	}

	/** The scale of x distances (Measure X); 1 without a measure. */
	public double getHorizontalScale() {
		return firstFactor(getFormats("X"), 1);
	}

	/** The scale of y distances (Measure Y, else X). */
	public double getVerticalScale() {
		// With X factor 0.5 and no Y this is 0.5 too, and getScaleRatio then gives 0.25.
		return firstFactor(getFormats("Y"), getHorizontalScale());
	}

	/** The number formats of distances (Measure D), or null. */
	public Vector<NumberFormatSpec> getWrapLines() {
		return getFormats("D");
	}

	/**
	 * A measured value in the given formats: each format converts what is left of the value, the
	 * last one shows the fraction with its precision. 1.5 ft in [ft, in 12] gives "1 ft 6 in".
	 */
	public String formatWrappedLines(double value, Vector<NumberFormatSpec> formats) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < formats.size(); i++) {
			NumberFormatSpec f = formats.get(i);
			// Each format scales what is left; all but the last show only the whole part and pass
			// the rest on. Example: 1.5 with ft factor 1, then in factor 12, shows 1 ft, then 0.5
			// times 12 shows 6 in.
			value *= f.getFactor();
			boolean last = i == formats.size() - 1;
			double shown = last ? value : Math.floor(value);
			// Decimal places follow the power of ten of the precision: 100 gives pattern 0.## (two
			// places), 1 or less gives none. Trailing zeros are dropped, and US symbols always
			// give a dot separator.
			int digits = Math.max(0, (int) Math.round(Math.log10(Math.max(1, f.getDecimals()))));
			StringBuilder pattern = new StringBuilder("0");
			for (int d = 0; d < digits; d++)
				pattern.append(d == 0 ? ".#" : "#");
			sb.append(i > 0 ? " " : "").append(new DecimalFormat(pattern.toString(), new DecimalFormatSymbols(Locale.US)).format(shown));
			if (f.getUnit() != null)
				sb.append(' ').append(f.getUnit());
			value -= shown;
		}
		return sb.toString();
	}

	/** The area scale: horizontal times vertical scale. */
	public double getScaleRatio() {
		return getHorizontalScale() * getVerticalScale();
	}

	/** The conversion factor of areas (Measure A); 1 without one. */
	public double getConversionFactor() {
		return firstFactor(getFormats("A"), 1);
	}

	/** The unit of areas, else of distances; "" without a measure. */
	public String getUnit() {
		Vector<NumberFormatSpec> f = getFormats("A");
		// Area formats come first; with none the distance unit is used, and with neither the unit
		// is empty.
		if (f == null || f.isEmpty())
			f = getFormats("D");
		return f != null && f.size() > 0 && f.get(0).getUnit() != null ? f.get(0).getUnit() : "";
	}

	public String formatMeasurement(double value, String unit) {
		// The unit follows after a space; an empty unit leaves just the number.
		return AnnotationCodec.NUMBER_FORMAT.format(value) + (CharUtils.isEmpty((Object) unit) ? "" : " " + unit);
	}
}
