/*
 * Wraps a Java int as a PDF integer, writes it as decimal text and treats it as equal only to
 * another PdfInteger with the same value.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.xml.RenderState;

import java.io.IOException;

/**
 * Represents an integer number in a PDF document.
 */
public class PdfInteger extends PdfObject implements Comparable<PdfInteger> {

	/**
	 * Value of the integer
	 */
	private int value;

	/**
	 * Constructor method
	 * 
	 * @param val
	 *            - integer value
	 */
	public PdfInteger(int val) {
		value = val;
	}

	/**
	 * 
	 * @return Value as integer
	 */
	public int getValue() {
		return value;
	}

	/**
	 * 
	 * @return - Internal value as integer
	 */
	@Override
	public int intValue() {
		return value;
	}

	/**
	 * 
	 * @return - Internal value as double
	 */
	@Override
	public double doubleValue() {
		// Widening an int to a double is exact for every int value.
		return (double) value;
	}

	/**
	 * Writes the decimal form, so -42 is written as -42. The crypt context, object number and
	 * generation are not used.
	 */
	@Override
	public void writeTo(PdfOutputStream os, CryptContext cryptContext, int objectNumber, int generation) throws IOException, PDFException {
		os.writeString(Integer.toString(value));
	}

	@Override
	public void write(PdfWriter pw) throws PDFException {
		pw.writeString(Integer.toString(value));
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return Integer.toString(value);
	}

	@Override
	public boolean isEqualTo(PdfObject obj) {
		// Any object that is not a PdfInteger is unequal, including a PdfRef whose target holds
		// the same value, because nothing is resolved here.
		if (obj instanceof PdfInteger) {
			if (value == ((PdfInteger) obj).value)
				return true;
			return false;
		} else
			return false;
	}

	@Override
	public RenderState toTreeNode(String key) {
		RenderState rs = new RenderState("INT");
		// KEY is omitted whenever CharUtils.isNullOrEmpty returns true for the key.
		if (!CharUtils.isNullOrEmpty((Object) key))
			rs.put("KEY", key);
		rs.put("VAL", new Integer(value));
		return rs;
	}

	@Override
	public int compareTo(PdfInteger other) {
		// Compares directly instead of subtracting, because value - other.value overflows, for
		// example Integer.MIN_VALUE against 1.
		return (value < other.value) ? -1 : ((value == other.value) ? 0 : 1);
	}
}
