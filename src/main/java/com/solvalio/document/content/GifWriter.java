/*
 * Writes a BufferedImage to a stream in GIF format through ImageIO.
 */
package com.solvalio.document.content;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as GIF (at most 256 colours, chosen by the ImageIO writer). GIF has no
 * resolution field, so dpiX and dpiY only set the pixel size the caller rendered at.
 */
public class GifWriter {
	public static void write(OutputStream out, BufferedImage image, int dpiX, int dpiY) throws IOException {
		// ImageIO.write returns false when no installed writer accepts the format for this image
		// type; that case becomes an IOException.
		if (!ImageIO.write(image, "gif", out)) { //$NON-NLS-1$
			throw new IOException("No GIF writer available."); //$NON-NLS-1$
		}
	}
}
