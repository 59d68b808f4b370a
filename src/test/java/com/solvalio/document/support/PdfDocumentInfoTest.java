/*
 * Writes document information through PdfDocumentInfo into a new PdfWriter and saves the file to
 * memory. It then parses the file again with XrefParser and reads every value back through a
 * second PdfDocumentInfo built on the parsed trailer. The same class works on both sides, given a
 * trailer and the object that holds the file's objects.
 */
package com.solvalio.document.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.writer.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Document information is written to the Info dictionary and the catalog Metadata, so a saved file
 * carries it.
 */
public class PdfDocumentInfoTest {
	@Test
	public void infoSurvivesSaveAndReopen() throws Exception {
		// The writer is given the file ID array, which here holds two equal byte strings.
		PdfArray id = new PdfArray();
		id.add(new PdfByteString(new byte[] { 1, 2 }, 1));
		id.add(new PdfByteString(new byte[] { 1, 2 }, 1));
		PdfWriter writer = new PdfWriter(id);
		PdfDocumentInfo info = new PdfDocumentInfo(0, writer.getTrailer(), writer);
		Date created = new Date(1600000000000L);
		// A non-ASCII title checks that the text encoding survives saving and parsing.
		info.setTitle("Caf\u00e9 report");
		info.setAuthor("A. Author");
		info.setCreationDate(created);
		info.setCustomProperty("Department", "Sales");
		info.setXMPMetadata("<x:xmpmeta/>", "UTF-8");
		info.setSubject("gone");
		// Setting a value to null removes it, so the reopened file reports no subject rather than
		// "gone".
		info.setSubject(null);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(out);
		XrefParser reopened = new XrefParser(new InputStreamPDFSource(new ByteArrayInputStream(out.toByteArray())), null);
		PdfDocumentInfo read = new PdfDocumentInfo(0, reopened.getTrailer(), reopened);
		assertEquals("Caf\u00e9 report", read.getTitle());
		assertEquals("A. Author", read.getAuthor());
		assertNull(read.getSubject());
		// Equality needs the written creation time to parse back to the same instant.
		assertEquals(created, read.getCreationDate());
		assertEquals("Sales", read.getCustomProperty("Department"));
		assertEquals("<x:xmpmeta/>", read.getXMPMetadata("UTF-8"));
	}

	@Test
	public void standardKeysAreNoCustomProperties() throws Exception {
		PdfArray id = new PdfArray();
		id.add(new PdfByteString(new byte[] { 1 }, 1));
		PdfWriter writer = new PdfWriter(id);
		PdfDocumentInfo info = new PdfDocumentInfo(0, writer.getTrailer(), writer);
		try {
			// Title is one of the standard keys, so setCustomProperty throws PDFException instead
			// of storing it; reaching fail means the key was accepted.
			info.setCustomProperty("Title", "x");
			fail("Title is a standard key");
		} catch (PDFException expected) {
			// refused
		}
	}
}
