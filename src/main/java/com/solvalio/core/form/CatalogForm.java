/*
 * Represents a form stream and answers what painting needs: its resources, box, matrix,
 * optional-content state and content operators. The resources are fixed at construction and fall
 * back to the painting content's resources when the stream has none. The operators are parsed on
 * first request with those resources and the font loader, then cached. The box, matrix and
 * visibility readers log read failures and return a default instead of throwing. paint with bounds
 * fits the transformed box into a y-down rectangle and draws through the RenderContext inside a
 * saved state.
 */
package com.solvalio.core.form;

import com.solvalio.catalog.OptionalContentMembership;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.OperatorCollector;
import com.solvalio.pdf.content.OperatorList;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.PdfLexer;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.util.Diagnostics;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;

/**
 * A form XObject (or an annotation appearance stream): its box, matrix, resources and operators,
 * parsed when first asked for.
 */
public class CatalogForm {
	private PdfStream stream;
	/**
	 * Either resources built from this stream together with the parent's resources, or the
	 * parent's resources themselves.
	 */
	private PdfResources resources;
	private FontLoader fontLoader;
	/**
	 * Null until getOperators first runs; from then on the same list is returned.
	 */
	private OperatorList<ContentOperator> operators;

	/**
	 * @param parentResources
	 *            resources of the content that paints the form, used when the form has none
	 */
	public CatalogForm(PdfStream stream, PdfResources parentResources, FontLoader fontLoader) throws PDFException {
		this.stream = stream;
		this.fontLoader = fontLoader;
		// Only a Resources dictionary counts; a missing entry, or one of another type, makes the
		// form share the parent's resources.
		this.resources = stream.getResolved("Resources") instanceof PdfDictionary ? new PdfResources(stream, parentResources)
				: parentResources;
	}

	public PdfStream getDictionary() {
		return stream;
	}

	public PdfResources getResources() {
		return resources;
	}

	public FontLoader getFontLoader() {
		return fontLoader;
	}

	/**
	 * The operators of the form's content; the list is kept, so changes to it stay.
	 */
	public synchronized OperatorList<ContentOperator> getOperators() {
		// The method is synchronized, so two threads asking at once parse only once and get the
		// same list.
		if (operators == null) {
			OperatorCollector parser = new OperatorCollector(resources, fontLoader, null);
			try {
				InputStream in = stream.getDecodedStream();
				// With no decoded data nothing is parsed, and the collector's list is used as it
				// stands.
				if (in != null)
					parser.parse(new PdfLexer(in));
			} catch (PDFException e) {
				// A parse error is logged and whatever the collector gathered before it is kept,
				// so a damaged stream gives a partial list that is cached and never parsed again.
				Diagnostics.log(e);
			}
			operators = parser.getOperators();
		}
		return operators;
	}

	/**
	 * The /BBox, or null.
	 */
	public Rectangle2D getBBox() {
		try {
			PdfObject box = stream.getResolved("BBox");
			// A non-array, or an array of fewer than four entries, gives null, and then paint with
			// bounds draws nothing.
			return box instanceof PdfArray && ((PdfArray) box).size() >= 4 ? PdfUtils.toRectangle((PdfArray) box) : null;
		} catch (PDFException e) {
			Diagnostics.log(e);
			return null;
		}
	}

	/**
	 * The /Matrix (identity when absent).
	 */
	public AffineTransform getMatrix() {
		try {
			PdfObject m = stream.getResolved("Matrix");
			// A Matrix with fewer than six entries is ignored and the identity is used.
			if (m instanceof PdfArray && ((PdfArray) m).size() >= 6) {
				double[] v = new double[6];
				for (int i = 0; i < 6; i++)
					v[i] = ((PdfArray) m).getResolved(i).doubleValue();
				return new AffineTransform(v);
			}
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
		return new AffineTransform();
	}

	public void setMatrix(AffineTransform m) {
		double[] v = new double[6];
		// All six coefficients are written as reals in PDF order a b c d e f, replacing any Matrix
		// already there.
		m.getMatrix(v);
		PdfArray a = new PdfArray();
		for (int i = 0; i < 6; i++)
			a.add(new RealNumber(v[i]));
		stream.put("Matrix", a);
	}

	/**
	 * False when the form's /OC says its content is hidden.
	 */
	public boolean isVisible() {
		try {
			PdfObject oc = stream.getResolved("OC");
			// Without a font loader there is no layer manager to ask, so the form counts as
			// visible; isPrinted does the same.
			if (oc instanceof PdfDictionary && fontLoader != null)
				return new OptionalContentMembership((PdfDictionary) oc, fontLoader.getLayerManager()).isVisible();
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
		return true;
	}

	/**
	 * False when the form's optional content is not printed.
	 */
	public boolean isPrinted() {
		try {
			PdfObject oc = stream.getResolved("OC");
			if (oc instanceof PdfDictionary && fontLoader != null)
				return new OptionalContentMembership((PdfDictionary) oc, fontLoader.getLayerManager()).isEnabledFor("Print");
		} catch (PDFException e) {
			Diagnostics.log(e);
		}
		return true;
	}

	/**
	 * Draws the form as the Do operator does.
	 */
	public void paint(RenderContext ctx) {
		ctx.paintForm(this);
	}

	/**
	 * Draws the form as an annotation appearance: the box, through the matrix, is fitted into
	 * bounds, which are given in page space with y down.
	 */
	public void paint(RenderContext ctx, Rectangle2D bounds) {
		Rectangle2D box = getBBox();
		if (box == null || bounds == null)
			return;
		// The box is mapped through Matrix first, because that is the area the form's content
		// covers.
		Rectangle2D shown = getMatrix().createTransformedShape(box).getBounds2D();
		// A zero width or height would divide by zero in the scale below, so nothing is drawn.
		if (shown.getWidth() == 0 || shown.getHeight() == 0)
			return;
		AffineTransform t = new AffineTransform();
		// The lower-left corner of shown goes to the bottom-left of bounds and y is flipped: box 0
		// 0 100 50, identity matrix and bounds x 10, y 20, w 200, h 100 give scale 2 and -2, with
		// (0,0) landing at (10,120) and (100,50) at (210,20).
		t.translate(bounds.getX(), bounds.getMaxY());
		t.scale(bounds.getWidth() / shown.getWidth(), -bounds.getHeight() / shown.getHeight());
		t.translate(-shown.getX(), -shown.getY());
		// The state is restored in finally, so an exception while painting still leaves the
		// context's transform as it was.
		ctx.saveState();
		try {
			ctx.concat(t);
			paint(ctx);
		} finally {
			ctx.restoreState();
		}
	}
}
