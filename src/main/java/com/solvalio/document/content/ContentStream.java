/*
 * Builds the operator bytes of new page content: numbers, matrices, paths, colours, line widths
 * and layer calls are appended as PDF content operators. A paint becomes an RGB colour or a
 * registered gradient pattern, and its alpha goes through an ExtGState that the page registers.
 * The stream writes a new gs only when an alpha changes. Clips are bracketed by q/Q pairs that
 * resetClip opens and closes, and the alphas saved with each q are restored on Q. getBytes closes
 * a save that is still open, so the stream always ends balanced.
 */
package com.solvalio.document.content;

import com.solvalio.document.Page;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfContentStream;
import com.solvalio.pdf.objects.RealNumber;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;

/**
 * The stream new page content is drawn into. Colours are written before each painting operation;
 * a colour with alpha, and the page's gradients, go through the page's resources. A clip lives
 * inside a save (q) that resetClip closes again; a save still open is closed at the end of the
 * data.
 */
public class ContentStream extends PdfContentStream {
	/**
	 * The clip in force, in page display space; null for none.
	 */
	public Area currentClip;

	/**
	 * True once resetClip has opened a save (q) that no Q has yet closed; getBytes then appends
	 * the closing Q.
	 */
	private boolean clipSaved;
	/**
	 * The fill and stroke alphas of the last gs written, both 1 before any; setAlpha compares
	 * against them to skip writing a gs that changes nothing.
	 */
	private float fillAlpha = 1;
	private float strokeAlpha = 1;
	/**
	 * The alphas in force when the clip save was opened. Q restores the graphics state, including
	 * the ExtGState alphas, so resetClip must reset the tracked values to these or later setAlpha
	 * calls would skip a needed gs.
	 */
	private float savedFillAlpha = 1;
	private float savedStrokeAlpha = 1;

	public void append(String s) {
		writer.writeString(s);
	}

	public void appendBytes(byte[] data) {
		writer.write(data);
	}

	/**
	 * Each number is followed by a space, so the next number or operator stays a separate token.
	 */
	private void appendNumber(double v) {
		RealNumber.writeDouble(writer, v);
		writer.writeByte(' ');
	}

	/**
	 * Writes the matrix, then the operator: "a b c d e f op".
	 */
	public void appendMatrix(AffineTransform t, String op) {
		writeMatrix(t, op);
	}

	/**
	 * Writes the path, moved by (x, y), then the painting operator. A fill or clip of an even-odd
	 * path uses the even-odd form of the operator (f*, W* n). An empty path writes nothing.
	 */
	public void appendPath(PathIterator it, double x, double y, String op) {
		double[] c = new double[6];
		double lastX = 0, lastY = 0;
		boolean any = false;
		// Every coordinate pair is moved by (x, y), including pairs a shorter segment leaves
		// unused; only the pairs the segment type uses are written.
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			for (int i = 0; i < 6; i += 2) {
				c[i] += x;
				c[i + 1] += y;
			}
			any = true;
			switch (type) {
			// lastX and lastY track the current point, which the quadratic case needs as its first
			// control point.
			case PathIterator.SEG_MOVETO:
				appendNumber(c[0]);
				appendNumber(c[1]);
				append("m\n");
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_LINETO:
				appendNumber(c[0]);
				appendNumber(c[1]);
				append("l\n");
				lastX = c[0];
				lastY = c[1];
				break;
			// Two-thirds rule, for example a quad from (0,0) with control (3,3) to (6,0): the
			// cubic controls become (0+2*3/3, 0+2*3/3) = (2,2) and (6+2*(3-6)/3, 0+2*3/3) = (4,2),
			// ending at (6,0).
			case PathIterator.SEG_QUADTO:
				// The cubic with the same curve.
				appendNumber(lastX + 2 * (c[0] - lastX) / 3);
				appendNumber(lastY + 2 * (c[1] - lastY) / 3);
				appendNumber(c[2] + 2 * (c[0] - c[2]) / 3);
				appendNumber(c[3] + 2 * (c[1] - c[3]) / 3);
				appendNumber(c[2]);
				appendNumber(c[3]);
				append("c\n");
				lastX = c[2];
				lastY = c[3];
				break;
			case PathIterator.SEG_CUBICTO:
				for (int i = 0; i < 6; i++) {
					appendNumber(c[i]);
				}
				append("c\n");
				lastX = c[4];
				lastY = c[5];
				break;
			// SEG_CLOSE is the only remaining type; it leaves lastX and lastY unchanged.
			default:
				append("h\n");
			}
		}
		// An iterator with no segments writes neither a path nor the operator, so no painting or
		// clip operator is ever applied to an empty path.
		if (!any) {
			return;
		}
		// Only fill and clip depend on the winding rule; a stroke op such as "S" passes unchanged.
		if (it.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
			if ("f".equals(op)) {
				op = "f*";
			} else if ("W n".equals(op)) {
				op = "W* n";
			}
		}
		append(op + "\n");
	}

	public void setFillPaint(Paint paint, Page page) throws PDFException {
		setPaint(paint, page, false);
	}

	public void setStrokePaint(Paint paint, Page page) throws PDFException {
		setPaint(paint, page, true);
	}

	/**
	 * Text is filled; the render modes that stroke glyphs (1, 2, 5, 6) also get the stroke colour.
	 */
	public void setTextPaint(Paint paint, Page page) throws PDFException {
		setPaint(paint, page, false);
		if (flags == 1 || flags == 2 || flags == 5 || flags == 6) {
			setPaint(paint, page, true);
		}
	}

	/**
	 * A gradient selects the Pattern colour space by its registered name and sets alpha to 1,
	 * since the shading keeps no alpha; any other paint is written as RGB, with its alpha sent
	 * through setAlpha.
	 */
	private void setPaint(Paint paint, Page page, boolean stroke) throws PDFException {
		if (paint instanceof GradientPaint) {
			String name = page.registerGradient((GradientPaint) paint);
			append(stroke ? "/Pattern CS /" + name + " SCN\n" : "/Pattern cs /" + name + " scn\n");
			setAlpha(1, stroke, page);
			return;
		}
		// A null paint samples as black; a non-Color paint is reduced to one colour by sample.
		Color c = paint instanceof Color ? (Color) paint : sample(paint);
		float[] rgb = c.getRGBColorComponents(null);
		for (int i = 0; i < 3; i++) {
			appendNumber(rgb[i]);
		}
		append(stroke ? "RG\n" : "rg\n");
		setAlpha(c.getAlpha() / 255f, stroke, page);
	}

	/**
	 * A paint PDF cannot express is written as its colour at the origin.
	 */
	private static Color sample(Paint paint) {
		if (paint == null) {
			return Color.black;
		}
		// A one-pixel context at device (0,0) with the identity transform, so the sampled pixel is
		// the paint's colour at the user-space origin.
		PaintContext pc = paint.createContext(ColorModel.getRGBdefault(), new Rectangle(0, 0, 1, 1), new Rectangle2D.Double(0, 0, 1, 1),
				new AffineTransform(), new RenderingHints(null));
		try {
			Object pixel = pc.getRaster(0, 0, 1, 1).getDataElements(0, 0, null);
			// getRGB gives packed ARGB, and the true flag keeps its alpha byte.
			return new Color(pc.getColorModel().getRGB(pixel), true);
		} finally {
			pc.dispose();
		}
	}

	private void setAlpha(float alpha, boolean stroke, Page page) throws PDFException {
		// Exact float comparison works here because alphas only come from getAlpha()/255f or the
		// literal 1, so the same colour alpha always gives the same float; drawing twice with
		// alpha 128 writes one gs.
		if (alpha == (stroke ? strokeAlpha : fillAlpha)) {
			return;
		}
		if (stroke) {
			strokeAlpha = alpha;
		} else {
			fillAlpha = alpha;
		}
		// The ExtGState carries both alphas, so a change to one writes the pair: fill 0.5 followed
		// by stroke 0.5 registers (0.5, 1) and then (0.5, 0.5).
		append("/" + page.registerTransparencyGroup(fillAlpha, strokeAlpha, null) + " gs\n");
	}

	/**
	 * Makes the colour alpha opaque again, before an image or form that the alpha of the last
	 * colour would otherwise make translucent.
	 */
	public void resetAlpha(Page page) throws PDFException {
		setAlpha(1, false, page);
		setAlpha(1, true, page);
	}

	/**
	 * flags holds the text render mode that setTextPaint reads.
	 */
	public int getTextRenderMode() {
		return flags;
	}

	/**
	 * Only records the mode for setTextPaint; no Tr operator is written here.
	 */
	public void setTextRenderMode(int mode) {
		flags = mode;
	}

	public void setLineWidth(float width) {
		appendNumber(width);
		append("w\n");
	}

	/**
	 * Closes the save that holds the current clip, if any, and opens a new one for the next clip.
	 * The colour alpha in force goes back to what it was at that save.
	 */
	public void resetClip() {
		// Q drops the previous clip along with the alphas set inside that save, so the tracked
		// alphas are reset to those saved with the q.
		if (clipSaved) {
			append("Q\n");
			fillAlpha = savedFillAlpha;
			strokeAlpha = savedStrokeAlpha;
		}
		// The new save is opened before the caller writes the next clip, so a later resetClip can
		// discard that clip with a single Q.
		append("q\n");
		clipSaved = true;
		savedFillAlpha = fillAlpha;
		savedStrokeAlpha = strokeAlpha;
	}

	/**
	 * Draws the form XObject of a layer, whose content is written later.
	 */
	public void beginLayer(String formName) {
		// q and Q keep any state changes made inside the form from reaching the content that
		// follows.
		append("q\n/" + formName + " Do\nQ\n");
	}

	/**
	 * The data, with the open clip save closed.
	 */
	@Override
	public byte[] getBytes() {
		byte[] data = super.getBytes();
		if (!clipSaved) {
			return data;
		}
		// Two extra bytes for the closing "Q\n".
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 2);
		out.write(data, 0, data.length);
		out.write('Q');
		out.write('\n');
		return out.toByteArray();
	}
}
