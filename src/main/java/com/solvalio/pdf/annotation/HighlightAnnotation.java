/*
 * Marks runs of text with quadrilaterals kept in page space (y down) and mirrored into QuadPoints
 * in PDF space (y up) whenever they are set; reading flips them back. The markup type decides the
 * painting: highlights fill each quad with a multiply blend, and the other three stroke a line or
 * a wave across it. The XML form is the lowercased subtype with the raw QuadPoints as coords.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Vector;

/**
 * Text markup annotation: Highlight (the default), Underline, StrikeOut or Squiggly, over the
 * quadrilaterals of the marked text (QuadPoints; each quad: top left, top right, bottom left,
 * bottom right).
 */
public class HighlightAnnotation extends MarkupAnnotation {
	/**
	 * The PDF spellings, used by writeProperties to restore the capitalization of XML names.
	 */
	private static final String[] TYPES = { "Highlight", "Underline", "StrikeOut", "Squiggly" };

	private String markupType;
	private Vector<Point2D[]> quads = new Vector<Point2D[]>();

	/**
	 * A null intent leaves IT unset.
	 */
	public HighlightAnnotation(double pageHeight, String intent, FontLoader doc) {
		super(pageHeight, doc);
		if (intent != null)
			annotDict.put("IT", new PdfName(intent));
	}

	/** Highlight, Underline, StrikeOut or Squiggly. */
	public void setMarkupType(String type) {
		markupType = type;
		setSubtype(type);
		setSubject(getAnnotType());
		invalidateAppearance();
	}

	@Override
	public String getSubtypeName() {
		return markupType != null ? markupType : "Highlight";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString(getSubtypeName());
	}

	@Override
	public boolean isTextMarkup() {
		return true;
	}

	public Vector<Point2D[]> getQuadPoints() {
		return quads;
	}

	/** Sets the quads (page space, y down) and the bounds around them. */
	public void setQuadPoints(Collection<Point2D[]> q) {
		// Copied, so later changes to the caller's collection do not reach this annotation.
		quads = new Vector<Point2D[]>(q);
		// The bounds span every corner of every quad: corners between x 10..90 and y 20..32 give a
		// rect at (10, 20), 80 by 12.
		double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
		PdfArray a = new PdfArray();
		for (Point2D[] quad : quads) {
			for (int i = 0; i < 4; i++) {
				x1 = Math.min(x1, quad[i].getX());
				y1 = Math.min(y1, quad[i].getY());
				x2 = Math.max(x2, quad[i].getX());
				y2 = Math.max(y2, quad[i].getY());
				a.add(new RealNumber(quad[i].getX()));
				// y is flipped by the page height: on a 792 high page, y 20 is stored as 772.
				a.add(new RealNumber(pageHeight - quad[i].getY()));
			}
		}
		annotDict.put("QuadPoints", a);
		// With no quads QuadPoints is written empty and the bounds stay as they were.
		if (!quads.isEmpty())
			setRect(x1, y1, x2 - x1, y2 - y1);
		invalidateAppearance();
	}

	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		super.loadProperties(dict, res, dests, pageHeight);
		PdfObject st = dict.getResolved("Subtype");
		if (st instanceof PdfName)
			markupType = ((PdfName) st).getValue();
		quads.clear();
		PdfArray q = (PdfArray) dict.getResolved("QuadPoints");
		// Every 8 numbers make one quad and a trailing partial group is dropped, so 20 numbers
		// give 2 quads; the bounds are not refit here.
		for (int i = 0; q != null && i + 8 <= q.size(); i += 8) {
			Point2D[] quad = new Point2D[4];
			for (int p = 0; p < 4; p++)
				quad[p] = new Point2D.Double(CharUtils.toDouble(q.getResolved(i + 2 * p)), pageHeight - CharUtils.toDouble(q.getResolved(i + 2 * p + 1)));
			quads.add(quad);
		}
	}

	/** Highlights fill each quad; the others draw a line at its bottom, middle or as a wave. */
	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		if (getOpacity() < 1.0f)
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		String type = getSubtypeName();
		// A highlight darkens the text under it instead of hiding it.
		if ("Highlight".equals(type))
			builder.setBlendMode("Multiply");
		for (Point2D[] quad : quads) {
			// Quad corners relative to the bounds: top left, top right, bottom left, bottom right.
			double tlx = quad[0].getX() - bounds.x, tly = quad[0].getY() - bounds.y;
			double trx = quad[1].getX() - bounds.x, tr_y = quad[1].getY() - bounds.y;
			double blx = quad[2].getX() - bounds.x, bly = quad[2].getY() - bounds.y;
			double brx = quad[3].getX() - bounds.x, bry = quad[3].getY() - bounds.y;
			GeneralPath p = new GeneralPath();
			// Drawn top left, top right, bottom right, bottom left, reordering the QuadPoints
			// corners so the outline does not cross itself.
			if ("Highlight".equals(type)) {
				p.moveTo((float) tlx, (float) tly);
				p.lineTo((float) trx, (float) tr_y);
				p.lineTo((float) brx, (float) bry);
				p.lineTo((float) blx, (float) bly);
				p.closePath();
				builder.setFillColor(getColor());
				builder.setColor(null);
				builder.fillShape(getOutline(p));
				continue;
			}
			// Height is the length of the left edge, so a tilted quad is measured along the text.
			double height = Math.hypot(blx - tlx, bly - tly);
			// A fourteenth of the height, at least 0.5: a quad 14 high gives a width of 1.
			float width = (float) Math.max(0.5, height / 14);
			// The line runs near the bottom, or at half the height for a strike-out.
			double f = "StrikeOut".equals(type) ? 0.5 : 1 - 1.5 * width / Math.max(height, 1e-6);
			// The line sits at fraction f of the way down both side edges; for that quad f is 1 -
			// 1.5/14, about 0.89. The 1e-6 floor keeps a flat quad from dividing by zero.
			double sx = tlx + (blx - tlx) * f, sy = tly + (bly - tly) * f;
			double ex = trx + (brx - trx) * f, ey = tr_y + (bry - tr_y) * f;
			p.moveTo((float) sx, (float) sy);
			if ("Squiggly".equals(type)) {
				double len = Math.hypot(ex - sx, ey - sy);
				int n = Math.max(1, (int) (len / (width * 4)));
				for (int i = 1; i <= n; i++) {
					double off = (i % 2 == 0 ? 1 : -1) * width * 1.5;
					p.lineTo((float) (sx + (ex - sx) * i / n), (float) (sy + (ey - sy) * i / n + off));
				}
			} else {
				p.lineTo((float) ex, (float) ey);
			}
			builder.setColor(getColor());
			builder.setLineWidth(width);
			builder.strokeShape(getOutline(p));
		}
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState e = new RenderState(getSubtypeName().toLowerCase());
		PdfArray q = (PdfArray) annotDict.getResolved("QuadPoints");
		if (q != null)
			AnnotationCodec.writeProperty(e, "coords", q);
		return e;
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) {
		// Matched without case, so strikeout becomes StrikeOut again; an unknown name leaves
		// Subtype unset.
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i].equalsIgnoreCase(e.getName()))
				dict.put("Subtype", new PdfName(TYPES[i]));
		if (e.getAttribute("coords") != null)
			dict.put("QuadPoints", AnnotationCodec.parseRect(e.getAttribute("coords")));
	}
}
