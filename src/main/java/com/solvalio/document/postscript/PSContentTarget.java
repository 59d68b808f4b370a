/*
 * Receives the painting calls of PSInterpreter and draws them on a page. Incoming shapes are in
 * PostScript default space, and toDisplay flips them into the page's y-down display space before
 * they go to the page's fill, stroke and text methods. The clip set through setClip is kept in
 * display space and is applied lazily before each painting call, and only when it differs from the
 * stream's current clip. Line attributes go straight into the content stream as operators before
 * each stroke.
 */
package com.solvalio.document.postscript;

import com.solvalio.document.Page;
import com.solvalio.document.content.ContentStream;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * Where PostScript paints: the content of a page. PostScript default space has its origin at the
 * bottom left of the page as displayed, y up, in points; it is turned into the page's display
 * space and drawn through the page.
 */
public class PSContentTarget {
	/**
	 * 1 keeps the current path after fill and stroke, so one path can be both filled and stroked;
	 * 0 clears it as PostScript does.
	 */
	public int trackPaths;

	private final Page page;
	private final ContentStream stream;
	private final AffineTransform toDisplay;
	private Area clip;

	/**
	 * @param fonts
	 *            the document's fonts (text goes through the page, which registers its fonts)
	 * @param pageTransform
	 *            the page's display to user space transform; the page draws through it
	 */
	public PSContentTarget(Page page, FontCache fonts, ContentStream stream, AffineTransform pageTransform) {
		this.page = page;
		this.stream = stream;
		// Flips y against the page height: with height 792, default (100, 700) becomes display
		// (100, 92).
		toDisplay = new AffineTransform(1, 0, 0, -1, 0, page.getPageHeight());
	}

	/**
	 * Sets the clip (in default space, null for none) that later painting goes through.
	 */
	void setClip(Area defaultSpaceClip) {
		// Only records the clip; applyClip writes it at the next painting call.
		clip = defaultSpaceClip == null ? null : defaultSpaceClip.createTransformedArea(toDisplay);
	}

	private void applyClip() throws PDFException {
		// Area.equals compares geometry, and equals(null) is false, so page.setClip is called only
		// when the wanted clip differs from the one in force; with clip null, only an existing
		// clip triggers the call.
		if (clip == null ? stream.currentClip != null : !clip.equals(stream.currentClip)) {
			page.setClip(clip);
		}
	}

	void fill(Shape path, Color color) throws PDFException {
		applyClip();
		page.fillShape(path, color, 0, 0, toDisplay);
	}

	/**
	 * @param stroke
	 *            the line attributes, with widths in default space
	 */
	void stroke(Shape path, Color color, BasicStroke stroke) throws PDFException {
		applyClip();
		// The width is written as given, in default-space units.
		stream.setLineWidth(stroke.getLineWidth());
		StringBuilder sb = new StringBuilder();
		// BasicStroke's cap and join constants (butt/round/square, miter/round/bevel as 0, 1, 2)
		// have the same numbers as the PDF J and j operands. A dash of {3, 2} with phase 1 writes
		// "[3.0 2.0] 1.0 d".
		sb.append(stroke.getEndCap()).append(" J\n").append(stroke.getLineJoin()).append(" j\n").append(stroke.getMiterLimit()).append(" M\n[");
		float[] dash = stroke.getDashArray();
		for (int i = 0; dash != null && i < dash.length; i++) {
			sb.append(i > 0 ? " " : "").append(dash[i]);
		}
		// With no dash array, "[] 0 d" is written, which draws a solid line.
		sb.append("] ").append(dash == null ? 0 : stroke.getDashPhase()).append(" d\n");
		stream.append(sb.toString());
		page.strokeShape(path, color, 0, 0, toDisplay);
	}

	/**
	 * Draws text at the origin of the text space, which textToDefault maps into default space
	 * (y up).
	 */
	void showText(String text, Font font, AffineTransform textToDefault, Color color) throws PDFException {
		applyClip();
		// Text space goes to default space through textToDefault and then to display space through
		// toDisplay.
		AffineTransform t = new AffineTransform(toDisplay);
		t.concatenate(textToDefault);
		// Page text runs in a y-down space.
		t.scale(1, -1);
		page.drawText(text, font, color, 0, 0, t);
	}
}
