package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextToPDFSettings;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Images and text to PDF: one page per image, sized by its resolution; text wrapped over pages.
 */
public class ImagesToPdfTest {
	private static PdfStream image(Page page) throws PDFException {
		PdfDictionary xobjects = PageGraphicsTest.resources(page, "XObject");
		return (PdfStream) xobjects.getResolved(xobjects.keys().nextElement());
	}

	@Test
	public void jpegPageHasTheSizeItsResolutionGives() throws Exception {
		BufferedImage img = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
		byte[] jpeg = com.solvalio.pdf.support.ImageDataTest.jpeg(img, 150);
		PdfDocument doc = new PdfDocument();
		doc.addJpegStream(new ByteArrayInputStream(jpeg));
		Page page = doc.getPageAt(doc.getPageCount() - 1);
		assertEquals(144, page.getWidth(), 1e-3);
		assertEquals(72, page.getHeight(), 1e-3);
		assertEquals("DCTDecode", image(page).getResolved("Filter").asString());
		// the flip leaves a negative zero, which is written as -0
		assertTrue(PageGraphicsTest.content(page).matches("(?s).*144 -?0 -?0 72 0 0 cm.*"), PageGraphicsTest.content(page));
	}

	@Test
	public void everyTiffFrameBecomesAPage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		writer.setOutput(ios);
		writer.prepareWriteSequence(null);
		writer.writeToSequence(new IIOImage(new BufferedImage(72, 144, BufferedImage.TYPE_INT_RGB), null, null), null);
		writer.writeToSequence(new IIOImage(new BufferedImage(144, 72, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
		writer.endWriteSequence();
		ios.close();
		PdfDocument doc = new PdfDocument();
		int before = doc.getPageCount();
		doc.addTiffStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(before + 2, doc.getPageCount());
		Page second = doc.getPageAt(before + 1);
		assertEquals(1, image(second).getResolved("BitsPerComponent").intValue());
	}

	@Test
	public void unreadableImageIsRefused() {
		assertThrows(PDFException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				new PdfDocument().addJpegStream(new ByteArrayInputStream("no image".getBytes(StandardCharsets.US_ASCII)));
			}
		});
	}

	@Test
	public void longTextIsWrappedOverPages() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			sb.append("line ").append(i).append(" of a text that is long enough to be wrapped once on the page\n");
		}
		PdfDocument doc = new PdfDocument();
		int before = doc.getPageCount();
		doc.addTextStream(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.US_ASCII)), new TextToPDFSettings());
		assertTrue(doc.getPageCount() - before >= 2);
		String first = PageGraphicsTest.content(doc.getPageAt(before));
		assertTrue(first.contains("(line 0 of a text"), first);
	}
}
