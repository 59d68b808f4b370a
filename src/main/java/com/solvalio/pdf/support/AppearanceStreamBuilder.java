/*
 * Builds a form XObject for an annotation or field appearance. The constructor fills the
 * dictionary with type, subtype and bounding box and links a resource dictionary. Drawing calls
 * append operators to the content stream, and getStream compresses that content into the stream.
 * Colors and the stroke are kept as state and written before each shape. Graphics states and fonts
 * are registered in resource categories created on demand, under generated names such as GS0 or
 * FC0, so operators can refer to them by name.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PDFFont;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws shapes, colors and text into an appearance stream: a form XObject with a bounding box
 * and its own resources. Shapes are given in form space (y up).
 */
public class AppearanceStreamBuilder {
	private final PdfStream stream = new PdfStream();
	private final PdfDictionary resources = new PdfDictionary();
	private final ContentStream content = new ContentStream();
	/**
	 * Null means no stroke; the fill and stroke colors apply to the shapes drawn after they are
	 * set.
	 */
	private Color strokeColor;
	private Color fillColor;
	/**
	 * Gives each cached font one resource name, so setting the same font twice adds it only once.
	 */
	private final Map<PDFFont, String> fontNames = new HashMap<PDFFont, String>();

	public AppearanceStreamBuilder(Rectangle2D bbox, FontLoader doc) {
		stream.put("Type", new PdfName("XObject"));
		stream.put("Subtype", new PdfName("Form"));
		stream.put("FormType", new PdfInteger(1));
		PdfArray box = new PdfArray();
		// The box is written as [minX minY maxX maxY]; a 100x20 box at the origin gives [0 0 100
		// 20].
		box.add(new RealNumber(bbox.getMinX()));
		box.add(new RealNumber(bbox.getMinY()));
		box.add(new RealNumber(bbox.getMaxX()));
		box.add(new RealNumber(bbox.getMaxY()));
		stream.put("BBox", box);
		stream.put("Resources", resources);
	}

	/** The form XObject with the content drawn so far. */
	public PdfStream getStream() throws PDFException {
		// Compresses all content written so far on each call, so calling it again after more
		// drawing includes the new operators.
		stream.setFlateData(content.getBytes());
		return stream;
	}

	public ContentStream getContentStream() {
		return content;
	}

	/** Sets the stroke color; null strokes nothing. */
	public void setColor(Color c) {
		strokeColor = c;
	}

	/** Sets the fill color; null fills nothing. */
	public void setFillColor(Color c) {
		fillColor = c;
	}

	/** Paints what follows with the given opacity, through a graphics state resource. */
	public void setComposite(Composite composite, float alpha) {
		PdfDictionary gs = new PdfDictionary();
		gs.put("CA", new RealNumber(alpha));
		// CA sets the stroking opacity and ca the non-stroking one, so outlines and fills both get
		// the alpha.
		gs.put("ca", new RealNumber(alpha));
		setGraphicsState(gs);
	}

	/** Paints what follows with the blend mode (such as Multiply). */
	public void setBlendMode(String mode) {
		PdfDictionary gs = new PdfDictionary();
		gs.put("BM", new PdfName(mode));
		setGraphicsState(gs);
	}

	private void setGraphicsState(PdfDictionary gs) {
		gs.put("Type", new PdfName("ExtGState"));
		// Names run GS0, GS1 and on from the number of entries, so each call adds a new entry,
		// even for equal states.
		String name = "GS" + category("ExtGState").size();
		category("ExtGState").put(name, gs);
		content.writeOperator("/" + name + " gs");
	}

	public void setLineWidth(float width) {
		content.writeOperator("w", new float[] { width });
	}

	/** Sets width, cap, join, miter limit and dashes of a BasicStroke. */
	public void setStroke(Stroke s) {
		if (!(s instanceof BasicStroke))
			return;
		BasicStroke bs = (BasicStroke) s;
		setLineWidth(bs.getLineWidth());
		// Java caps and joins map to the PDF codes 0, 1 and 2; CAP_SQUARE gives 2, and so does
		// JOIN_BEVEL.
		content.writeOperator("J", new float[] { bs.getEndCap() == BasicStroke.CAP_BUTT ? 0 : bs.getEndCap() == BasicStroke.CAP_ROUND ? 1 : 2 });
		content.writeOperator("j", new float[] { bs.getLineJoin() == BasicStroke.JOIN_MITER ? 0 : bs.getLineJoin() == BasicStroke.JOIN_ROUND ? 1 : 2 });
		content.writeOperator("M", new float[] { bs.getMiterLimit() });
		float[] dash = bs.getDashArray();
		// Writes the dash pattern as an array before the phase; a null dash array gives "[] 0 d",
		// a solid line.
		content.writeString("[");
		for (int i = 0; dash != null && i < dash.length; i++) {
			RealNumber.writeFloat(content, dash[i]);
			content.writeString(" ");
		}
		content.writeString("] ");
		content.writeOperator("d", new float[] { bs.getDashPhase() });
	}

	/** Strokes the shape with the stroke color. */
	public void strokeShape(Shape shape) {
		if (strokeColor != null) {
			// The color is written before the path each time, since strokeColor may have changed
			// since the last shape.
			writeColor(strokeColor, true);
			content.appendPath(shape);
			content.writeOperator("S");
		}
	}

	/** Fills the shape with the fill color and strokes it with the stroke color, as far as set. */
	public void fillShape(Shape shape) {
		if (fillColor == null) {
			strokeShape(shape);
			return;
		}
		writeColor(fillColor, false);
		if (strokeColor != null)
			writeColor(strokeColor, true);
		content.appendPath(shape);
		// B fills and strokes in one operator; f only fills.
		content.writeOperator(strokeColor != null ? "B" : "f");
	}

	private void writeColor(Color c, boolean stroke) {
		float[] comps = c.getColorComponents(null);
		// The number of color components picks the operator: 1 gives gray (g), 4 gives CMYK (k),
		// any other count gives RGB (rg); the upper-case form sets the stroking color.
		String op = comps.length == 1 ? "g" : comps.length == 4 ? "k" : "rg";
		content.writeOperator(stroke ? op.toUpperCase() : op, comps);
	}

	/** Adds the font to the resources under the given name. */
	public void addFont(com.solvalio.font.PDFFont font, String name) {
		if (font.getFontDict() != null)
			category("Font").put(name, font.getFontDict());
		else
			addFont(name, font.getName());
	}

	/** Adds a standard Type 1 font (such as Helvetica) with WinAnsiEncoding. */
	public void addFont(String name, String baseFont) {
		PdfDictionary f = new PdfDictionary();
		f.put("Type", new PdfName("Font"));
		f.put("Subtype", new PdfName("Type1"));
		f.put("BaseFont", new PdfName(baseFont));
		f.put("Encoding", new PdfName("WinAnsiEncoding"));
		category("Font").put(name, f);
	}

	/**
	 * Draws one line of text with its baseline starting at (x, y), in a font added before;
	 * characters outside WinAnsi show as '?'.
	 */
	public void drawText(String text, String fontName, float size, Color color, double x, double y) {
		content.beginText();
		content.append("/" + fontName + " ");
		content.writeOperator("Tf", new float[] { size });
		writeColor(color, false);
		content.moveText(x, y);
		byte[] b = new byte[text.length()];
		// Each character below 256 becomes one byte, so 'é' (U+00E9) is kept and '€' becomes '?'.
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (text.charAt(i) < 256 ? text.charAt(i) : '?');
		content.writeObject(PdfByteString.encode(b, true, false));
		content.writeOperator(" Tj");
		content.endText();
	}

	/** Adds a font of the document's font cache to the resources, under a name of its own. */
	public void setFont(PDFFont font) {
		if (fontNames.get(font) == null) {
			// Names come from the map size, so fonts get FC0, FC1 and on in the order they are
			// first set.
			String name = "FC" + fontNames.size();
			fontNames.put(font, name);
			category("Font").put(name, font.getObject());
		}
	}

	/** The resource name of a font set before, or null. */
	public String getResourceName(PDFFont font) {
		return fontNames.get(font);
	}

	public PdfDictionary getResources() {
		return resources;
	}

	private PdfDictionary category(String name) {
		// Creates the category on first use, so the resources hold only the categories that
		// something was added to.
		PdfDictionary d = (PdfDictionary) resources.getRaw(name);
		if (d == null) {
			d = new PdfDictionary();
			resources.put(name, d);
		}
		return d;
	}
}
