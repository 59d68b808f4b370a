/*
 * Reads a stencil mask's 1-bit samples and turns them into alpha: openSource decodes the stream
 * (JBIG2 through Jbig2ImageSource, other filters through the stream's own decoding) into rows read
 * by StreamRaster, and alphaTable maps samples 0 and 1 to 255 or 0 following Decode. getStencil
 * joins both in a SourceMask and has StencilImage fill the whole image in one colour.
 */
package com.solvalio.pdf.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.decode.StreamRaster;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.render.image.Jbig2ImageSource;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

/**
 * A stencil mask (ImageMask true): 1-bit samples where 0 paints in the fill colour and 1 leaves
 * the page alone (the other way round with Decode [1 0]).
 */
public class MaskImage extends RasterImage {

	public MaskImage(PdfStream stream, FontLoader context, PdfResources resources) throws PDFException {
		super(stream, context, resources);
		// Stencil samples are taken as one bit whatever the stream declares.
		bitsPerComponent = 1;
	}

	@Override
	public PixelSource openSource() throws PDFException {
		byte[] data = stream.isLastFilter("JBIG2Decode") ? Jbig2ImageSource.decodeJbig2(stream, false) : stream.getDecodedData(); //$NON-NLS-1$
		// Null data is replaced by an empty array, so StreamRaster is given a stream either way.
		return new StreamRaster(new ByteArrayInputStream(data == null ? new byte[0] : data), width, 1);
	}

	/**
	 * The alpha of sample values 0 and 1.
	 */
	private int[] alphaTable() throws PDFException {
		PdfArray decode = (PdfArray) stream.getResolved("Decode"); //$NON-NLS-1$
		// Only the first Decode entry is checked: a first value of 1, as in [1 0], inverts the
		// mask.
		boolean inverted = decode != null && decode.size() > 0 && CharUtils.toInt(decode.getResolved(0)) == 1;
		// Indexed by sample value: by default sample 0 is opaque (255) and sample 1 transparent
		// (0).
		return inverted ? new int[] { 0, 255 } : new int[] { 255, 0 };
	}

	/**
	 * The mask as an ARGB image of the fill colour where it paints, transparent elsewhere.
	 */
	public BufferedImage getStencil(Color fill) throws PDFException {
		Rectangle all = new Rectangle(0, 0, width, height);
		// Covers the whole image at its own size, with no matte.
		return StencilImage.toImage(new SourceMask(openSource(), alphaTable(), null), all, fill.getRGB());
	}

	/**
	 * The mask in black.
	 */
	@Override
	public synchronized BufferedImage getBufferedImage() throws PDFException {
		return getStencil(Color.BLACK);
	}

}
