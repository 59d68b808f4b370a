/*
 * Prints a two-page document twice to the printer named PngPrintService.NAME, then checks the page
 * count and the pixels of one printed page. stubs.printer.dir must be set before printing, because
 * the test reads a page-N.png file back from that directory.
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.support.PdfLayer;
import com.solvalio.stubs.PngPrintService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Printing goes through javax.print to a printer chosen by name: here the PNG printer stand-in.
 */
public class PrintTest {

	@Test
	public void printsEveryPageToThePrinterNamed() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "printtest");
		dir.mkdirs();
		System.setProperty("stubs.printer.dir", dir.getPath());
		PdfDocument doc = new PdfDocument();
		Layer screenOnly = doc.addLayer("Screen only", 1);
		((PdfLayer) screenOnly).setPrintVisible(false);
		for (int i = 0; i < 2; i++) {
			Page p = doc.addBlankPage(300, 400);
			Graphics2D g = p.createGraphics();
			g.setColor(Color.black);
			g.fillRect(50, 50, 200, 100);
			g = p.createLayerGraphics(screenOnly);
			g.setColor(Color.black);
			g.fillRect(50, 250, 200, 100);
		}
		doc.setPrintSettings(null);
		int before = PngPrintService.getPagesPrinted();
		doc.printToPrinter(PngPrintService.NAME, null);
		doc.printTo(PngPrintService.NAME, null, null);
		// Two jobs of two pages each add four to the counter.
		assertEquals(before + 4, PngPrintService.getPagesPrinted());
		BufferedImage page = ImageIO.read(new File(dir, "page-" + (before + 2) + ".png"));
		int dark = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xff) < 64)
					dark++;
		// the 200 x 100 rectangle, at whatever scale the paper gives the 300 x 400 page; the one on
		// the layer that is not printed is left out
		assertTrue(dark > 10000 && dark < 30000, "dark pixels: " + dark);
		try {
			// An unknown printer name throws a PrinterException whose message contains that name.
			doc.printToPrinter("No such printer", null);
			fail("printed to a printer that does not exist");
		} catch (PrinterException e) {
			assertTrue(e.getMessage().contains("No such printer"));
		}
	}
}
