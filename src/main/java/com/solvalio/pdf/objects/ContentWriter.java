/*
 * Appends content stream syntax to the inherited buffer. Each operand method writes one token and
 * a space, and writeOperator ends the line, so all operands of an operator must be written before
 * the operator itself. writeMatrix and writePath are built from these calls.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Collects the operators and operands of a content stream.
 */
public class ContentWriter extends PdfWriter {

	/**
	 * Writes a number and a space.
	 */
	public void writeNumber(double value) {
		RealNumber.writeDouble(this, value);
		writeByte(' ');
	}

	/**
	 * Writes a name operand, e.g. "/F1 ".
	 */
	public void writeName(String name) {
		PdfName.writeEscaped(this, name);
		writeByte(' ');
	}

	/**
	 * Writes any object operand and a space.
	 */
	public void writeObject(PdfObject obj) throws PDFException {
		obj.write(this);
		writeByte(' ');
	}

	/**
	 * Writes an operator and ends the line.
	 */
	public void writeOperator(String op) {
		writeString(op);
		writeByte('\n');
	}

	/**
	 * Writes the six matrix numbers (without an operator).
	 */
	public void writeMatrix(AffineTransform m) {
		// The numbers go out in AffineTransform's a b c d e f order, which is the order cm
		// expects; a translation by (10, 20) gives 1 0 0 1 10 20.
		writeNumber(m.getScaleX());
		writeNumber(m.getShearY());
		writeNumber(m.getShearX());
		writeNumber(m.getScaleY());
		writeNumber(m.getTranslateX());
		writeNumber(m.getTranslateY());
	}

	/**
	 * Writes the path construction operators of a shape; a rectangle becomes "re".
	 */
	public void writePath(Shape shape) {
		if (shape instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) shape;
			writeNumber(r.getX());
			writeNumber(r.getY());
			writeNumber(r.getWidth());
			writeNumber(r.getHeight());
			writeOperator("re");
			return;
		}
		double[] c = new double[6];
		double x = 0, y = 0;
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_QUADTO) {
				// PDF has no quadratic segment: the same curve as a cubic
				c[4] = c[2];
				c[5] = c[3];
				c[2] = c[4] + 2 * (c[0] - c[4]) / 3;
				c[3] = c[5] + 2 * (c[1] - c[5]) / 3;
				c[0] = x + 2 * (c[0] - x) / 3;
				c[1] = y + 2 * (c[1] - y) / 3;
				type = PathIterator.SEG_CUBICTO;
			}
			int n = type == PathIterator.SEG_CUBICTO ? 6 : type == PathIterator.SEG_CLOSE ? 0 : 2;
			for (int i = 0; i < n; i++)
				writeNumber(c[i]);
			if (n > 0) {
				// x and y keep the last point written, which is the start of any following
				// quadratic; close writes no numbers and leaves them unchanged.
				x = c[n - 2];
				y = c[n - 1];
			}
			writeOperator(type == PathIterator.SEG_MOVETO ? "m" : type == PathIterator.SEG_LINETO ? "l" : n == 6 ? "c" : "h");
		}
	}
}
