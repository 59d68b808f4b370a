/*
 * Writes a BufferedImage as PNG with its resolution stored in a pHYs chunk, using the ImageIO PNG
 * writer and the native PNG metadata tree.
 */
package com.solvalio.document.content;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as PNG with its resolution (pHYs chunk).
 */
public class PngWriter {
	private static final String FORMAT = "javax_imageio_png_1.0"; //$NON-NLS-1$

	public static void write(OutputStream out, BufferedImage image, int dpiX, int dpiY) throws IOException {
		// next() throws NoSuchElementException when no PNG writer is installed.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next(); //$NON-NLS-1$
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
		IIOMetadataNode phys = new IIOMetadataNode("pHYs"); //$NON-NLS-1$
		// pHYs counts pixels per metre: 300 dpi / 0.0254 = 11811.02, stored as 11811.
		phys.setAttribute("pixelsPerUnitXAxis", Long.toString(Math.round(dpiX / 0.0254))); //$NON-NLS-1$
		phys.setAttribute("pixelsPerUnitYAxis", Long.toString(Math.round(dpiY / 0.0254))); //$NON-NLS-1$
		phys.setAttribute("unitSpecifier", "meter"); //$NON-NLS-1$ //$NON-NLS-2$
		IIOMetadataNode root = new IIOMetadataNode(FORMAT);
		root.appendChild(phys);
		// mergeTree adds pHYs to the writer's default metadata and keeps the other entries of the
		// default tree.
		metadata.mergeTree(FORMAT, root);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(new IIOImage(image, null, metadata));
		} finally {
			// dispose and close run even when the write fails; closing the image stream flushes it
			// into out but leaves out open.
			writer.dispose();
			ios.close();
		}
	}
}
