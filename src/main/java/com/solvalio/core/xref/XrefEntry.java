/*
 * An entry for an object kept inside an object stream. Generation and offset are fixed at 0,
 * because the stream's object number and the index locate the object.
 */
package com.solvalio.core.xref;

/**
 * An entry for an object stored in an object stream, at an index inside it.
 */
public class XrefEntry extends XrefRecord {
	private int streamNumber;
	private int indexInStream;

	public XrefEntry(int objectNumber, int streamNumber, int indexInStream) {
		super(objectNumber, 0, 0);
		this.streamNumber = streamNumber;
		this.indexInStream = indexInStream;
	}

	public int getStreamNumber() {
		return streamNumber;
	}

	public int getIndexInStream() {
		return indexInStream;
	}
}
