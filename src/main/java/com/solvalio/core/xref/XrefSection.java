/*
 * Extends the XrefTable writer and keeps its own ordered list of every record handed to the base
 * table. writeXrefTable writes the base table directly. writeXrefStream builds a fresh table from
 * the list, shifting plain offsets by the length of earlier content, adds an entry for the stream
 * object itself, and writes it. This section's own entries are left unchanged.
 */
package com.solvalio.core.xref;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.writer.XrefTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cross reference section of one save: the offsets of the objects written, written as a
 * table or as a cross reference stream.
 */
public class XrefSection extends XrefTable {
	private boolean update;
	/**
	 * Holds the same entries as the base table, so writeXrefStream can tell compressed entries
	 * from plain ones and shift only the plain offsets.
	 */
	private List<XrefRecord> records = new ArrayList<XrefRecord>();

	/**
	 * @param update true for the section of an incremental update
	 */
	public XrefSection(boolean update) {
		super(update);
		// Kept so that writeXrefStream can give its new table the same flag and can decide how
		// Size is set.
		this.update = update;
	}

	public void addOffset(PdfRef ref, long offset) {
		addEntry(ref, offset);
		records.add(new XrefRecord(ref.getObjectNumber(), ref.getGeneration(), offset));
	}

	public void addCompressedEntry(XrefEntry entry) {
		addExisting(entry);
		records.add(entry);
	}

	public int getHighestObjectNumber() {
		return getMaxObjNum();
	}

	public void writeXrefTable(PdfOutputStream os, long offset, boolean full) throws IOException {
		write(os, offset, false);
	}

	/**
	 * Writes the section as a cross reference stream, a new object that lists itself, and
	 * returns its position in the file; offset is the length of the content before os.
	 */
	public long writeXrefStream(PdfWriter writer, PdfOutputStream os, long offset, long prev, boolean full) throws IOException, PDFException {
		// Takes a number above both the section's highest number and the writer's object count:
		// with 40 and 52, the stream becomes object 53.
		int objNum = Math.max(getMaxObjNum(), writer.getObjectCount()) + 1;
		// The stream's absolute position in the file. It is both the offset of its own entry and
		// the return value.
		long start = os.getPosition() + offset;
		XrefTable table = new XrefTable(update);
		// Compressed entries have no byte offset to shift. Plain offsets are relative to os and
		// get offset added; start already includes it, so the stream's entry is not shifted again.
		for (XrefRecord r : records) {
			if (r instanceof XrefEntry)
				table.addExisting(r);
			else
				table.addRange(r.getObjectNumber(), r.getGeneration(), r.getOffset() + offset);
		}
		table.addRange(objNum, 0, start);
		int size = objNum + 1;
		PdfObject oldSize = writer.getTrailer().getResolved("Size");
		// An update may write fewer objects than the file holds, so Size keeps the old trailer's
		// value when that is larger. objNum 53 gives 54, but an old Size of 80 keeps 80.
		if (update && oldSize != null)
			size = Math.max(size, oldSize.intValue());
		// the stream takes its entries from a copy, so the document's trailer is left as it is
		table.writeXrefStream((PdfDictionary) writer.getTrailer().duplicate(), os, objNum, size, prev);
		return start;
	}
}
