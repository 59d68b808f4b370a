/*
 * A free cross reference entry whose offset is always 0. Its table line carries the next free
 * object number in place of an offset.
 */
package com.solvalio.core.xref;

/**
 * A free entry: it links to the next free object number.
 */
public class FreeXrefRecord extends XrefRecord {
	private int nextFree;

	public FreeXrefRecord(int objectNumber, int generation) {
		super(objectNumber, generation, 0);
	}

	public int getNextFree() {
		return nextFree;
	}

	public void setNextFree(int nextFree) {
		this.nextFree = nextFree;
	}

	/**
	 * base is ignored. With nextFree 0 and generation 65535, the line is "0000000000 65535 f\r\n".
	 */
	@Override
	public String toXrefLine(long base) {
		return line(nextFree, getGeneration(), 'f');
	}
}
