/*
 * Writes a multi-frame TIFF through the ImageIO TIFF writer. The constructor finds the writer,
 * opens an image stream on the output, sets compression once in a shared ImageWriteParam and
 * starts the write sequence. Each addPage then writes one frame with resolution metadata, and
 * close ends the sequence and releases the writer. Calls must run in that order: constructor, any
 * number of addPage, then close. The static write runs the same sequence for a single image.
 */
package com.solvalio.document.content;

import com.solvalio.pdf.TIFFOptions;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes images as TIFF through the ImageIO TIFF writer: one frame per added page, with the
 * resolution and compression of the options ("CCITT T.6" and the other CCITT schemes make the
 * frames black and white; null or "None" writes them uncompressed). Pages are written as they
 * are added, so a long document is not held in memory.
 */
public class TiffWriter {
	private static final String STANDARD = "javax_imageio_1.0"; //$NON-NLS-1$

	/**
	 * Held open between the constructor and close, because prepareWriteSequence and
	 * endWriteSequence bracket all the frames.
	 */
	private ImageWriter writer;
	private ImageOutputStream ios;
	/**
	 * Shared by every frame, so all pages use the compression chosen in the constructor.
	 */
	private ImageWriteParam param;
	private TIFFOptions options;

	public TiffWriter(OutputStream out, TIFFOptions options) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff"); //$NON-NLS-1$
		if (!writers.hasNext()) {
			throw new IOException("No TIFF writer available."); //$NON-NLS-1$
		}
		this.options = options;
		writer = writers.next();
		ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		param = writer.getDefaultWriteParam();
		String compression = options.getCompression();
		if (compression == null || compression.equalsIgnoreCase("None")) { //$NON-NLS-1$
			param.setCompressionMode(ImageWriteParam.MODE_DISABLED);
		} else {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// The name must be one the writer lists in its compression types, otherwise
			// ImageWriteParam throws IllegalArgumentException.
			param.setCompressionType(compression);
		}
		// No stream metadata is given. This call must come before the first writeToSequence.
		writer.prepareWriteSequence(null);
	}

	/**
	 * Writes one image as a TIFF file.
	 */
	public static void write(OutputStream out, BufferedImage image, TIFFOptions options) throws IOException {
		TiffWriter tiff = new TiffWriter(out, options);
		tiff.addPage(image);
		tiff.close();
	}

	public void addPage(BufferedImage page) throws IOException {
		BufferedImage image = page;
		String compression = options.getCompression();
		// CCITT schemes accept only bilevel data, so any other image is redrawn onto a 1-bit
		// image. An image that is already TYPE_BYTE_BINARY is written as it is.
		if (compression != null && compression.startsWith("CCITT") && image.getType() != BufferedImage.TYPE_BYTE_BINARY) { //$NON-NLS-1$
			image = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			// The white background fills transparent pixels before the 1-bit image thresholds
			// them, so transparent areas come out white rather than black.
			image.createGraphics().drawImage(page, 0, 0, Color.WHITE, null);
		}
		// Built from the param so that the default metadata matches the chosen compression.
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
		IIOMetadataNode dimension = new IIOMetadataNode("Dimension"); //$NON-NLS-1$
		// Both axes use the single DPI of the options.
		dimension.appendChild(pixelSize("HorizontalPixelSize", options.getDPI())); //$NON-NLS-1$
		dimension.appendChild(pixelSize("VerticalPixelSize", options.getDPI())); //$NON-NLS-1$
		IIOMetadataNode root = new IIOMetadataNode(STANDARD);
		root.appendChild(dimension);
		metadata.mergeTree(STANDARD, root);
		writer.writeToSequence(new IIOImage(image, null, metadata), param);
	}

	/**
	 * Ends the file and writes all of it to the output stream, which stays open (closing the
	 * image stream writes what it holds; flushing writes only what lies before its position).
	 */
	public void close() throws IOException {
		try {
			// dispose and close run even when ending the sequence fails.
			writer.endWriteSequence();
		} finally {
			writer.dispose();
			ios.close();
		}
	}

	private static IIOMetadataNode pixelSize(String name, int dpi) {
		IIOMetadataNode node = new IIOMetadataNode(name);
		// The standard metadata gives millimetres per pixel: 300 dpi gives 25.4 / 300 = 0.0847.
		node.setAttribute("value", Double.toString(25.4 / dpi)); //$NON-NLS-1$
		return node;
	}
}
