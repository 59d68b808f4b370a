/*
 * Holds a PDF name as plain text. Output adds the leading '/' and replaces delimiters, whitespace,
 * '%' and '#' with `#xx` escapes. The escaping exists in two matching forms, one for
 * `PdfOutputStream` and one for `PdfWriter`. `equals`, `hashCode` and `equalsValue` compare the
 * text exactly, while `isName` ignores case.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.xml.RenderState;

import java.io.IOException;

public class PdfName extends PdfObject {
	private String value;
	
	public PdfName(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object obj) {  
		// `equals` and `hashCode` both depend only on `value`, so equal names hash alike and a
		// `PdfName` can serve as a hash key. The comparison is case-sensitive.
		if (obj == null || !(obj instanceof PdfName))
			return false;

		return value.equals(((PdfName) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public String asString() {
		return value;
	}

	@Override
	public void writeTo(PdfOutputStream stream, CryptContext cryptContext, final int level, int bound) throws IOException, PDFException {
		writeEscaped(stream, value);
	}

	/**
	 * '#' must be escaped because it introduces the escapes itself. For example, "A B#" is written
	 * as "/A#20B#23". Any character not listed is written as is.
	 */
	public static void writeEscaped(PdfOutputStream stream, String txt) throws IOException {
		stream.write('/');
		int len = txt.length();
		for (int i = 0; i < len; i++) {
			char ch = txt.charAt(i);
			
			switch (ch) {
			case ' ':
				stream.writeString("#20");
				break;
			case '#':
				stream.writeString("#23");
				break;
			case '/':
				stream.writeString("#2F");
				break;
			case '(':
				stream.writeString("#28");
				break;
			case ')':
				stream.writeString("#29");
				break;
			case '[':
				stream.writeString("#5B");
				break;
			case ']':
				stream.writeString("#5D");
				break;
			case '<':
				stream.writeString("#3C");
				break;
			case '>':
				stream.writeString("#3E");
				break;
			case '{':
				stream.writeString("#7B");
				break;
			case '}':
				stream.writeString("#7D");
				break;
			case '%':
				stream.writeString("#25");
				break;
			case '\n':
				stream.writeString("#0A");
				break;
			case '\r':
				stream.writeString("#0D");
				break;
			case '\t':
				stream.writeString("#09");
				break;
			default:
				stream.write(ch);
				break;
			}
		}
	}

	@Override
	public void write(PdfWriter writer) {
		writeEscaped(writer, getValue());
	}

	/**
	 * Uses the same escape table as the stream version, so the two must be changed together or the
	 * two output paths will disagree.
	 */
	public static void writeEscaped(PdfWriter writer, String txt) {
		writer.writeByte('/');
		int len = txt.length();
		for (int i = 0; i < len; i++) {
			char ch = txt.charAt(i);
			
			switch (ch) {
			case ' ':
				writer.writeString("#20");
				break;
			case '#':
				writer.writeString("#23");
				break;
			case '/':
				writer.writeString("#2F");
				break;
			case '(':
				writer.writeString("#28");
				break;
			case ')':
				writer.writeString("#29");
				break;
			case '[':
				writer.writeString("#5B");
				break;
			case ']':
				writer.writeString("#5D");
				break;
			case '<':
				writer.writeString("#3C");
				break;
			case '>':
				writer.writeString("#3E");
				break;
			case '{':
				writer.writeString("#7B");
				break;
			case '}':
				writer.writeString("#7D");
				break;
			case '%':
				writer.writeString("#25");
				break;
			case '\n':
				writer.writeString("#0A");
				break;
			case '\r':
				writer.writeString("#0D");
				break;
			case '\t':
				writer.writeString("#09");
				break;
			default:
				writer.writeByte(ch);
				break;
			}
		}
	}

	@Override
	public boolean equalsString(String name) {
		// Exact and null-safe. By contrast, `isName` below matches regardless of case, so "type"
		// matches a name whose value is "Type".
		return CharUtils.equalsNullSafe(value, name);
	}
	
	@Override
	public boolean isName(String name) {
		return value.equalsIgnoreCase(name);
	}

	@Override
	public boolean equalsValue(PdfObject obj) {
		if (obj instanceof PdfName) 
			return value.equals(((PdfName) obj).value);
		
		return false;
	}

	@Override
	public RenderState describe(String key) throws PDFException {
		// Produces a leaf node carrying both the entry's key and the name's text.
		RenderState node = new RenderState("NAME");
		node.set("KEY", key);
		node.set("VAL", value);
		
		return node;
	}

}
