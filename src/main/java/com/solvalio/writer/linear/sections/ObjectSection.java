/*
 * Fixes a list of objects and their lengths at construction; the total is summed once, so
 * getLength and getLengths report the lengths measured then, and write emits the objects in the
 * same order.
 */
package com.solvalio.writer.linear.sections;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.writer.model.LayoutObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Objects written one after another, in the order they were numbered.
 */
public class ObjectSection {
	private List<LayoutObject> objects;
	private List<Long> lengths = new ArrayList<Long>();
	private long length;

	public ObjectSection(Collection<LayoutObject> objects) throws IOException, PDFException {
		// Copies the collection, so the order stays fixed even if the caller's collection changes.
		this.objects = new ArrayList<LayoutObject>(objects);
		for (LayoutObject o : this.objects) {
			long n = o.getLength();
			lengths.add(n);
			length += n;
		}
	}

	/**
	 * The length of each object, in order.
	 */
	public List<Long> getLengths() {
		return lengths;
	}

	public long getLength() {
		return length;
	}

	public void write(PdfOutputStream os) throws IOException, PDFException {
		for (LayoutObject o : objects)
			o.write(os);
	}
}
