/*
 * Pairs a cross-reference table with the document trailer as one file part. The length is the
 * table's length, plus the trailer's for classic tables only; in xref-stream mode the trailer is
 * neither counted nor written. The setters forward offsets to the table, and refresh re-measures
 * after they change.
 */
package com.solvalio.d.d.writer;

import com.solvalio.writer.ObjectLayout;
import com.solvalio.writer.parts.groups.DocumentParts;
import com.solvalio.writer.parts.FilePart;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.IOException;

public class XrefSection implements FilePart {
	private XrefTable xrefTable;
	private DocumentTrailer trailer;
	private long length;
	private ObjectLayout options;

	public XrefSection(DocumentParts source, ObjectLayout options) throws IOException, PDFException {
		this.options = options;
		xrefTable = new XrefTable(source, options);
		trailer = new DocumentTrailer(source, options);
		length = xrefTable.length();
		// an xref stream carries its own trailer entries
		if (!options.isXrefStream()) length += trailer.length();
	}

	@Override
	public void write(PdfOutputStream object) throws IOException, PDFException {
		xrefTable.write(object);
		if (!options.isXrefStream()) trailer.write(object);
	}

	/**
	 * One value serves as both the table's object base and the trailer's Prev entry. The trailer
	 * length was measured with the Long.MAX_VALUE placeholder, so a real, shorter number is padded
	 * with spaces.
	 */
	public void setOffsetBase(long base) {
		xrefTable.setObjectBase(base);
		trailer.setPrev(base);
	}

	public void setStartOffset(long offset) {
		xrefTable.setStartOffset(offset);
	}

	public void setBaseOffset(long offset) {
		xrefTable.setBaseOffset(offset);
	}

	@Override
	public long length() {
		return length;
	}

	public void setFirstOffset(long offset) {
		xrefTable.setFirstOffset(offset);
	}

	public void setLastOffset(long offset) {
		xrefTable.setLastOffset(offset);
	}

	/**
	 * Returns -1 for object numbers the table does not map.
	 */
	public long offsetOf(int objnum) {
		return xrefTable.offsetOf(objnum);
	}

	/**
	 * Combines the table's re-measured length, which does not shrink, with the trailer's fixed
	 * length.
	 */
	public long refresh() throws IOException, PDFException {
		length = xrefTable.refresh();
		if (!options.isXrefStream()) length += trailer.length();
		return length;
	}

	public void setEntryOffset(long offset) {
		xrefTable.setEntryOffset(offset);
	}
}
