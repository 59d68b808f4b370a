/*
 * Draws a rubber stamp: a rounded frame stroked in the annotation color, red by default, with the
 * icon name in capitals as Helvetica text centered inside. The icon name comes from the Name entry
 * when it is a name object, and is Draft otherwise. setIconName updates it and drops the
 * appearance so it is rebuilt. Line width, corner radius and text size all scale with the bounds.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.geom.RoundRectangle2D;

/**
 * Rubber stamp annotation: its icon name (Name, Draft by default) in capitals inside a rounded
 * frame, unless it came with an appearance of its own.
 */
public class StampAnnotation extends MarkupAnnotation {

	public StampAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
		setColor(Color.red);
	}

	@Override
	public String getSubtypeName() {
		return "Stamp";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Stamp");
	}

	public String getIconName() {
		PdfObject name = annotDict.getRaw("Name");
		return name instanceof PdfName ? ((PdfName) name).getValue() : "Draft";
	}

	public void setIconName(String name) {
		annotDict.put("Name", new PdfName(name));
		invalidateAppearance();
	}

	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		if (getOpacity() < 1.0f)
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		double w = bounds.width, h = bounds.height;
		// The frame is a fifteenth of the height thick, but never under 1; for a height of 60 it
		// is 4.
		float lw = (float) Math.max(1, h / 15);
		builder.setColor(getColor());
		builder.setLineWidth(lw);
		// The frame is inset by the line width on each side, and its corners are rounded by a
		// quarter of the height.
		builder.strokeShape(new RoundRectangle2D.Double(lw, lw, w - 2 * lw, h - 2 * lw, h / 4, h / 4));
		String text = getIconName().toUpperCase();
		// Helvetica capitals are about 0.7 of the size wide.
		float size = (float) Math.max(1, Math.min(h * 0.6, (w - 4 * lw) / Math.max(1, text.length() * 0.7)));
		// The font is registered under the resource name Helv before drawText refers to it.
		builder.addFont("Helv", "Helvetica");
		// Centers the text using the same 0.7 width estimate. For "DRAFT" in bounds of 200 by 60
		// with lw 4, size is min(36, 184 / 3.5 ≈ 52.6) = 36, the text is 126 wide, x = 37 and y =
		// (60 - 25.2) / 2 = 17.4.
		builder.drawText(text, "Helv", size, getColor(), (w - text.length() * size * 0.7) / 2, (h - size * 0.7) / 2);
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		return new RenderState("stamp");
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Stamp"));
	}
}
