/*
 * Builds content-stream operators on the inherited writer. writeOperator writes numeric operands,
 * each followed by a space, then the operator and a newline, and the graphics, text and path
 * helpers all reduce to it. Nothing checks nesting, so callers must pair saveState with
 * restoreState and beginText with endText.
 */
package com.solvalio.pdf.objects;

import com.solvalio.font.PDFFont;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.Shape;
import java.util.List;

/**
 * Writes the operators of a content stream, such as an annotation appearance.
 */
public class ContentStream extends ContentWriter {

	/** One piece of text: font resource name and size, encoded bytes, text matrix. */
	public class TextRun {
		public String fontName;
		public float fontSize;
		public byte[] text;
		public AffineTransform transform;
	}

	public byte[] getBytes() {
		return toBytes();
	}

	public void append(String s) {
		writeString(s);
	}

	/** Writes raw PDF bytes, for example an encoded string object. */
	public void writeObject(byte[] data) {
		write(data);
	}

	public void writeOperator(String op) {
		writeString(op);
		writeByte('\n');
	}

	/** Writes the operands, then the operator. */
	public void writeOperator(String op, float[] operands) {
		for (int i = 0; i < operands.length; i++) {
			RealNumber.writeFloat(this, operands[i]);
			writeByte(' ');
		}
		writeOperator(op);
	}

	public void writeOperator(String op, double[] operands) {
		for (int i = 0; i < operands.length; i++) {
			RealNumber.writeDouble(this, operands[i]);
			writeByte(' ');
		}
		writeOperator(op);
	}

	public void saveState() {
		writeOperator("q");
	}

	public void restoreState() {
		writeOperator("Q");
	}

	public void beginText() {
		writeOperator("BT");
	}

	public void endText() {
		writeOperator("ET");
	}

	public void concatenate(AffineTransform t) {
		// The operands are PDF's a b c d e f, which are AffineTransform's scaleX, shearY, shearX,
		// scaleY, translateX and translateY; a pure translation by (10, 20) gives operands 1 0 0 1
		// 10 20.
		writeOperator("cm", new double[] { t.getScaleX(), t.getShearY(), t.getShearX(), t.getScaleY(), t.getTranslateX(), t.getTranslateY() });
	}

	public void moveText(double x, double y) {
		writeOperator("Td", new double[] { x, y });
	}

	/** Selects the font at its own size. */
	public void setFont(PDFFont font, String resourceName) {
		// The size comes from the font object itself, so the font must already carry the wanted
		// size.
		writeString("/" + resourceName + " ");
		writeOperator("Tf", new float[] { font.getSize() });
	}

	public void writeString(PdfByteString s) {
		write(PdfByteString.encode(s.getBytes(), true, false));
	}

	/** Writes each run with its font (Tf), position (Tm) and text (Tj). */
	public void writeTextRuns(List<TextRun> runs) {
		for (TextRun run : runs) {
			writeString("/" + run.fontName + " ");
			writeOperator("Tf", new float[] { run.fontSize });
			// A run without a transform gets the identity matrix and is placed at the text-space
			// origin.
			AffineTransform t = run.transform != null ? run.transform : new AffineTransform();
			writeOperator("Tm", new double[] { t.getScaleX(), t.getShearY(), t.getShearX(), t.getScaleY(), t.getTranslateX(), t.getTranslateY() });
			write(PdfByteString.encode(run.text, true, false));
			// The leading space separates the encoded string from the Tj operator.
			writeOperator(" Tj");
		}
	}

	/** Writes the construction operators of the shape's path (m, l, c, h). */
	public void appendPath(Shape shape) {
		double[] c = new double[6];
		// The current point is tracked because a quadratic segment gives only its control and end
		// points, and the cubic conversion also needs its start.
		double lastX = 0, lastY = 0;
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				writeOperator("m", new double[] { c[0], c[1] });
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_LINETO:
				writeOperator("l", new double[] { c[0], c[1] });
				lastX = c[0];
				lastY = c[1];
				break;
			// Each cubic control lies two thirds of the way from an end point to the quadratic
			// control: start (0,0), control (3,3) and end (6,0) give (2,2) and (4,2).
			case PathIterator.SEG_QUADTO:
				// A quadratic segment as the cubic with the same curve.
				writeOperator("c", new double[] { lastX + 2 * (c[0] - lastX) / 3, lastY + 2 * (c[1] - lastY) / 3, c[2] + 2 * (c[0] - c[2]) / 3, c[3] + 2 * (c[1] - c[3]) / 3, c[2], c[3] });
				lastX = c[2];
				lastY = c[3];
				break;
			case PathIterator.SEG_CUBICTO:
				writeOperator("c", c);
				lastX = c[4];
				lastY = c[5];
				break;
			// Only SEG_CLOSE remains, which closes the subpath with h.
			default:
				writeOperator("h");
			}
		}
	}

	/** Fills the outline of a shape, such as text drawn as vectors. */
	public void appendOutline(Shape shape) {
		appendPath(shape);
		// f fills the path with the nonzero winding rule.
		writeOperator("f");
	}
}
