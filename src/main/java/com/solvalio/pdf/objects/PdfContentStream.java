/*
 * Appends content stream operators to the writer inherited from TextContent, whose buffer is this
 * stream's data. State operators go out as literal text, and others go through ContentWriter. q
 * and Q must balance within the stream for the graphics state to be restored.
 */
package com.solvalio.pdf.objects;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A page content stream written from operators: graphics state saves and restores, transforms,
 * clips, or whole operators through getWriter().
 */
public class PdfContentStream extends TextContent {
	public void saveState() {
		writer.writeString("q\n");
	}

	/**
	 * A save without a line break, for a row of saves.
	 */
	public void saveStateInline() {
		writer.writeString("q ");
	}

	public void restoreState() {
		writer.writeString("Q\n");
	}

	public void concatenate(AffineTransform t) {
		writeMatrix(t, "cm");
	}

	/**
	 * Intersects the clip with the rectangle.
	 */
	public void clip(Rectangle2D r) {
		// Writes x y width height re, then W to make the path the clip under the nonzero rule, and
		// n to end the path without painting.
		double[] v = { r.getX(), r.getY(), r.getWidth(), r.getHeight() };
		for (int i = 0; i < 4; i++) {
			RealNumber.writeDouble(writer, v[i]);
			writer.writeByte(' ');
		}
		writer.writeString("re W n\n");
	}

	/**
	 * Replaces the data with the given bytes; later writes go after them.
	 */
	public void setData(byte[] data) {
		// The buffer is emptied first, so the data becomes exactly the given bytes plus whatever
		// is written later.
		writer.out.reset();
		writer.write(data);
	}

	/**
	 * The writer operators write their syntax to; it is the data of this stream.
	 */
	public ContentWriter getWriter() {
		return writer;
	}
}
