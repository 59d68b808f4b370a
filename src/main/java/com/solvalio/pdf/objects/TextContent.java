/*
 * Turns text runs into content stream operators appended to one writer. It acts as the source of
 * its own data, so every read returns the bytes appended up to that moment. setFlags affects only
 * runs added after it.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.security.EncryptionAlgorithm;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * A content stream being written. Its data is what has been written so far, read straight from
 * the writer, so the stream can be parsed or saved at any time. Text goes in as runs, each in its
 * own BT/ET block, with the current text render mode.
 */
public class TextContent extends PdfStream implements StreamSource {
	/**
	 * Everything written so far.
	 */
	protected final ContentWriter writer = new ContentWriter();
	/**
	 * The text render mode (Tr) of the runs added next; 0 fills the glyphs.
	 */
	protected int flags;

	/**
	 * One piece of text: font resource name and size, encoded glyphs, text matrix.
	 */
	public class TextRun {
		public AffineTransform transform;
		public String fontName;
		public float fontSize;
		public byte[] glyphs;
	}

	public TextContent() {
		// Sets the inherited source to this object, so the data of the stream comes from readBytes
		// and openStream below.
		source = this;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Writes each run: BT /font size Tf [mode Tr] a b c d e f Tm (glyphs) Tj ET.
	 */
	public void addRuns(List<TextRun> runs) {
		for (TextRun run : runs) {
			writer.writeString("BT\n/" + run.fontName + " ");
			RealNumber.writeFloat(writer, run.fontSize);
			writer.writeString(" Tf\n");
			if (flags != 0) {
				writer.writeString(flags + " Tr\n");
			}
			// A run without a transform gets the identity matrix.
			writeMatrix(run.transform != null ? run.transform : new AffineTransform(), "Tm");
			writer.write(PdfByteString.encode(run.glyphs, true, false));
			writer.writeString(" Tj\nET\n");
		}
	}

	/**
	 * Writes the six matrix numbers followed by the operator and a newline.
	 */
	protected void writeMatrix(AffineTransform t, String op) {
		double[] m = new double[6];
		// getMatrix fills m00 m10 m01 m11 m02 m12, which is the a b c d e f operand order of Tm; a
		// pure translation to (72, 700) therefore ends in 72 700 Tm.
		t.getMatrix(m);
		for (int i = 0; i < 6; i++) {
			RealNumber.writeDouble(writer, m[i]);
			writer.writeByte(' ');
		}
		writer.writeString(op + "\n");
	}

	/**
	 * The data of the stream.
	 */
	public byte[] getBytes() {
		return writer.toBytes();
	}

	/**
	 * The length is ignored; the data is everything written up to this call.
	 */
	public byte[] readBytes(int length) {
		return getBytes();
	}

	public InputStream openStream(int length) {
		return new ByteArrayInputStream(getBytes());
	}

	/**
	 * Written data is never encrypted in memory, so there is nothing to decrypt.
	 */
	public void setDecryptor(EncryptionAlgorithm decryptor, int objectNum, int gen) {
	}
}
