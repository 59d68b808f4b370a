/*
 * Holds a Java boolean and renders it as true or false in every output: the raw writer, the output
 * stream, toString and a BOOL tree element.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.IOException;

/**
 * A PDF boolean value, written as true or false.
 */
public class PdfBoolean extends PdfObject {
	private boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public String toString() {
		return value ? "true" : "false";
	}

	@Override
	public void writeTo(PdfOutputStream os, CryptContext cryptContext, int objectNumber, int generation) throws IOException {
		// Booleans carry no encrypted data, so the crypt context and object numbers are ignored.
		os.writeString(toString());
	}

	@Override
	public void write(PdfWriter writer) {
		writer.writeString(toString());
	}

	@Override
	public boolean isEqualTo(PdfObject obj) {
		// Matches only another PdfBoolean with the same value; any other type, a reference
		// included, gives false.
		return obj instanceof PdfBoolean && ((PdfBoolean) obj).value == value;
	}

	@Override
	public RenderState toTreeNode(String key) {
		RenderState rs = new RenderState("BOOL");
		// KEY is set only for a non-empty key.
		if (key != null && key.length() > 0)
			rs.setAttribute("KEY", key);
		rs.setAttribute("VAL", toString());
		return rs;
	}
}
