/*
 * Wraps a long for integers beyond the int range; it is written in decimal, reported as INT in
 * trees, and converted by the numeric accessors.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.IOException;

/**
 * An integer too large for an int, such as a file offset.
 */
public class PdfLong extends PdfObject {
	private long value;

	public PdfLong(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public int intValue() {
		// Narrowing keeps the low 32 bits: 4294967297 gives 1, and 2147483648 gives -2147483648.
		return (int) value;
	}

	@Override
	public double doubleValue() {
		// Exact up to 2 to the 53rd; larger values round to the nearest double.
		return value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

	@Override
	public void writeTo(PdfOutputStream os, CryptContext cryptContext, int objectNumber, int generation) throws IOException {
		os.writeString(toString());
	}

	@Override
	public void write(PdfWriter writer) {
		writer.writeString(toString());
	}

	@Override
	public boolean isEqualTo(PdfObject obj) {
		// Only another PdfLong with the same value matches.
		return obj instanceof PdfLong && ((PdfLong) obj).value == value;
	}

	@Override
	public RenderState toTreeNode(String key) {
		RenderState rs = new RenderState("INT");
		if (key != null && key.length() > 0)
			rs.setAttribute("KEY", key);
		rs.setAttribute("VAL", toString());
		return rs;
	}
}
