/*
 * Reads a PostScript calculator program one token at a time from a PostScriptStreamReader. White
 * space and %-comments are skipped, and braces come back alone. Any other run up to the next
 * delimiter is typed as a boolean, a number or an operator name. The byte that ends a run is
 * pushed back, so the next call starts with it.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;

/**
 * Splits a PostScript calculator program into tokens: "{" and "}" and operator names as Strings,
 * numbers as Integer or Double, true/false as Boolean, and an EndMarker at the end of input.
 */
public class PostScriptTokenizer {

	/**
	 * The token returned once the input is used up.
	 */
	public static class EndMarker {
	}

	/**
	 * A single shared instance, so the end can be recognized by identity as well as by type.
	 */
	private static final EndMarker END = new EndMarker();

	public Object nextToken(PostScriptStreamReader reader) throws PDFException {
		int c = reader.read();
		while (true) {
			while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0) {
				c = reader.read();
			}
			if (c != '%') {
				break;
			}
			while (c != -1 && c != '\r' && c != '\n') {
				c = reader.read();
			}
		}
		if (c == -1) {
			return END;
		}
		if (c == '{' || c == '}') {
			return String.valueOf((char) c);
		}
		StringBuilder sb = new StringBuilder();
		// Reaching here, c is neither white space, '%' nor a brace, so tok always holds at least
		// one character and charAt(0) below cannot fail.
		while (c != -1 && " \t\r\n\f\0{}%".indexOf(c) < 0) {
			sb.append((char) c);
			c = reader.read();
		}
		reader.unread(c);
		String tok = sb.toString();
		if (tok.equals("true") || tok.equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
			return Boolean.valueOf(tok);
		}
		char first = tok.charAt(0);
		if (CharUtils.isDigit(first) || first == '-' || first == '+' || first == '.') {
			try {
				if (tok.indexOf('.') < 0 && tok.indexOf('e') < 0 && tok.indexOf('E') < 0) {
					// "-5" becomes Integer -5, while "2.5" or "1e3" become Double. A lone "-" or
					// "." fails to parse and surfaces as PDFException.
					return Integer.valueOf(tok.charAt(0) == '+' ? tok.substring(1) : tok);
				}
				return Double.valueOf(tok);
			} catch (NumberFormatException e) {
				throw new PDFException("Invalid number in PostScript function: " + tok); //$NON-NLS-1$
			}
		}
		return tok;
	}
}
