/*
 * Base for closed-shape annotations, whose subclasses build the shape field from the bounds in
 * rebuildShape. The appearance stream always rebuilds the shape first, so changes to the bounds,
 * border width or style show on the next build. It then fills the outline of that shape using the
 * interior color, the color and the dash stroke. The class also offers a viewer editor component,
 * a copy of its state, and a way to write the bounds back to Rect.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.viewer.ViewContext;

import java.awt.AlphaComposite;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Base of the square and circle annotations: a closed shape, stroked with the color and filled
 * with the interior color.
 */
public abstract class ShapeAnnotation extends MarkupAnnotation {

	public ShapeAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
	}

	public ShapeAnnotation(String contents, FontLoader doc) {
		super(contents, doc);
	}

	/** Builds shape from the bounds, the border width and the border style. */
	public abstract void rebuildShape();

	/** Reads the interior color (IC). */
	protected void loadInteriorColor(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		// Delegates to MarkupAnnotation's property loading. loadProperties calls this method, so a
		// subclass that overrides it changes what loading reads.
		super.loadProperties(dict, res, dests, pageHeight);
	}

	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		loadInteriorColor(dict, res, dests, pageHeight);
	}

	/** The component that edits the shape in a viewer. */
	public JComponent createEditor(Point2D downPoint, ViewContext context) {
		return new AnnotationComponent(this, downPoint, context);
	}

	/** A copy with the same properties and bounds. */
	public PdfAnnotation copyState() {
		// duplicate makes the new instance, and copyInto then transfers this annotation's state to
		// it.
		PdfAnnotation copy = duplicate();
		copyInto(copy);
		return copy;
	}

	/** Writes the bounds into Rect. */
	public void refreshBounds() throws PDFException {
		// The bounds are converted with the page height because Rect is in bottom-up PDF
		// coordinates.
		annotDict.put("Rect", PdfUtils.toPdfArray(bounds, pageHeight));
	}

	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		// The shape is rebuilt on every build so it never lags behind the current bounds and
		// border.
		rebuildShape();
		if (getOpacity() < 1.0f)
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		builder.setColor(getColor());
		builder.setFillColor(getInteriorColor());
		builder.setStroke(getDashStroke());
		// Uses the colors and stroke set just above.
		builder.fillShape(getOutline(shape));
	}
}
