/*
 * Represents a Sound annotation, drawn as a filled speaker shape: one closed polygon scaled to the
 * bounds. The sound data stays in the annotation dictionary untouched. The XML form is an empty
 * sound element, and writing it back sets only the subtype.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.geom.GeneralPath;

/**
 * Sound annotation: a sound (Sound stream, kept in the dictionary) shown as a speaker icon.
 */
public class SoundAnnotation extends MarkupAnnotation {

	public SoundAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
	}

	@Override
	public String getSubtypeName() {
		return "Sound";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Sound");
	}

	/** A speaker: a box and a cone, in the color of the annotation. */
	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		// Every point is a fraction of the bounds, so the icon scales with the annotation: the box
		// spans 0.1 to 0.35 of the width, and the cone widens out to 0.7.
		float w = (float) bounds.width, h = (float) bounds.height;
		GeneralPath p = new GeneralPath();
		p.moveTo(w * 0.1f, h * 0.35f);
		p.lineTo(w * 0.35f, h * 0.35f);
		p.lineTo(w * 0.7f, h * 0.1f);
		p.lineTo(w * 0.7f, h * 0.9f);
		p.lineTo(w * 0.35f, h * 0.65f);
		p.lineTo(w * 0.1f, h * 0.65f);
		p.closePath();
		// The shape is only filled, in the annotation color, with no outline.
		builder.setFillColor(getColor());
		builder.fillShape(p);
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		return new RenderState("sound");
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Sound"));
	}
}
