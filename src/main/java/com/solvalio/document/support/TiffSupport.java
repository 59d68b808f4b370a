/*
 * Two static helpers. readDpi takes the resolution from the standard image metadata tree, and
 * write renders every page and passes it to a TiffWriter.
 */
package com.solvalio.document.support;

import com.solvalio.document.PdfDocument;
import com.solvalio.document.content.TiffWriter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TIFFOptions;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TIFF helpers: the resolution of a TIFF image, and writing a document as a multi-page TIFF.
 */
public class TiffSupport {
	/**
	 * The horizontal and vertical resolution in DPI, from the standard image metadata; 72 where
	 * it is not given.
	 */
	public static int[] readDpi(IIOMetadata metadata) {
		// Each axis keeps 72 unless its metadata gives a usable value.
		int[] dpi = { 72, 72 };
		// This is the standard metadata format, whose HorizontalPixelSize and VerticalPixelSize
		// hold millimetres per pixel.
		Element root = (Element) metadata.getAsTree("javax_imageio_1.0");
		String[] names = { "HorizontalPixelSize", "VerticalPixelSize" };
		for (int i = 0; i < 2; i++) {
			NodeList list = root.getElementsByTagName(names[i]);
			if (list.getLength() > 0) {
				try {
					float mmPerPixel = Float.parseFloat(((Element) list.item(0)).getAttribute("value"));
					// Example: 0.254 mm per pixel gives 25.4 / 0.254 = 100 DPI. A zero, negative
					// or unparsable value keeps 72.
					if (mmPerPixel > 0)
						dpi[i] = Math.round(25.4f / mmPerPixel);
				} catch (NumberFormatException x) {
					// keep 72
				}
			}
		}
		return dpi;
	}

	/**
	 * Writes every page, rendered at the options' DPI, as one frame of a TIFF file.
	 */
	public static void write(OutputStream out, PdfDocument document, TIFFOptions options) throws PDFException, IOException {
		TiffWriter tiff = new TiffWriter(out, options);
		for (int i = 0; i < document.getPageCount(); i++) {
			// Pages are rendered one at a time at the DPI from the options and added in page
			// order, so page i becomes frame i.
			tiff.addPage(document.getPageAt(i).getImage(options.getDPI()));
		}
		tiff.close();
	}
}
