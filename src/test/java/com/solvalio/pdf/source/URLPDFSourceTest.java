package com.solvalio.pdf.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.stubs.RangeHttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * A PDF opened from a URL is fetched block by block with Range requests.
 */
public class URLPDFSourceTest {

	/** A document with a large incompressible stream, so one page needs only part of the file. */
	static File largePdf() throws Exception {
		PdfArray id = new PdfArray();
		id.add(new PdfByteString(new byte[] { 7 }, 1));
		id.add(new PdfByteString(new byte[] { 7 }, 1));
		PdfWriter writer = new PdfWriter(id);
		PdfDictionary catalog = (PdfDictionary) writer.getTrailer().getResolved("Root");
		PdfDictionary pages = new PdfDictionary();
		pages.put("Type", new PdfName("Pages"));
		pages.put("Count", new PdfInteger(1));
		catalog.addIndirect("Pages", pages);
		byte[] noise = new byte[2 << 20];
		new Random(1).nextBytes(noise);
		PdfStream big = new PdfStream();
		big.setRawData(noise);
		catalog.addIndirect("Big", big);
		File f = File.createTempFile("large", ".pdf");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		writer.writeTo(out);
		out.close();
		return f;
	}

	@Test
	public void opensWithRangeRequestsAndWithoutThem() throws Exception {
		File pdf = largePdf();
		for (boolean honourRange : new boolean[] { true, false }) {
			RangeHttpServer server = new RangeHttpServer(pdf, honourRange);
			try {
				XrefParser parser = new XrefParser(new URLPDFSource(server.getUrl()), null);
				PdfDictionary catalog = (PdfDictionary) parser.getTrailer().getResolved("Root");
				assertEquals(1, ((PdfDictionary) catalog.getResolved("Pages")).getResolved("Count").intValue());
				if (honourRange)
					assertTrue(server.getBytesSent() < pdf.length() / 4, "sent " + server.getBytesSent());
				assertEquals(2 << 20, ((PdfStream) catalog.getResolved("Big")).getRawData().length);
			} finally {
				server.close();
			}
		}
	}
}
