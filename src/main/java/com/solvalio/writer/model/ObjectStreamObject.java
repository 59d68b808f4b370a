/*
 * Wraps an object stream built for the output. It starts with number 0 because it has no source
 * object, and gets its real number from setNumber.
 */
package com.solvalio.writer.model;

import com.solvalio.pdf.objects.ObjectStream;

/**
 * An object stream made for the output; the objects put into it get compressed xref entries.
 */
public class ObjectStreamObject extends LayoutObject {

	public ObjectStreamObject(ObjectStream stream, ObjectFactory factory) {
		super(0, new ObjectContent(stream), factory);
	}

	public ObjectStream getStream() {
		return (ObjectStream) getContent().getObject();
	}
}
