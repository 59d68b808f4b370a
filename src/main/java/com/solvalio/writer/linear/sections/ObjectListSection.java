/*
 * Treats the later pages as one section: its length is the sum of each page's object section, and
 * write emits them in the order they were added.
 */
package com.solvalio.writer.linear.sections;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.writer.parts.groups.Section;
import com.solvalio.writer.parts.groups.SectionList;

import java.io.IOException;

/**
 * The pages after the first, each with its own objects.
 */
public class ObjectListSection extends SectionList {

	public long getLength() {
		long length = 0;
		for (Section s : sections)
			length += s.getObjects().getLength();
		return length;
	}

	public void write(PdfOutputStream os) throws IOException, PDFException {
		for (Section s : sections)
			s.getObjects().write(os);
	}
}
