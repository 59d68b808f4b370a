/*
 * Builds the closing part of a linearized file: the main cross reference from the layout, a
 * trailer only when the layout writes a table rather than a stream, and a startxref. Callers set
 * the body and first cross reference offsets, call prepare so the cross reference is measured for
 * them, then read getLength and write.
 */
package com.solvalio.writer.linear;

import com.solvalio.d.d.writer.StartXref;
import com.solvalio.d.d.writer.TrailerBase;
import com.solvalio.d.d.writer.XrefStream;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.writer.ObjectLayout;
import com.solvalio.writer.linear.sections.SectionContext;

import java.io.IOException;

/**
 * The end of a linearized file: the main cross reference (a table with its trailer, or a stream)
 * and the startxref that points back at the first page cross reference.
 */
public class MainXrefSection {
	private XrefStream xref;
	private TrailerBase trailer;
	private StartXref startXref = new StartXref();

	public MainXrefSection(SectionContext context, ObjectLayout layout) throws IOException, PDFException {
		xref = new XrefStream(context, layout);
		// A cross reference stream carries the trailer keys itself, so the separate trailer exists
		// only for a table.
		if (!layout.isXrefStream())
			trailer = new TrailerBase(context.getXrefSize()) {
				{
					// The instance initializer finishes the trailer right after the TrailerBase
					// constructor, which is given the cross reference size.
					finishTrailer();
				}
			};
	}

	/**
	 * The position of the pages after the first, where the objects of this cross reference
	 * begin.
	 */
	public void setBodyOffset(long offset) {
		xref.setBaseOffset(offset);
	}

	public void setFirstXrefOffset(long offset) {
		startXref.setXrefOffset(offset);
	}

	/**
	 * Measures the cross reference for the offsets set.
	 */
	public void prepare() throws IOException, PDFException {
		xref.refresh();
	}

	public long getLength() {
		// Call after prepare so the cross reference length reflects the offsets set; the trailer
		// counts only when present.
		return xref.length() + (trailer != null ? trailer.length() : 0) + startXref.length();
	}

	/**
	 * One less than the position in this section of the line end before the first table entry;
	 * for a stream, one less than the position of the stream object.
	 */
	public long getXrefOffset() {
		// With a stream there is no table header, so the result is -1.
		return trailer != null ? xref.headerLength() - 1 : -1;
	}

	public long offsetOf(int objNum) {
		return xref.offsetOf(objNum);
	}

	public void write(PdfOutputStream os) throws IOException, PDFException {
		xref.write(os);
		if (trailer != null)
			trailer.write(os);
		// startxref comes last and names the first page cross reference, not this one.
		startXref.write(os);
	}
}
