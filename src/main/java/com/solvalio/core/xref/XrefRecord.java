/*
 * Holds one object's number, generation and offset, formats them as a fixed-width table line, and
 * orders entries by object number alone.
 */
package com.solvalio.core.xref;

/**
 * One entry of a cross reference section: an object in use at a byte offset.
 */
public class XrefRecord implements Comparable<XrefRecord> {
	private int objectNumber;
	private int generation;
	private long offset;

	public XrefRecord(int objectNumber, int generation, long offset) {
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.offset = offset;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * The 20-byte line of a cross reference table; base is added to the offset.
	 */
	public String toXrefLine(long base) {
		return line(offset + base, generation, 'n');
	}

	protected static String line(long first, int second, char type) {
		// Pads by prepending zeros and keeping the last digits. first 1234 and second 0 give
		// "0000001234 00000 n\r\n": 20 characters with the two-byte line end.
		String f = "0000000000" + first;
		String g = "00000" + second;
		return f.substring(f.length() - 10) + " " + g.substring(g.length() - 5) + " " + type + "\r\n";
	}

	public int compareTo(XrefRecord other) {
		// Compares without subtracting, so it cannot overflow. Generation is ignored, so two
		// records with the same number compare equal.
		return objectNumber < other.objectNumber ? -1 : (objectNumber == other.objectNumber ? 0 : 1);
	}
}
