/*
 * Pairs the first page's own objects with the objects it shares and treats them as one section:
 * its length is the sum of both, and write emits the primary before the secondary, so the page
 * objects come first in the file.
 */
package com.solvalio.writer.linear.sections;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.writer.parts.groups.SectionPair;

import java.io.IOException;

/**
 * The first page section: the page with its own objects, then the objects it shares with other
 * pages.
 */
public class ObjectGroupSection extends SectionPair {

	public ObjectGroupSection(ObjectSection primary, ObjectSection secondary) {
		super(primary, secondary);
	}

	public long getLength() {
		return getPrimary().getLength() + getSecondary().getLength();
	}

	public void write(PdfOutputStream os) throws IOException, PDFException {
		getPrimary().write(os);
		getSecondary().write(os);
	}
}
