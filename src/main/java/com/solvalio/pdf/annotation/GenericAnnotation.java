/*
 * Keeps an annotation of any other subtype as it was read: its dictionary is left alone, it is
 * painted only from its stored appearance stream, and it yields no XML element.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * An annotation of a subtype this library does not edit: it is kept as read and shown by the
 * appearance it came with. It is not exported to XFDF.
 */
public class GenericAnnotation extends PdfAnnotation {
	/**
	 * The subtype name as given by the caller; it is also the displayed type, without
	 * localization.
	 */
	private final String subtype;

	public GenericAnnotation(double pageHeight, FontLoader doc, String subtype) {
		super(pageHeight, doc);
		this.subtype = subtype;
		setSubtype(subtype);
	}

	@Override
	public String getSubtypeName() {
		return subtype;
	}

	@Override
	public String getAnnotType() {
		return getSubtypeName();
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext context) {
		return new AnnotationComponent(this, pageTopLeft, context);
	}

	@Override
	public void paintContent(Graphics2D g) {
		paintAppearance(g);
	}

	/** Reads the appearance again from the AP entry. */
	@Override
	public void updateAppearance() {
		try {
			// Without an AP entry the current appearance is kept; a read failure is reported to
			// Diagnostics rather than thrown, unlike GenericWidget.updateAppearance2.
			if (getAppearanceDictionary() != null)
				setAppearance(AnnotationCodec.readAppearance(getAppearanceDictionary(), document, null));
		} catch (PDFException e) {
			Diagnostics.report(e);
		}
	}

	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) {
		// Nothing beyond the common entries: the dictionary is kept as it was read.
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		// null means there is no XML form of this annotation.
		return null;
	}
}
