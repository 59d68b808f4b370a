/*
 * Represents a popup: the note window of a markup annotation, drawn only while its open flag is
 * set. The open field mirrors the Open entry. loadProperties reads it, defaulting to false, and
 * setOpen writes both the field and the entry and drops the cached appearance. paintContent builds
 * the appearance lazily on the first paint while the popup is open. The appearance is a pale
 * yellow filled rectangle, and the XML form carries only the open state as yes or no.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The pop-up window of a markup annotation. It shows only while open (Open entry), as a note
 * window; it is never printed.
 */
public class PopupAnnotation extends PdfAnnotation {
	private boolean open;

	public PopupAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
		// Clears every flag when the popup is created, so none of the base class defaults stay
		// set.
		setFlags(0);
	}

	@Override
	public String getSubtypeName() {
		return "Popup";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Popup");
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
		// The field and the dictionary are updated together so painting and saving agree. The
		// appearance is invalidated so the next paint rebuilds it.
		annotDict.put("Open", new PdfBoolean(open));
		invalidateAppearance();
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext context) {
		return new AnnotationComponent(this, pageTopLeft, context);
	}

	@Override
	public void paintContent(Graphics2D g) {
		// A closed popup paints nothing and never has its appearance built.
		if (!open)
			return;
		try {
			if (getAppearance() == null)
				buildAppearance();
			paintAppearance(g);
		} catch (PDFException e) {
			// A failure to build or paint is reported and that paint is skipped, rather than the
			// exception leaving the painting call.
			Diagnostics.report(e);
		}
	}

	@Override
	public void updateAppearance() {
		// Only drops the cached appearance; paintContent rebuilds it the next time the popup is
		// drawn open.
		invalidateAppearance();
	}

	@Override
	protected void loadProperties(PdfDictionary dict, PdfResources res, NamedDestinations dests, double pageHeight) throws PDFException {
		// Only the Open entry is read here, and it defaults to false, so a popup without it starts
		// closed.
		open = CharUtils.toBoolean(dict.getResolved("Open"), false);
	}

	/** A light yellow window with a frame in the color of the popup. */
	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		builder.setFillColor(new Color(255, 255, 204));
		builder.setColor(getColor());
		// The rectangle is inset by half a unit and shrunk by one so the frame lies within the
		// bounds. Math.max keeps the sizes from going negative when the bounds are under one unit
		// wide or high.
		builder.fillShape(new Rectangle2D.Double(0.5, 0.5, Math.max(0, bounds.width - 1), Math.max(0, bounds.height - 1)));
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState e = new RenderState("popup");
		e.setAttribute("open", open ? "yes" : "no");
		return e;
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Popup"));
		// Any value other than "yes", a missing attribute included, writes Open as false.
		dict.put("Open", new PdfBoolean("yes".equals(e.getAttribute("open"))));
	}
}
