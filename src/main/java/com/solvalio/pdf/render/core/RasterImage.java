package com.solvalio.pdf.render.core;

import com.solvalio.graphics.image.BitmapFrame;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ObjectRef;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.render.ImageSource;

import java.awt.image.BufferedImage;

/**
 * Image content object whose image, width and height are taken from the
 * bitmap decoded from its dictionary.
 */
public class RasterImage extends ContentObject implements ImageSource {

	public RasterImage(RenderContext rcontx, ObjectRef ref) {
		super(rcontx, ref);
	}

	/**
	 * @return the extracted image
	 */
	@Override
	public BufferedImage getBufferedImage() throws PDFException {
		return loadRaster().getImage();
	}

	/**
	 * @return the width of the image
	 */
	@Override
	public int getWidth() throws PDFException {
		return loadRaster().getWidth();
	}

	/**
	 * @return the height of the image
	 */
	@Override
	public int getHeight() throws PDFException {
		return loadRaster().getHeight();
	}
	
	/**
	 * Decodes the image dictionary of this object.
	 * @return a BitmapFrame object representing the image
	 * @throws PDFException
	 */
	protected BitmapFrame loadRaster() throws PDFException {
		return PageRenderer.createBitmap((PdfDictionary)source.getObject(), null);
	}
}
