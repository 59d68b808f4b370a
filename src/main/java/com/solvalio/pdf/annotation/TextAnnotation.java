/*
 * Represents a sticky note: a Text annotation drawn as a rounded sheet in its color, yellow by
 * default, with three black rules. The icon name, review state and open flag are read from and
 * written to the dictionary directly rather than held in fields, so they always reflect the
 * current entries. Changing the icon drops the appearance, but state and open changes do not,
 * since the drawing doesn't use them. The XML form carries only the open flag, written as yes when
 * open and left out otherwise.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.xml.RenderState;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

/**
 * Text annotation: a note shown as an icon (Name entry, Note by default). As a reply it can
 * carry a review state (State, StateModel).
 */
public class TextAnnotation extends MarkupAnnotation {

	public TextAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc);
		setColor(Color.yellow);
	}

	@Override
	public String getSubtypeName() {
		return "Text";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Note");
	}

	public String getIconName() {
		PdfObject name = annotDict.getRaw("Name");
		// Any Name value that is not a name object falls back to Note.
		return name instanceof PdfName ? ((PdfName) name).getValue() : "Note";
	}

	public void setIconName(String name) {
		annotDict.put("Name", new PdfName(name));
		invalidateAppearance();
	}

	/** The review state (State entry), such as Accepted or Marked; null when there is none. */
	public String getState() {
		PdfObject s = annotDict.getRaw("State");
		// A missing State entry gives null; otherwise the entry's string form is returned.
		return s == null ? null : s.asString();
	}

	/** Sets the state and its model (Review or Marked). */
	public void setState(String state, String stateModel) {
		// Both entries are written together, so a state is never stored without its model.
		annotDict.put("State", new PdfByteString(state));
		annotDict.put("StateModel", new PdfByteString(stateModel));
	}

	public boolean isOpen() {
		// A missing Open entry counts as closed.
		return CharUtils.toBoolean(annotDict.getRaw("Open"), false);
	}

	public void setOpen(boolean open) {
		annotDict.put("Open", new PdfBoolean(open));
	}

	/** A note sheet with three lines of text, in the color of the annotation. */
	@Override
	protected void applyAppearanceStream(AppearanceStreamBuilder builder) throws PDFException {
		if (getOpacity() < 1.0f)
			builder.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		double w = bounds.width, h = bounds.height;
		builder.setFillColor(getColor());
		builder.setColor(Color.black);
		builder.setLineWidth(0.5f);
		// Inset by half a unit to match the 0.5 line width, with corner radii of a fifth of the
		// width and height.
		builder.fillShape(new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, w / 5, h / 5));
		GeneralPath lines = new GeneralPath();
		// The rules sit at a quarter, a half and three quarters of the height, from 20% to 80% of
		// the width. For 20 by 20 bounds they run from x = 4 to 16 at y = 5, 10 and 15.
		for (int i = 1; i <= 3; i++) {
			lines.moveTo((float) (w * 0.2), (float) (h * i / 4));
			lines.lineTo((float) (w * 0.8), (float) (h * i / 4));
		}
		builder.strokeShape(lines);
	}

	@Override
	protected RenderState buildXml() throws PDFException {
		RenderState e = new RenderState("text");
		if (isOpen())
			e.setAttribute("open", "yes");
		return e;
	}

	protected static void writeProperties(RenderState e, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("Text"));
		// Open is written only when the attribute is present, and any value other than yes writes
		// false.
		if (e.getAttribute("open") != null)
			dict.put("Open", new PdfBoolean("yes".equals(e.getAttribute("open"))));
	}
}
