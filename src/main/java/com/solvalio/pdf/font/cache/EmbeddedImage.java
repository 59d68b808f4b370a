package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.ImageInfo;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;

/**
 * <p>
 * Image information for an image stream referenced by address. The image is
 * loaded through the owning context each time it is queried.
 */
public class EmbeddedImage extends FontObjectRef implements ImageInfo {

	/**
	 * Bind this image reference to its container and address.
	 * 
	 * @param context
	 *            the context used to load the image.
	 * @param objectAddress
	 *            the reference of the image stream.
	 */
	public EmbeddedImage(FontLoader context, PdfRef objectAddress) {
		super(context, objectAddress);
	}

	/**
	 * Return the BufferedImage of the referenced image.
	 */
	@Override
	public BufferedImage getImage() throws PDFException {
		return loadSource().getBufferedImage();
	}

	/**
	 * Return the width of the referenced image.
	 * 
	 * @return
	 */
	@Override
	public int getWidth() throws PDFException {
		return loadSource().getImageWidth();
	}

	/**
	 * Return the height of the image.
	 */
	@Override
	public int getHeight() throws PDFException {
		return loadSource().getImageHeight();
	}

	/**
	 * Return the name of the colorspace used by the image.
	 * 
	 * @return
	 */
	@Override
	public String getColorSpaceName() throws PDFException {
		return loadSource().getColorSpaceType();
	}

	/**
	 * Return the name of the filter applied to the image data.
	 * 
	 * @return
	 */
	@Override
	public String getFilterName() throws PDFException {
		return loadSource().getFilterType();
	}

	/**
	 * Return the number of bits per component.
	 * 
	 * @return
	 */
	@Override
	public int getBitsPerComponent() throws PDFException {
		return loadSource().getBitsPerSample();
	}

	/**
	 * Return the number of components used by the image.
	 * 
	 * @return
	 */
	@Override
	public int getComponentCount() throws PDFException {
		return loadSource().getNumComponents();
	}

	/**
	 * The referenced image stream.
	 */
	public PdfStream getStream() throws PDFException {
		return (PdfStream) directObject.resolve();
	}

	/**
	 * Load the referenced image stream through the owning context.
	 */
	protected RasterImage loadSource() throws PDFException {
		return context.getImage(getStream(), null);
	}
}
