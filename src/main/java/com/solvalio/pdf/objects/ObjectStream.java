/*
 * Builds an object stream step by step. add records each object's number and its offset in the
 * body, then writes the object. finish joins header and body, sets N and First and stores the
 * data, rebuilding from everything added so far.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;

import java.io.ByteArrayOutputStream;

/**
 * An object stream: objects written one after the other after a header of object numbers and
 * offsets, compressed with Flate.
 */
public class ObjectStream extends PdfStream {
	private StringBuilder header = new StringBuilder();
	private PdfWriter body = new PdfWriter();
	private int count;

	public ObjectStream() {
		put("Type", new PdfName("ObjStm"));
	}

	/**
	 * Adds an object under its reference.
	 */
	public void add(PdfRef ref, PdfObject obj) throws PDFException {
		// The offset is the body length before this object. Adding object 5, written as 10 bytes,
		// and then object 6 gives the header 5 0 6 11, since each object is followed by a newline.
		header.append(ref.getObjectNumber()).append(' ').append(body.toBytes().length).append(' ');
		obj.write(body);
		body.writeByte('\n');
		count++;
	}

	public int getObjectCount() {
		return count;
	}

	/**
	 * Sets the stream data from the objects added.
	 */
	public void finish() throws PDFException {
		byte[] head = header.toString().getBytes();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(head, 0, head.length);
		byte[] objects = body.toBytes();
		data.write(objects, 0, objects.length);
		put("N", new PdfInteger(count));
		// Offsets count from the first object, which begins right after the header; the 9-byte
		// header "5 0 6 11 " gives First 9.
		put("First", new PdfInteger(head.length));
		setFlateData(data.toByteArray());
	}
}
