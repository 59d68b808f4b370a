/*
 * Builds the whole primary hint stream object once, in the constructor, from the layout of a
 * SectionContext, and keeps its bytes for getLength and write. Page 0 is the first page section,
 * its page objects followed by its body objects; each later page is one layout group. The
 * shared-object list starts with the first-page objects and goes on with the fixed objects, and an
 * object's identifier is its index in that list. The nested Bits writer packs the tables most
 * significant bit first, each item ending on a byte boundary.
 */
package com.solvalio.writer.hint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.writer.ObjectLayout;
import com.solvalio.writer.linear.sections.SectionContext;
import com.solvalio.writer.model.LayoutObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The primary hint stream (ISO 32000-1, F.4): the page offset hint table, the shared object hint
 * table and, when the document has outlines, the outline hint table. Every object of the first
 * page section is a shared object group of its own, followed by the shared objects of the other
 * pages, one per group. Offsets are those the objects would have without the hint stream. The
 * data is not compressed, so the length stays the same whatever offsets it holds.
 */
public class HintStream {
	private byte[] data;

	/**
	 * @param start the position of the first page section
	 * @param end the position of the shared objects after the other pages
	 */
	public HintStream(SectionContext context, long start, long end, CryptContext encryption) throws IOException {
		try {
			ObjectLayout layout = context.getLayout();
			List<LayoutObject> first = new ArrayList<LayoutObject>(layout.getPageObjects());
			first.addAll(layout.getBodyObjects());
			List<List<LayoutObject>> pages = new ArrayList<List<LayoutObject>>();
			pages.add(first);
			pages.addAll(layout.getGroups());
			// Identifiers 0 to first.size()-1 name first-page objects, the rest fixed objects; the
			// shared table header below relies on this split.
			List<LayoutObject> shared = new ArrayList<LayoutObject>(first);
			shared.addAll(layout.getFixedObjects());

			int n = pages.size();
			long[] counts = new long[n];
			long[] lengths = new long[n];
			long[] refs = new long[n];
			List<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < n; i++) {
				counts[i] = pages.get(i).size();
				lengths[i] = length(pages.get(i));
				// the first page refers to no shared objects
				for (int k = 0; i > 0 && k < shared.size(); k++) {
					// The page bits of a shared object say which pages use it; each hit appends
					// its index to one flat id list in page order, which refs then divides page by
					// page.
					if (shared.get(k).getPages().get(i)) {
						ids.add(k);
						refs[i]++;
					}
				}
			}
			// Only differences from the minimum are stored: counts of 3, 5 and 4 give a minimum of
			// 3 and a largest difference of 2, which needs 2 bits.
			long minCount = min(counts);
			long minLength = min(lengths);
			int countBits = width(max(counts) - minCount);
			int lengthBits = width(max(lengths) - minLength);
			int refBits = width(max(refs));
			// Identifiers run from 0 to shared.size()-1; with 6 shared objects the largest is 5,
			// which takes 3 bits.
			int idBits = width(shared.size() - 1);

			Bits bits = new Bits();
			// Page offset hint table header, its thirteen items in order, each at a fixed width.
			bits.put(minCount, 32);
			bits.put(start, 32);
			bits.put(countBits, 16);
			bits.put(minLength, 32);
			bits.put(lengthBits, 16);
			// the content stream is taken as starting at the page object and as long as the page
			bits.put(0, 32);
			bits.put(0, 16);
			bits.put(minLength, 32);
			bits.put(lengthBits, 16);
			bits.put(refBits, 16);
			bits.put(idBits, 16);
			// no numerators, every shared object is needed at once
			bits.put(0, 16);
			bits.put(1, 16);
			// Per-page items follow; the numerator and content offset items have zero width and so
			// write nothing.
			bits.putAll(counts, minCount, countBits);
			bits.putAll(lengths, minLength, lengthBits);
			bits.putAll(refs, 0, refBits);
			for (int id : ids)
				bits.put(id, idBits);
			bits.align();
			// Content stream lengths repeat the page lengths, matching the header that gave them
			// the page minimum and width.
			bits.putAll(lengths, minLength, lengthBits);

			// Each table ends aligned, so the byte count here is where the shared object hint
			// table starts, stored as S below.
			int sharedOffset = bits.size();
			List<LayoutObject> fixed = layout.getFixedObjects();
			long[] groupLengths = new long[shared.size()];
			for (int k = 0; k < groupLengths.length; k++)
				groupLengths[k] = shared.get(k).getLength();
			long minGroup = min(groupLengths);
			int groupBits = width(max(groupLengths) - minGroup);
			// With no fixed objects, the first object number and its location are written as 0.
			bits.put(fixed.isEmpty() ? 0 : fixed.get(0).getNumber(), 32);
			bits.put(fixed.isEmpty() ? 0 : end, 32);
			// Item 3 counts the first-page entries, item 4 all entries including them.
			bits.put(first.size(), 32);
			bits.put(shared.size(), 32);
			// Zero bits for the group object count, as each group holds one object.
			bits.put(0, 16);
			bits.put(minGroup, 32);
			bits.put(groupBits, 16);
			bits.putAll(groupLengths, minGroup, groupBits);
			// no MD5 signatures, one object per group
			bits.putAll(new long[shared.size()], 0, 1);

			PdfStream stream = new PdfStream();
			stream.put("S", new PdfInteger(sharedOffset));
			// Only an indirect Outlines entry gets an outline table; its offset O is taken while
			// the data is byte aligned.
			PdfObject outlines = ((PdfDictionary) context.getRoot().getContent().getObject()).getDirect("Outlines");
			if (outlines instanceof PdfRef) {
				stream.put("O", new PdfInteger(bits.size()));
				// getWrittenObject gives the object stream when the outlines dictionary is stored
				// inside one.
				writeOutlines(bits, layout, context.getWrittenObject(((PdfRef) outlines).getObjectNumber()), start);
			}
			stream.setRawData(bits.toByteArray());

			int number = layout.getHintObjNum();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			PdfOutputStream os = new PdfOutputStream(buffer);
			os.writeString(number + " 0 obj\n");
			// Encryption uses the hint object's own number and generation 0.
			stream.writeTo(os, encryption, number, 0);
			os.writeString("\nendobj\n");
			data = buffer.toByteArray();
		} catch (PDFException e) {
			// PDF errors from the layout leave as IOException, keeping the original as cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * The outline hint table: the outlines dictionary, its position, the number of outline
	 * objects and the length from it to the end of the last of them.
	 */
	private static void writeOutlines(Bits bits, ObjectLayout layout, LayoutObject outlines, long start) throws IOException, PDFException {
		// the sections from the first page on follow one another
		List<LayoutObject> order = new ArrayList<LayoutObject>(layout.getPageObjects());
		order.addAll(layout.getBodyObjects());
		for (List<LayoutObject> group : layout.getGroups())
			order.addAll(group);
		order.addAll(layout.getFixedObjects());
		order.addAll(layout.getRemainingObjects());

		// Walks every written object in file order from start, summing lengths to find each
		// object's position.
		long offset = start;
		long first = 0;
		long last = 0;
		int count = 0;
		for (LayoutObject o : order) {
			// Taken before adding the length, so it is where the outlines object begins.
			if (o == outlines)
				first = offset;
			offset += o.getLength();
			// Counts objects used by the outlines but not by the catalog; last is where the last
			// of them ends, so outlines starting at 1000 and a last item ending at 1300 give a
			// length of 300.
			if (o.isUsedBy(LayoutObject.OUTLINES) && !o.isUsedBy(LayoutObject.ROOT)) {
				count++;
				last = offset;
			}
		}
		// Four 32-bit fields, so the table ends on a byte boundary.
		bits.put(outlines.getNumber(), 32);
		bits.put(first, 32);
		bits.put(count, 32);
		bits.put(last - first, 32);
	}

	private static long length(List<LayoutObject> objects) throws IOException, PDFException {
		long length = 0;
		for (LayoutObject o : objects)
			length += o.getLength();
		return length;
	}

	private static long min(long[] values) {
		// An empty array gives 0.
		long min = values.length > 0 ? values[0] : 0;
		for (long v : values)
			min = Math.min(min, v);
		return min;
	}

	private static long max(long[] values) {
		// Starts at 0, so an empty array also gives 0.
		long max = 0;
		for (long v : values)
			max = Math.max(max, v);
		return max;
	}

	/**
	 * The bits needed for the value: 0 for 0, 3 for 5.
	 */
	private static int width(long value) {
		// For 255 this is 64-56 = 8; negative values also give 0.
		return value <= 0 ? 0 : 64 - Long.numberOfLeadingZeros(value);
	}

	/**
	 * Covers the obj header and endobj lines as well as the stream.
	 */
	public long getLength() {
		return data.length;
	}

	public void write(PdfOutputStream os) throws IOException {
		os.write(data);
	}

	/**
	 * Bits written from the most significant one on.
	 */
	private static class Bits extends ByteArrayOutputStream {
		/**
		 * pending holds the bits of a byte not yet written; count says how many, always below 8
		 * between calls.
		 */
		private int pending;
		private int count;

		void put(long value, int width) {
			for (int i = width - 1; i >= 0; i--) {
				// Takes the bits of value from position width-1 down; higher bits are dropped, so
				// put(5, 2) writes 01.
				pending = (pending << 1) | (int) ((value >> i) & 1);
				if (++count == 8) {
					write(pending);
					pending = 0;
					count = 0;
				}
			}
		}

		/**
		 * One item of every entry, each less the minimum, then a byte boundary.
		 */
		void putAll(long[] values, long min, int width) {
			for (long v : values)
				put(v - min, width);
			// Aligning after every item starts each per-page item on a byte boundary.
			align();
		}

		void align() {
			// Pads with zeros, 5 of them when 3 bits are pending; toByteArray sees only whole
			// bytes, so the data must be aligned before it is read.
			if (count > 0)
				put(0, 8 - count);
		}
	}
}
