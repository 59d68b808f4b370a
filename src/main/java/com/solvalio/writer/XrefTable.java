/*
 * Collects cross-reference records and writes them either as classic xref text or as a compressed
 * cross-reference stream object. Both paths first sort the records by object number and group runs
 * of consecutive numbers into subsections or Index pairs. writeXrefStream encodes each record as a
 * row of type, value and one trailing byte, applies the PNG Up predictor, and Flate-compresses the
 * rows. For the compressed text form, fillFreeList first fills every gap with a free record so one
 * subsection from 0 covers all numbers.
 */
package com.solvalio.writer;

import com.solvalio.core.xref.XrefRecord;
import com.solvalio.core.xref.XrefEntry;
import com.solvalio.core.xref.FreeXrefRecord;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.FlateBuffer;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfLong;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class XrefTable {
	/**
	 * When false, the constructor seeds free object 0 with generation 65535 and the stream form
	 * drops Prev; when true, the stream form sets Prev to prevXref.
	 */
	private boolean isFirstSection;
	private Vector<XrefRecord> entries;

	public XrefTable(boolean first) {
		this.isFirstSection = first;
		this.entries = new Vector<XrefRecord>();
		if (!this.isFirstSection)
			this.entries.addElement(new FreeXrefRecord(0, 65535));
	}

	public void addEntry(PdfRef ref, long offs) {
		this.entries.addElement(new XrefRecord(ref.getObjectNumber(), ref.getGeneration(), offs));
	}

	/**
	 * count goes into the same constructor slot that addEntry uses for the generation.
	 */
	public void addRange(int num, int count, long offs) {
		this.entries.addElement(new XrefRecord(num, count, offs));
	}

	public void addExisting(XrefRecord entry) {
		this.entries.addElement(entry);
	}

	public void writeXrefStream(PdfDictionary trailer, PdfOutputStream os, int startObjNum, int maxObjNum, long prevXref) throws IOException, PDFException {
		PdfStream xrefStream = new PdfStream((PdfDictionary) trailer);
		xrefStream.put("Type", new PdfName("XRef"));
		xrefStream.put("Size", new PdfInteger(maxObjNum));

		if (!isFirstSection) {
			xrefStream.removeIgnoreCase("Prev");			
		} else {
			xrefStream.put("Prev", new PdfLong(prevXref));
		}

		// Sorting is required because the Index pairs below are built from runs of consecutive
		// numbers.
		Collections.sort(entries);
		long max = 0;
		for (XrefRecord x : entries) {
			max = Math.max(max, x.getOffset());
		}
		// Entries must be non-empty. For example, numbers 0, 1, 2, 5 and 6 give Index 0 3 5 2: the
		// break at 5 closes the run from 0 with count 3, and the final pair closes the run from 5.
		int last = entries.get(0).getObjectNumber();
		int index = last;

		PdfArray iarr = new PdfArray();
		for (int i = 1; i < entries.size(); i++) {
			XrefRecord entry = entries.get(i);
			if (entry.getObjectNumber() != index + 1) {
				iarr.add(new PdfInteger(last));
				iarr.add(new PdfInteger(index - last + 1));
				last = entry.getObjectNumber();
			}
			index = entry.getObjectNumber();
		}

		iarr.add(new PdfInteger(last));
		iarr.add(new PdfInteger(index - last + 1));

		xrefStream.put("Index", iarr);

		// The middle column is sized to the largest offset; for example, a maximum of 70000 needs
		// 3 bytes.
		int width = byteWidth(max);

		PdfArray warr = new PdfArray();

		warr.add(new PdfInteger(1));
		warr.add(new PdfInteger(width));
		warr.add(new PdfInteger(1));

		xrefStream.put("W", warr);

		FlateBuffer compBuf = new FlateBuffer();
		
		// Each row is a type byte, width bytes of value and a trailing byte. Type 0 is free (next
		// free number), type 2 is compressed (stream number and index in stream), and type 1 is a
		// plain offset. The index byte holds only values up to 255.
		byte[] last1 = new byte[2 + width];
		byte[] curr = new byte[2 + width];
		
		for (int i = 0; i < entries.size(); i++) {
			XrefRecord entry = entries.get(i);
			
			if (entry instanceof FreeXrefRecord) {
				curr[0] = 0;
				writeBytes(curr, 1, ((FreeXrefRecord)entry).getNextFree(), width);
				curr[width + 1] = 0;
			} else if (entry instanceof XrefEntry) {
				curr[0] = 2;
				writeBytes(curr, 1, ((XrefEntry)entry).getStreamNumber(), width);
				curr[width + 1] = (byte) ((XrefEntry)entry).getIndexInStream();
			} else {
				curr[0] = 1;
				writeBytes(curr, 1, entry.getOffset(), width);
				curr[width + 1] = 0;
			}
			
			// PNG Up filter: each byte minus the byte above it in the previous row
			
			for  (int k = 0; k < curr.length; k++) {
				last1[k] = (byte) ((curr[k] & 0xFF) - (last1[k] & 0xFF));
			}
			
			// The leading 2 on each row is the PNG Up filter tag that Predictor 12 with Columns
			// width+2 tells a reader to undo.
			compBuf.write((byte) 2);
			compBuf.write(last1);
			
			// Swap arrays
			byte[] old = last1;
			// After the swap, last1 holds the raw row just encoded, so the next row is differenced
			// against it and not against the encoded bytes.
			last1 = curr;
			curr = old;
		}
		
		xrefStream.setEncodedData(compBuf.getCompressedData(), PdfStream.FLATE_DECODE);
		
		PdfDictionary decodeParams = new PdfDictionary();
		decodeParams.put("Predictor", new PdfInteger(12));
		decodeParams.put("Columns", new PdfInteger(width + 2));
		xrefStream.put("DecodeParms", decodeParams);
		

		os.writeString(startObjNum + " " + 0 + " obj\n");
		xrefStream.writeTo(os, null, startObjNum, 0);
		os.writeString("\nendobj\n");
	}

	/**
	 * Returns the smallest i from 1 to 7 with offset below 256 to the power i, or 8 otherwise; for
	 * example, 255 gives 1 and 256 gives 2.
	 */
	private int byteWidth(long offset) {
		for (int i = 1; i < 8; i++) {
			if (offset < Math.pow(256, i))
				return i;
		}

		return 8;
	}

	/**
	 * Writes big-endian; for example, 0x1234 with width 3 becomes 00 12 34.
	 */
	private void writeBytes(byte[] bytes, int offset, long val, int width) {
		int shift = 8 * (width - 1);
		for (int i = 0; i < width; i++) {
			bytes[offset + i] = (byte) ((val >> shift) & 0xFF);
			shift -= 8;
		}
	}

	public int getMaxObjNum() {
		int max = 0;
		for (int i = 0; i < this.entries.size(); i++) {
			XrefRecord x = (XrefRecord) this.entries.get(i);
			max = (x.getObjectNumber() > max) ? x.getObjectNumber() : max;
		}

		return max;
	}

	/**
	 * After the shared xref keyword, the compressed path writes a single gap-free subsection and
	 * the classic path writes one subsection per run. Each line is formatted by the record with
	 * xrefParLen.
	 */
	public void write(PdfOutputStream os, long xrefParLen, boolean xrefStream) throws IOException {
		Collections.sort(entries);

		os.writeString("xref\n");

		if (xrefStream) {
			writeCompressed(os, xrefParLen);
		} else {

			writeClassic(os, xrefParLen);
		}
	}

	/**
	 * Entries must be non-empty. Numbers 0, 1, 2, 5 and 6 produce subsection 0 3 followed by
	 * subsection 5 2.
	 */
	private void writeClassic(PdfOutputStream os, long xrefParLen) throws IOException {
		int last = 0;
		XrefRecord last1 = entries.get(last);
		for (int i = 1; i < entries.size(); i++) {
			XrefRecord entry = entries.get(i);
			if (entry.getObjectNumber() != last1.getObjectNumber() + 1) {
				writeSubsection(os, last, i - 1, xrefParLen);
				last = i;
			}
			last1 = entry;
		}

		writeSubsection(os, last, entries.size() - 1, xrefParLen);
	}

	private void writeCompressed(PdfOutputStream os, long xrefParLen) throws IOException {
		fillFreeList();
		os.writeString("0 " + entries.size() + "\n");
		writeEntries(os, entries, 0, entries.size() - 1, xrefParLen);
	}

	private void writeEntries(PdfOutputStream os, Vector<XrefRecord> entries, int first, int last,
			long xrefParLen) throws IOException {
		for (int i = first; i <= last; i++) {
			os.writeString(entries.get(i).toXrefLine(xrefParLen));
		}
	}

	/*
	 * This method fills in the free list with the appropriate free entries as defined by the 
	 * ISO 32000 spec.
	 */
	private void fillFreeList() {
		// Keeps an existing free record 0 as the head of the chain or creates one. Each missing
		// number gets a new free record with generation 0, and the previous free record's next
		// pointer is set to it. For example, records 0 (free), 1 and 4 gain free records 2 and 3,
		// with 0 pointing to 2 and 2 pointing to 3.
		List<XrefRecord> newEntries = new ArrayList<XrefRecord>();
		
		final XrefRecord firstEntry = entries.get(0);
		
		Iterator<XrefRecord> iterator = entries.iterator();
		FreeXrefRecord first = null;
		
		if (firstEntry instanceof FreeXrefRecord && firstEntry.getObjectNumber() == 0) {
			first = (FreeXrefRecord) firstEntry;
			// The existing free record 0 is skipped here so it is not added a second time.
			iterator.next();
		}
			
		if (first == null)
			first = new FreeXrefRecord(0, 65535);
		
		FreeXrefRecord last1 = first;
		
		newEntries.add(last1);
		
		int last = 0;
		
		while (iterator.hasNext()) {
			XrefRecord entry = iterator.next();
			last1 = linkFreeEntries(last1, entry.getObjectNumber(), last, newEntries);
			last = entry.getObjectNumber();
			newEntries.add(entry);
		}
		
		entries = new Vector<XrefRecord>(newEntries);
	}

	/**
	 * Tracing last 1 and num 4: the loop creates free records 2 and 3 and stops at 4. The newest
	 * free record is returned so the chain continues across later gaps; equal or adjacent numbers
	 * add nothing.
	 */
	private FreeXrefRecord linkFreeEntries(FreeXrefRecord last1, int num, int last, List<XrefRecord> newEntries) {
		while (num > ++last) {
			last1.setNextFree(last);
			last1 = new FreeXrefRecord(last, 0);
			newEntries.add(last1);
		}
		
		return last1;
	}

	private void writeSubsection(PdfOutputStream os, int first, int last, long xrefParLen) throws IOException {
		int start = entries.get(first).getObjectNumber();
		int count = last - first + 1;
		os.writeString(start + " " + count + "\n");
		writeEntries(os, entries, first, last, xrefParLen);

	}

	/**
	 * Matches on the object number alone, ignoring the generation, by a linear scan.
	 */
	public boolean containsObject(PdfRef ref) {
		for (XrefRecord entry : entries) {
			if (entry.getObjectNumber() == ref.getObjectNumber()) {
				return true;
			}
		}
		return false;
	}


	
}
