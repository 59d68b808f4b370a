/*
 * Lays out cross-reference entries numbered from firstObjNum. The first object sits at
 * firstOffset, the free-section objects run from startOffset, the primary and secondary objects
 * run from baseOffset, and a closing entry sits at lastOffset. Offsets arrive through setters
 * after construction. The length is measured at construction, write pads with spaces up to it, and
 * refresh re-measures without letting it shrink. In xref-stream mode the table also carries page
 * stream index entries and entries for the encrypt and hint object numbers, and it is written as a
 * stream with the source trailer.
 */
package com.solvalio.d.d.writer;

import com.solvalio.core.xref.XrefEntry;
import com.solvalio.writer.ObjectLayout;
import com.solvalio.writer.parts.groups.SectionPair;
import com.solvalio.writer.parts.groups.DocumentParts;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XrefTable extends XrefPart {

	private int firstObjNum;
	private int size;
	/**
	 * Measured byte count; zero until measureLength runs.
	 */
	long length = 0;
	private long firstOffset;
	private long baseOffset;
	private long startOffset;
	private long lastOffset;
	private long entryOffset;

	private java.util.List<Long> primaryDeltas;
	private java.util.List<Long> secondaryDeltas;
	private java.util.List<Long> freeDeltas;

	private ObjectLayout settings;
	/**
	 * Passed to the stream writer in xref-stream mode only; set through setObjectBase.
	 */
	private long objectBase = 0L;

	/**
	 * The length is measured while every offset is still zero.
	 */
	public XrefTable(DocumentParts source, ObjectLayout options) throws IOException, PDFException {
		settings = options;

		firstObjNum = source.getFirstSection().getFirstObjNum();
		SectionPair deltas = source.getSectionPair();
		primaryDeltas = deltas.getPrimary().getLengths();
		secondaryDeltas = deltas.getSecondary().getLengths();
		freeDeltas = source.getFreeSection().getLengths();
		size = source.getFirstSectionCount();

		measureLength();
	}

	public void setBaseOffset(long valueToSet) {
		baseOffset = valueToSet;
	}

	public void setStartOffset(long offset) {
		startOffset = offset;
	}

	public void setFirstOffset(long offset) {
		firstOffset = offset;
	}

	public void setLastOffset(long offset) {
		lastOffset = offset;
	}

	public void setEntryOffset(long offset) {
		entryOffset = offset;
	}

	private void measureLength() throws IOException, PDFException {
		PdfOutputStream dummy = new PdfOutputStream(new ByteArrayOutputStream());
		write(dummy);
		length = dummy.getPosition();
	}

	@Override
	public void write(PdfOutputStream outputStream) throws IOException, PDFException {
		long startAt = outputStream.getPosition();

		// Xref-stream mode writes buildXrefTable as a stream with the encrypt object number, the
		// overall size and objectBase; otherwise buildXrefStream is written as a plain table.
		if (settings.isXrefStream()) buildXrefTable().writeXrefStream(settings.getSourceTable().getTrailer(), outputStream,
				settings.getEncryptObjNum(),
				settings.getSize(),
				objectBase);
		else buildXrefStream().write(outputStream, 0, false);

		// The post-increment pads exactly the difference: with a measured 60 and 57 written, three
		// spaces are added; output at or past the length gets none.
		long bytesWritten = outputStream.getPosition() - startAt;

		// pad with spaces so the section keeps its measured length
		while (bytesWritten++ < length) {
			outputStream.write(' ');
		}
	}

	private com.solvalio.writer.XrefTable buildXrefTable() {
		com.solvalio.writer.XrefTable table = new com.solvalio.writer.XrefTable(true);

		// Page stream index entries go in first; a null list adds none.
		List affected = settings.getPageStreamIndex();
		if (affected != null) for (Iterator<?> i = affected.iterator() ; i.hasNext() ; ) {
			XrefEntry entry = (XrefEntry) i.next();
			table.addExisting(entry);
		}

		// The encrypt object number is mapped to entryOffset, ahead of the numbered run.
		table.addRange(settings.getEncryptObjNum(), 0, entryOffset);

		// With firstObjNum 5, firstOffset 900, startOffset 200 and free lengths [10], then
		// baseOffset 1000, primary [50] and secondary [30], objects 5 to 8 get 900, 200, 1000 and
		// 1050. The running offset restarts at baseOffset after the free objects.
		int base = firstObjNum;
		long start = startOffset;

		table.addRange(base++, 0, firstOffset);

		for (Iterator<?> i = freeDeltas.iterator() ; i.hasNext() ;) {
			table.addRange(base, 0, start);
			start += (Long) i.next();
			base++;
		}

		long offset = baseOffset;

		for (Iterator<?> i = primaryDeltas.iterator() ; i.hasNext() ;) {
			table.addRange(base, 0, offset);
			offset += (Long) i.next();
			base++;
		}

		for (Iterator<?> i = secondaryDeltas.iterator() ; i.hasNext() ;) {
			table.addRange(base, 0, offset);
			offset += (Long) i.next();
			base++;
		}

		// In this form lastOffset goes to the hint object number rather than to the next number in
		// sequence.
		table.addRange(settings.getHintObjNum(), 0, lastOffset);

		return table;
	}

	private com.solvalio.writer.XrefTable buildXrefStream() {
		com.solvalio.writer.XrefTable table = new com.solvalio.writer.XrefTable(true);

		int base = firstObjNum;
		long start = startOffset;

		table.addRange(base++, 0, firstOffset);

		for (Iterator<?> i = freeDeltas.iterator() ; i.hasNext() ;) {
			table.addRange(base, 0, start);
			start += (Long) i.next();
			base++;
		}

		long offset = baseOffset;

		for (Iterator<?> i = primaryDeltas.iterator() ; i.hasNext() ;) {
			table.addRange(base, 0, offset);
			offset += (Long) i.next();
			base++;
		}

		for (Iterator<?> i = secondaryDeltas.iterator() ; i.hasNext() ;) {
			table.addRange(base, 0, offset);
			offset += (Long) i.next();
			base++;
		}

		// Here lastOffset goes to the number right after the last secondary object, 9 in the
		// example above.
		table.addRange(base, 0, lastOffset);

		return table;
	}

	/**
	 * Mirrors buildXrefStream's numbering, including the final number at lastOffset. It has no
	 * encrypt, hint or page-stream entries.
	 */
	private Map<Integer, Long> buildOffsetMap() {
		Map<Integer, Long> map = new HashMap<Integer, Long>();

		int base = firstObjNum;
		long start = startOffset;

		map.put(base++, firstOffset);

		for (Iterator<?> i = freeDeltas.iterator() ; i.hasNext() ;) {
			map.put(base, start);
			start += (Long)i.next();
			base++;
		}

		long offset = baseOffset;

		for (Iterator<?> i = primaryDeltas.iterator() ; i.hasNext() ;) {
			map.put(base, offset);
			offset += (Long) i.next();
			base++;
		}

		for (Iterator<?> i = secondaryDeltas.iterator() ; i.hasNext() ;) {
			map.put(base, offset);
			offset += (Long) i.next();
			base++;
		}

		map.put(base, lastOffset);

		return map;
	}

	/**
	 * Derived only from the first-section count; for example, firstObjNum 5 and size 4 give 8.
	 */
	public int lastObjectNumber() {
		return firstObjNum + size - 1;
	}

	@Override
	public long length() {
		return length;
	}

	/**
	 * Rebuilds the map on each call; unmapped numbers give -1.
	 */
	public long offsetOf(int number) {
		Map<Integer, Long> map = buildOffsetMap();
		Long offset = map.get(number);
		return (offset != null ? offset : -1);
	}

	public long refresh() throws IOException, PDFException {
		long originalSize = length;
		measureLength();
		// never shrink, offsets computed from the earlier length must stay valid
		if (length < originalSize) length = originalSize;
		return length;
	}

	public void setObjectBase(long base) {
		objectBase = base;
	}

}
