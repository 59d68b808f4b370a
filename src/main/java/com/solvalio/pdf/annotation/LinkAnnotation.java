package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.markup.LinkAnnot;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.ObjectTypeException;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * LinkAnnotation
 */
public class LinkAnnotation extends PdfAnnotation implements LinkAnnot {
	/**
	 * BasicStroke object representing the dash pattern, if any, used to draw the
	 * annotation's border
	 */
	private BasicStroke borderStroke;

	/**
	 * Shape object representing the shape for the border drawn around the link.
	 */
	private Shape borderShape;

	/**
	 * Highlight mode of the annotation. By default, 'Invert' is used.
	 * This member variable is set by loadProperties(), when H (Highlight mode) entry
	 * is found, or set via setHighlightName().
	 */
	private String highlightMode = "Invert";

	/**
	 * A collection of allowed types for this annotation.  These are used for the menu.
	 */
	private static final Vector<AnnotationProperties.Type> ALLOWED_TYPES = new Vector<AnnotationProperties.Type>();

	static {
		ALLOWED_TYPES.add(AnnotationProperties.GENERAL);
		ALLOWED_TYPES.add(AnnotationProperties.APPEARANCE);
		ALLOWED_TYPES.add(AnnotationProperties.ACTIONS);
	}

	/**
	 * Creates a new link annotation instance with a given document layer source.
	 * Sets the color to black and the border width to 1.
	 * @param parentDocHeight The height of the parent document.
	 * @param layerSource The owning document layer source.
	 */
	public LinkAnnotation(double parentDocHeight, FontLoader layerSource) {
		// setBorderWidth runs updateAppearance, which builds the stroke and border shape from the
		// current bounds.
		super(parentDocHeight, layerSource);
		setColor(Color.black);
		setBorderWidth(1.0);
	}

	/**
	 * Returns the string representation of this annotation's subtype.
	 * @return The string representation of this annotation's subtype.
	 */
	@Override
	public String getSubtypeName() {
		return "Link";
	}

	/**
	 * Returns a BasicStroke instance, which represents this annotation's border
	 * styles.
	 * @return A BasicStroke instance, which represents this annotation's border
	 *         styles.
	 */
	@Override
	public BasicStroke getDashStroke() {
		return borderStroke;
	}

	/**
	 * Returns the shape of this annotation's border.
	 * @return An underline when border style is Underline (U), otherwise a
	 *         rectangle, or null when the annotation has no border.
	 */
	public Shape getBorderShape() {
		return borderShape;
	}

	/**
	 * Returns a component for the annotation.
	 * @param pageTopLeft The component's (top-left) object's offset from the
	 *            page's top left corner.
	 * @param th The view context for the component.
	 * @return A component for the annotation.
	 */
	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext th) {
		return new AnnotationComponent(this, pageTopLeft, th);
	}

	/**
	 * Update annotation's appearance when annotation settings change. For
	 * example when its bounds change, or border styles.
	 */
	@Override
	public void updateAppearance() {
		// A width of zero or less clears both the stroke and the shape, so paintTo draws nothing.
		if (borderWidth > 0.0) {
			// The first time, a default 1pt stroke supplies the cap, join, miter limit and dash
			// phase kept below.
			if (borderStroke == null)
				borderStroke = new BasicStroke(1.0f);

			// The dash array changes only when its presence disagrees with the style. Style 'D'
			// with no dashes gets {3}, and any other style with dashes loses them. Otherwise the
			// existing pattern, including one set by setDashStroke, is kept.
			float[] dashArray = borderStroke.getDashArray();

			// 'D' = dashed border style
			if ((dashArray != null) ^ (borderStyle == 'D'))
				dashArray = (borderStyle == 'D') ? new float[] { 3.0f } : null;

			// Rebuilt to apply the current width while keeping every other stroke property.
			borderStroke = new BasicStroke((float) borderWidth, borderStroke.getEndCap(), borderStroke.getLineJoin(), borderStroke.getMiterLimit(), dashArray, borderStroke.getDashPhase());

			// 'U' = underline border style
			if (getBorderStyle() == 'U') {

				// Coordinates are relative to the annotation. For a 100x20 box with width 2, the
				// line runs from (1,18) to (98,18).
				borderShape = new Line2D.Double(borderWidth / 2.0, bounds.height - borderWidth, bounds.width - borderWidth, bounds.height - borderWidth);
				
			} else {
				// The rectangle is inset by half the width so the centered stroke stays inside the
				// bounds. For a 100x20 box with width 2 it is (1,1) 98x18, so the outer edge lies
				// at 0 and 100.
				borderShape = new Rectangle2D.Double(borderWidth / 2.0, borderWidth / 2.0, bounds.width - borderWidth, bounds.height - borderWidth);
			}
		} else {
			borderStroke = null;
			borderShape = null;
		}
	}

	/**
	 * Sets the bounds for this annotation and updates its appearance.
	 * @param bounds The new bounds to being used by this annotation.
	 */
	@Override
	public void setBounds(Rectangle2D bounds) {
		super.setBounds(bounds);

		updateAppearance();
	}

	/**
	 * Returns a new link annotation with this annotation's relations copied to it.
	 * @return A new link annotation.
	 */
	@Override
	public PdfAnnotation getParentAnnot() {
		// The new annotation gets page height 0 and only this annotation's relations. Bounds,
		// actions and border are not copied.
		LinkAnnotation ret = new LinkAnnotation(0.0, document);

		copyRelationsTo(ret);

		return ret;
	}

	/**
	 * Paints the appearance, building it first if needed.
	 */
	@Override
	public void paintContent(Graphics2D g) {
		try {
			// The appearance is built on first paint. A PDFException is reported and not rethrown.
			if (getAppearance() == null) buildAppearance();
			paintAppearance(g);
		} catch (PDFException x) {
			Diagnostics.report(x);
		}
	}

	/**
	 * Paints the border of this annotation.
	 */
	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder tg) throws PDFException {
		if (getDashStroke() != null) {
			tg.setColor(this.getColor());
			tg.setStroke(this.getDashStroke());
			tg.setLineWidth(this.getDashStroke().getLineWidth());
			// The border shape is in annotation-local coordinates and is mapped through
			// transformShape before drawing.
			tg.strokeShape(getOutline(getBorderShape()));
		}
	}

	/**
	 * Reads this annotation from a dictionary.
	 * @param aDict
	 * @throws PDFException
	 */
	@Override
	protected void loadProperties(PdfDictionary aDict, PdfResources res, NamedDestinations namedDests, double pageHeight) throws PDFException {
		PdfObject destObj = aDict.getDirectResolved("Dest");

		// an action takes precedence over a destination
		PdfDictionary aObj = (PdfDictionary) aDict.getDirectResolved("A");
		// When A is present, Dest is ignored even if A yields no actions. In that case actions is
		// left unchanged.
		if (aObj != null) {
			Vector alist = new Vector();
			ActionUtil.collectActions(aObj, alist, namedDests, document.getLayerManager());

			if (alist.size() > 0) {
				actions = new ActionList(alist, false);
			}
		} else if (destObj != null) {
			Vector alist = new Vector();
			alist.add(ActionUtil.createDestination(destObj, namedDests));
			actions = new ActionList(alist, false);
		}

		try {
			// An H entry of the wrong type is reported and the current highlight mode is kept.
			PdfName hl = aDict.getAs("H", PdfName.class);
			if (hl != null)
				highlightMode = hl.getValue();
		} catch (ObjectTypeException e) {
			Diagnostics.report(e); // use defaults (highlightMode is already set
			// to the default from init).
		}

		// The stroke and shape are rebuilt from the width and style in effect after reading.
		updateAppearance();
	}

	/**
	 * @see com.solvalio.pdf.annotation.PdfAnnotation#setPageHeight(double)
	 */
	@Override
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);
	}

	/**
	 * Returns this annotation, converted to a RenderState element.
	 * @return This annotation, converted to a RenderState element.
	 * @throws PDFException
	 */
	@Override
	protected RenderState buildXml() throws PDFException {
		return new RenderState("link");
	}

	/**
	 * Sets the border width for this annotation.
	 * @param width The width to be used to draw each border segment when
	 *            painted.
	 */
	@Override
	public void setBorderWidth(double width) {
		super.setBorderWidth(width);

		updateAppearance();

		// With no border, a zero-width stroke is written, so the BS entry still records width 0.
		if (annotDict != null)
			annotDict.put("BS", AnnotationCodec.createBorderStyle((borderStroke == null) ? new BasicStroke(0.0f) : borderStroke, borderStyle == 'U'));
	}

	/**
	 * @see com.solvalio.pdf.annotation.PdfAnnotation#setBorderStyle(char)
	 */
	@Override
	public void setBorderStyle(char borderStyle) {
		super.setBorderStyle(borderStyle);

		// Must run before writing BS so the dictionary reflects the rebuilt stroke.
		updateAppearance();

		if (annotDict != null)
			annotDict.put("BS", AnnotationCodec.createBorderStyle((borderStroke == null) ? new BasicStroke(0.0f) : borderStroke, this.borderStyle == 'U'));
	}

	/**
	 * Sets the border stroke for this annotation.
	 * @param dashStroke Border stroke representing the pattern to be used when
	 *            drawing this annotation.
	 */
	@Override
	public void setDashStroke(BasicStroke dashStroke) {
		// Only the field is set. The shape and the BS entry are not updated until a later width or
		// style change.
		this.borderStroke = dashStroke;
	}

	/** 
	 * Returns a localized string representation of the annotation's type. 
	 */
	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Link");
	}
	
	@Override
	public Vector<AnnotationProperties.Type> getPropertyTypes() {
		// One static vector is shared by every link annotation, so a change made by any caller
		// affects all of them.
		return ALLOWED_TYPES;
	}
	
	/**
	 * Used to indicate whether this annotation should have resize handles
	 * showing the bounds.
	 */
	@Override
	public boolean isResizable() {
		return false;
	}


	@Override
	protected Color getDefaultColor() {
		return Color.black;
	}
	
	@Override
	public void setSubject(String subj) {
		//not applicable to links
	}
	
	@Override
	public void setTitle(String title) {
		//not applicable to links
	}

	/**
	 * Sets annotation's appearance's highlight mode.
	 * @param highlightMode Same as in getHighlightName(); null removes the entry.
	 */
	@Override
	public void setHighlightName(String highlightMode) {
		// A null value leaves the field null rather than resetting it to "Invert", and removes H
		// from the dictionary.
		this.highlightMode = highlightMode;

		if (annotDict != null) {
			if (highlightMode != null)
				annotDict.put("H", new PdfName(highlightMode));
			else
				annotDict.removeIgnoreCase("H");
		}
	}

	/**
	 * Returns highlight mode to be used when drawing this annotation.
	 * @return Annotation's appearance's highlight mode.
	 */
	@Override
	public String getHighlightName() {
		return highlightMode;
	}
}
