/*
 * Assigns object numbers from 1 upward to the objects of every section, then the main section,
 * then the trailing section. Each object's offset is baseOffset plus the lengths of all objects
 * before it. In xref-stream mode the entries are written as a stream, together with existing
 * entries and one extra entry. Otherwise they are written as a plain table. The length comes from
 * rendering into a discarded buffer at construction and again on refresh. offsetOf recomputes the
 * same numbering on demand.
 */
package com.solvalio.d.d.writer;

import com.solvalio.writer.ObjectLayout;
import com.solvalio.writer.parts.groups.DocumentParts;
import com.solvalio.writer.parts.groups.Section;
import com.solvalio.writer.parts.groups.SectionList;
import com.solvalio.core.xref.XrefEntry;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.PdfOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XrefStream extends XrefPart {
	private long length;
	private long baseOffset;

	/**
	 * One list of object lengths per section, in cursor order; these are numbered before
	 * primaryDeltas and trailingDeltas.
	 */
	private List<List<Long>> sections = new ArrayList<List<Long>>();
	private java.util.List<Long> primaryDeltas;
	private java.util.List<Long> trailingDeltas;
	private int size;
	private ObjectLayout settings;

	/**
	 * The length is measured while baseOffset is still zero; refresh re-measures once offsets are
	 * set.
	 */
	public XrefStream(DocumentParts source, ObjectLayout options) throws IOException, PDFException {
		settings = options;

		size = source.getXrefSize();

		SectionList.Cursor sectionIt = source.getSectionList().cursor();
		while (sectionIt.hasNext()) {
			Section section = sectionIt.next();
			sections.add(section.getObjects().getLengths());
		}

		primaryDeltas = source.getMainSection().getLengths();
		trailingDeltas = source.getTrailingSection().getLengths();

		measureLength();
	}

	/**
	 * Takes the position reached in an in-memory stream as the byte count, so the length matches
	 * what write produced for the state at that moment.
	 */
	private void measureLength() throws IOException, PDFException {
		PdfOutputStream dummy = new PdfOutputStream(new ByteArrayOutputStream());
		write(dummy);
		length = dummy.getPosition();
	}

	@Override
	public void write(PdfOutputStream outputStream) throws IOException, PDFException {
		if (settings.isXrefStream()) {
			writeStream(outputStream);
			return;
		}

		com.solvalio.writer.XrefTable table = new com.solvalio.writer.XrefTable(false);

		// With baseOffset 100, sections [[40, 25]] and primaryDeltas [30], objects 1, 2 and 3 get
		// offsets 100, 140 and 165. The last length only moves start past the final object.
		int base = 1;
		long start = baseOffset;

		for (java.util.List<Long> section : sections) {
			for (Iterator<?> i = section.iterator(); i.hasNext();) {
				// Each object gets an entry at the running offset before start advances by that
				// object's length.
				table.addRange(base, 0, start);
				start += (Long) i.next();
				base++;
			}
		}

		for (Iterator<?> i = primaryDeltas.iterator(); i.hasNext();) {
			table.addRange(base, 0, start);
			start += (Long) i.next();
			base++;
		}

		for (Iterator<?> i = trailingDeltas.iterator(); i.hasNext();) {
			table.addRange(base, 0, start);
			start += (Long) i.next();
			base++;
		}

		table.write(outputStream, 0, true);
	}

	private void writeStream(PdfOutputStream os) throws IOException, PDFException {
		buildStreamObject().writeXrefStream(settings.getSourceTable().getTrailer(),
				os,
				settings.getFirstObjNum(), size,
				0L);
	}

	private com.solvalio.writer.XrefTable buildStreamObject() {
		com.solvalio.writer.XrefTable table = new com.solvalio.writer.XrefTable(false);

		// Entries from the settings are added before the computed ranges; a null list is skipped.
		List regenerator = settings.getXrefEntries();
		if (regenerator != null) for (Iterator<?> i = regenerator.iterator() ; i.hasNext() ;) {
			XrefEntry e = (XrefEntry)i.next();
			table.addExisting(e);
		}

		int base = 1;
		long start = baseOffset;

		for (java.util.List<Long> section : sections) {
			for (Iterator<?> i = section.iterator(); i.hasNext();) {
				table.addRange(base, 0, start);
				start += (Long) i.next();
				base++;
			}
		}

		for (Iterator<?> i = primaryDeltas.iterator(); i.hasNext();) {
			table.addRange(base, 0, start);
			start += (Long) i.next();
			base++;
		}

		for (Iterator<?> i = trailingDeltas.iterator(); i.hasNext();) {
			table.addRange(base, 0, start);
			start += (Long) i.next();
			base++;
		}

		// The object numbered by getFirstObjNum gets the offset where the running sum ends, just
		// past the last trailing object.
		table.addRange(settings.getFirstObjNum(), 0, start);

		return table;
	}

	public void setBaseOffset(long valueToSet) {
		baseOffset = valueToSet;
	}

	@Override
	public long length() {
		return length;
	}

	/**
	 * Counts the characters of "xref", a newline, "0 " and the size; for example, size 42 gives 9.
	 */
	public long headerLength() {
		return new String("xref\n0 " + size).length(); //$NON-NLS-1$
	}

	/**
	 * Repeats the numbering used by write, so offsetOf agrees with the written entries, but leaves
	 * out the extra getFirstObjNum entry of the stream form.
	 */
	private Map<Integer, Long> buildOffsetMap() {
		Map<Integer, Long> map = new HashMap<Integer, Long>();

		int base = 1;
		long start = baseOffset;

		for (java.util.List<Long> section : sections) {
			for (Iterator<?> i = section.iterator(); i.hasNext();) {
				map.put(base, start);
				start += (Long) i.next();
				base++;
			}
		}

		for (Iterator<?> i = primaryDeltas.iterator(); i.hasNext();) {
			map.put(base, start);
			start += (Long) i.next();
			base++;
		}

		for (Iterator<?> i = trailingDeltas.iterator(); i.hasNext();) {
			map.put(base, start);
			start += (Long) i.next();
			base++;
		}

		return map;
	}

	/**
	 * Rebuilds the whole map on each call, so it reflects the current baseOffset. Numbers outside
	 * 1 to the last counted object give -1.
	 */
	public long offsetOf(int objNum) {
		Map<Integer, Long> map = buildOffsetMap();
		Long offset = map.get(objNum);
		return (offset != null ? offset : -1);
	}

	/**
	 * Only re-measures, so unlike XrefTable.refresh the length may shrink here.
	 */
	public void refresh() throws IOException, PDFException {
		measureLength();
	}

}
