/*
 * Builds small PDF files byte by byte, with a classic xref table or with a compressed xref stream
 * and object stream. It checks that XrefParser reads the same document from each form. The same
 * five objects are used throughout, and assertDocument checks them from the trailer down,
 * including string escapes in the Info dictionary. Other tests shift startxref to force an index
 * rebuild, check that bad or empty input fails with PDFException, and write documents through
 * PdfWriter, fully or as an update, before reading them back.
 */
package com.solvalio.pdf.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.writer.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Reading PDF files into objects and writing them back through PdfWriter.
 */
public class XrefParserTest {
	/**
	 * Objects 1 to 5 in order: catalog, page tree, one page, its content stream, and an Info
	 * dictionary whose strings use an octal escape, escaped and nested parentheses, and a hex
	 * UTF-16 string with a byte order mark.
	 */
	static final String[] OBJECTS = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>",
			"<< /Length 8 >>\nstream\nBT ET q Q\nendstream",
			"<< /Title (Caf\\351 \\(1\\)) /Subject (a(b\\)c)d) /Author <FEFF00410042> >>" };

	/** A PDF file with a classic cross reference table; xrefShift moves startxref. */
	static byte[] classicPdf(int xrefShift) {
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[OBJECTS.length];
		for (int i = 0; i < OBJECTS.length; i++) {
			// Offsets are counted in chars, which equal bytes because the text is written as
			// ISO-8859-1.
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(OBJECTS[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		// Entry 0 is the head of the free list, so the table has one more row than OBJECTS.
		sb.append("xref\n0 ").append(OBJECTS.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size 6 /Root 1 0 R /Info 5 0 R /ID [<0102> <0102>] >>\nstartxref\n")
				.append(xref + xrefShift).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	static XrefParser open(byte[] pdf) throws Exception {
		return new XrefParser(new InputStreamPDFSource(new ByteArrayInputStream(pdf)), null);
	}

	static void assertDocument(XrefParser parser) throws PDFException {
		PdfDictionary catalog = (PdfDictionary) parser.getTrailer().getResolved("Root");
		assertTrue(catalog.getResolved("Type").equalsString("Catalog"));
		PdfDictionary pages = (PdfDictionary) catalog.getResolved("Pages");
		assertEquals(1, pages.getResolved("Count").intValue());
		PdfDictionary page = (PdfDictionary) ((PdfArray) pages.getResolved("Kids")).getResolved(0);
		assertEquals(792, ((PdfArray) page.getResolved("MediaBox")).getResolved(3).intValue());
		PdfStream contents = (PdfStream) page.getResolved("Contents");
		assertEquals("BT ET q Q", new String(contents.getDecodedData(), StandardCharsets.ISO_8859_1));
		PdfDictionary info = (PdfDictionary) parser.getTrailer().getResolved("Info");
		assertEquals("Caf\u00e9 (1)", info.getString("Title"));
		// The inner ( opens a nested pair that the first unescaped ) closes, so balanced
		// parentheses need no escape.
		assertEquals("a(b)c)d", info.getString("Subject"));
		// The FEFF mark makes the hex string UTF-16BE, which gives AB.
		assertEquals("AB", info.getString("Author"));
	}

	@Test
	public void readsClassicCrossReferenceTable() throws Exception {
		XrefParser parser = open(classicPdf(0));
		assertDocument(parser);
		assertEquals(5, parser.getObjectCount());
		assertTrue(!parser.isRebuilt());
	}

	@Test
	public void rebuildsIndexWhenStartxrefIsWrong() throws Exception {
		XrefParser parser = open(classicPdf(7));
		assertTrue(parser.isRebuilt());
		assertDocument(parser);
	}

	@Test
	public void rebuildFindsObjectAfterNumberWithoutEndobj() throws Exception {
		// Object 9 holds only the number 236 and has no endobj before object 3 starts; the rebuilt
		// index must still reach object 3.
		String pdf = new String(classicPdf(7), StandardCharsets.ISO_8859_1).replace("3 0 obj", "9 0 obj\n236\n3 0 obj");
		XrefParser parser = open(pdf.getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(parser.isRebuilt());
		assertDocument(parser);
	}

	@Test
	public void rebuiltFileIsSavedAsNewFile() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PdfWriter reads the damaged file through a rebuild and writes a full new file whose xref
		// needs none.
		new PdfWriter(new InputStreamPDFSource(new ByteArrayInputStream(classicPdf(7))), null).writeTo(out);
		XrefParser saved = open(out.toByteArray());
		assertTrue(!saved.isRebuilt());
		assertDocument(saved);
	}

	@Test
	public void refusesObjectsNestedTooDeeply() {
		StringBuilder deep = new StringBuilder();
		// 100000 open brackets with no closers: reading must end in PDFException, since a
		// StackOverflowError is not caught here and would fail the test.
		for (int i = 0; i < 100000; i++)
			deep.append('[');
		try {
			PdfObjectParser.readObject(new com.solvalio.pdf.support.PdfLexer(new ByteArrayInputStream(deep.toString().getBytes())), null);
			fail("read");
		} catch (PDFException e) {
			// refused, without running out of stack
		}
	}

	@Test
	public void refusesContentWithoutObjects() {
		assertOpenFails("%PDF-1.4\nnothing here\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
		assertOpenFails(new byte[0]);
	}

	static void assertOpenFails(byte[] pdf) {
		try {
			// fail throws an AssertionFailedError, which is an Error, so it passes the Exception
			// catch below and fails the test.
			open(pdf);
			fail("opened");
		} catch (Exception e) {
			assertTrue(e instanceof PDFException, e.toString());
		}
	}

	/** Objects 1 and 2 in an object stream, the rest plain, indexed by a predicted xref stream. */
	static byte[] xrefStreamPdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.5\n".getBytes(StandardCharsets.ISO_8859_1));
		String objs = OBJECTS[0] + " " + OBJECTS[1];
		// The object stream header pairs each object number with its offset from First: object 1
		// at 0, and object 2 after object 1 plus one space.
		String header = "1 0 2 " + (OBJECTS[0].length() + 1) + " ";
		byte[] stmData = deflate((header + objs).getBytes(StandardCharsets.ISO_8859_1));
		// Indexed by object number; slots 0 to 2 stay unset because objects 1 and 2 live in the
		// stream.
		long[] offsets = new long[7];
		for (int i = 3; i <= 5; i++) {
			offsets[i] = out.size();
			out.write((i + " 0 obj\n" + OBJECTS[i - 1] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		offsets[6] = out.size();
		out.write(("6 0 obj\n<< /Type /ObjStm /N 2 /First " + header.length() + " /Filter /FlateDecode /Length "
				+ stmData.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(stmData);
		out.write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
		long xref = out.size();
		// rows of type, 2-byte offset or stream number, index; PNG Up predicted
		int[][] rows = { { 0, 0, 255 }, { 2, 6, 0 }, { 2, 6, 1 }, { 1, (int) offsets[3], 0 }, { 1, (int) offsets[4], 0 },
				{ 1, (int) offsets[5], 0 }, { 1, (int) offsets[6], 0 }, { 1, (int) xref, 0 } };
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		byte[] prev = new byte[4];
		for (int[] r : rows) {
			// Only the low 16 bits of r[1] are written, so every offset must stay below 65536.
			byte[] row = { (byte) r[0], (byte) (r[1] >> 8), (byte) r[1], (byte) r[2] };
			// Each row starts with filter type 2 and stores each byte minus the byte above it, mod
			// 256, starting from a zero row: row 1, 2 0 6 0, under row 0, 0 0 0 255, encodes as 2
			// 0 6 1.
			raw.write(2);
			for (int k = 0; k < 4; k++)
				raw.write((row[k] - prev[k]) & 0xff);
			prev = row;
		}
		byte[] xrefData = deflate(raw.toByteArray());
		// Predictor 12 with 4 columns has the reader undo the Up filter on 4-byte rows; Size 8
		// covers objects 0 to 7.
		out.write(("7 0 obj\n<< /Type /XRef /Size 8 /W [1 2 1] /Root 1 0 R /Info 5 0 R /Filter /FlateDecode "
				+ "/DecodeParms << /Predictor 12 /Columns 4 >> /Length " + xrefData.length + " >>\nstream\n")
						.getBytes(StandardCharsets.ISO_8859_1));
		out.write(xrefData);
		out.write(("\nendstream\nendobj\nstartxref\n" + xref + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		dos.write(data);
		// close finishes the zlib stream; before that, the last deflated block may not have
		// reached bos.
		dos.close();
		return bos.toByteArray();
	}

	@Test
	public void readsCrossReferenceStreamAndObjectStream() throws Exception {
		XrefParser parser = open(xrefStreamPdf());
		assertTrue(parser.hasCompressedEntries());
		assertDocument(parser);
		// Object 9 lies beyond the xref stream's Size of 8, so looking it up gives null.
		assertNull(parser.getObject(new PdfRef(parser, 9, 0)));
	}

	@Test
	public void writesNewDocumentAndReadsItBack() throws Exception {
		PdfArray id = new PdfArray();
		id.add(new PdfByteString(new byte[] { 1, 2 }, 1));
		id.add(new PdfByteString(new byte[] { 1, 2 }, 1));
		// A new writer starts with a trailer whose Root catalog exists already; here it gets an
		// empty page tree and a flate-encoded stream.
		PdfWriter writer = new PdfWriter(id);
		PdfDictionary catalog = (PdfDictionary) writer.getTrailer().getResolved("Root");
		PdfDictionary pages = new PdfDictionary();
		pages.put("Type", new PdfName("Pages"));
		pages.put("Count", new PdfInteger(0));
		pages.put("Kids", new PdfArray());
		catalog.addIndirect("Pages", pages);
		PdfStream data = new PdfStream();
		data.setFlateData("hello stream".getBytes(StandardCharsets.ISO_8859_1));
		catalog.addIndirect("Data", data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(out);

		XrefParser back = open(out.toByteArray());
		PdfDictionary root = (PdfDictionary) back.getTrailer().getResolved("Root");
		assertTrue(root.getResolved("Type").equalsString("Catalog"));
		assertEquals(0, ((PdfDictionary) root.getResolved("Pages")).getResolved("Count").intValue());
		assertArrayEquals("hello stream".getBytes(StandardCharsets.ISO_8859_1), ((PdfStream) root.getResolved("Data")).getDecodedData());
	}

	@Test
	public void savesChangesFullyAndIncrementally() throws Exception {
		// Runs once as a full rewrite and once as an incremental update of the same xref-stream
		// file.
		for (boolean incremental : new boolean[] { false, true }) {
			PdfWriter writer = new PdfWriter(new InputStreamPDFSource(new ByteArrayInputStream(xrefStreamPdf())), null);
			PdfDictionary info = (PdfDictionary) writer.getTrailer().getResolved("Info");
			info.put("Title", new PdfByteString("Changed"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (incremental)
				writer.writeUpdate(out);
			else
				writer.writeTo(out);
			XrefParser back = open(out.toByteArray());
			assertEquals("Changed", ((PdfDictionary) back.getTrailer().getResolved("Info")).getString("Title"));
			PdfDictionary catalog = (PdfDictionary) back.getTrailer().getResolved("Root");
			assertEquals(1, ((PdfDictionary) catalog.getResolved("Pages")).getResolved("Count").intValue());
			// Either way, the saved xref must be readable without a rebuild.
			assertTrue(!back.isRebuilt());
		}
	}
}
