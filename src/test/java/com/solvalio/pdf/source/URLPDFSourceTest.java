/*
 * Serves a saved PDF from a local HTTP stub and opens it by URL. The first test checks that page
 * count, title and page size come through both when the stub honours Range requests and when it
 * ignores them, and that with ranges honoured only a small part of the file is sent. The second
 * saves the document opened by URL and compares the output with the file on disk.
 */
package com.solvalio.pdf.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.stubs.RangeHttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * A PDF opened from a URL is fetched block by block with Range requests.
 */
public class URLPDFSourceTest {

	/** A two-page document with a large incompressible attachment, so its pages need little of it. */
	static File largePdf() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addBlankPage(612, 792);
		doc.addBlankPage(300, 400);
		doc.getDocumentInfo().setTitle("Served");
		// 2 << 20 is 2,097,152 bytes of seeded random noise; it does not compress, so the
		// attachment makes up most of the file while pages and info stay small.
		byte[] noise = new byte[2 << 20];
		new Random(1).nextBytes(noise);
		doc.embedStream(new ByteArrayInputStream(noise), "noise.bin", null, null);
		File f = File.createTempFile("large", ".pdf");
		f.deleteOnExit();
		doc.saveFile(f.getPath());
		return f;
	}

	@Test
	public void opensWithRangeRequestsAndWithoutThem() throws Exception {
		File pdf = largePdf();
		// The same file is served twice, first honouring Range and then ignoring it; only the
		// first run limits the amount sent.
		for (boolean honourRange : new boolean[] { true, false }) {
			RangeHttpServer server = new RangeHttpServer(pdf, honourRange);
			try {
				PdfDocument doc = new PdfDocument(server.getUrl(), null);
				assertEquals(2, doc.getPageCount());
				assertEquals("Served", doc.getDocumentInfo().getTitle());
				// Page index 1 is the 300 x 400 page, so height 400 shows the second page's
				// dictionary was read.
				assertEquals(400, doc.getPageAt(1).getHeight(), 0.01);
				if (honourRange)
					assertTrue(server.getBytesSent() < pdf.length() / 4, "sent " + server.getBytesSent());
				doc.close();
			} finally {
				// Closing in finally stops the server even when an assertion fails.
				server.close();
			}
		}
	}

	/** Saving without changes writes the served bytes, fetching the blocks that were never read. */
	@Test
	public void savingAnUnchangedDocumentWritesTheServedBytes() throws Exception {
		File pdf = largePdf();
		RangeHttpServer server = new RangeHttpServer(pdf, true);
		try {
			PdfDocument doc = new PdfDocument(server.getUrl(), null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			// Byte-for-byte equality with the file on disk, including the attachment the pages
			// never needed.
			assertArrayEquals(Files.readAllBytes(pdf.toPath()), out.toByteArray());
			doc.close();
		} finally {
			server.close();
		}
	}
}
