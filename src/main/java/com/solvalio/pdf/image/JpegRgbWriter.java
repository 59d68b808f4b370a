/*
 * Encodes a BufferedImage with the first JPEG writer ImageIO offers, at an explicit compression
 * quality, and edits the default image metadata through the native JPEG metadata tree so that the
 * JFIF APP0 header records the pixel density in dots per inch.
 */
package com.solvalio.pdf.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;

/**
 * Writes an opaque RGB (or gray) image as a JFIF JPEG with its resolution in dots per inch.
 */
public class JpegRgbWriter {
	private static final String FORMAT = "javax_imageio_jpeg_image_1.0"; //$NON-NLS-1$

	/**
	 * quality runs from 0 (smallest file) to 1 (best image).
	 */
	public static void write(OutputStream out, BufferedImage image, int dpiX, int dpiY, float quality) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next(); //$NON-NLS-1$
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Quality is clamped: 1.5 becomes 1 and -0.2 becomes 0.
		param.setCompressionQuality(Math.min(Math.max(quality, 0), 1));
		// Default metadata depends on the image type, so it is built from the image and the same
		// param used for writing.
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(FORMAT);
		Element jfif = (Element) root.getElementsByTagName("app0JFIF").item(0); //$NON-NLS-1$
		// Without a JFIF node the writer's default density is kept.
		if (jfif != null) {
			// Unit 1 marks the densities as dots per inch, where 0 gives only an aspect ratio and
			// 2 dots per centimetre.
			jfif.setAttribute("resUnits", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			jfif.setAttribute("Xdensity", Integer.toString(dpiX)); //$NON-NLS-1$
			jfif.setAttribute("Ydensity", Integer.toString(dpiY)); //$NON-NLS-1$
			metadata.setFromTree(FORMAT, root);
		}
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, metadata), param);
		} finally {
			// The writer is disposed and the image stream closed even when writing fails.
			writer.dispose();
			ios.close();
		}
	}
}
