/*
 * Carries a token's text unchanged: it is written back exactly, without escaping or encryption,
 * and isKeyword and isEqualTo compare the text exactly, case included.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.IOException;

/**
 * A bare word read by the parser: a delimiter such as "[" or "&lt;&lt;", a keyword such as "obj"
 * or "R", or a content stream operator.
 */
public class PdfKeyword extends PdfObject {
	private String value;

	public PdfKeyword(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean isKeyword(String keyword) {
		// The match is case-sensitive: "obj" does not match "OBJ".
		return value.equals(keyword);
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public void writeTo(PdfOutputStream os, CryptContext cryptContext, int objectNumber, int generation) throws IOException {
		// Keywords carry no encrypted data, so the context and numbers are ignored.
		os.writeString(value);
	}

	@Override
	public void write(PdfWriter writer) {
		writer.writeString(value);
	}

	@Override
	public boolean isEqualTo(PdfObject obj) {
		return obj instanceof PdfKeyword && ((PdfKeyword) obj).value.equals(value);
	}

	@Override
	public RenderState toTreeNode(String key) {
		// Returning null gives keywords no element in a tree description.
		return null;
	}
}
