/*
 * Reads image samples by running the stream through its own filters and handing the decoded bytes
 * to a StreamRaster.
 */
package com.solvalio.render.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.decode.StreamRaster;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.image.PixelSource;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfStream;

/**
 * An image whose samples come straight from the stream's filters (none, Flate or LZW with
 * predictors, RunLength, ASCII filters, CCITTFax).
 */
public class GenericImageSource extends RasterImage {

	public GenericImageSource(PdfStream stream, FontLoader context, PdfResources resources) throws PDFException {
		super(stream, context, resources);
	}

	@Override
	public PixelSource openSource() throws PDFException {
		// Opens a fresh decoded stream on each call; the raster is shaped by the image width, the
		// colour space's component count and the bitsPerComponent set during construction.
		return new StreamRaster(stream.getDecodedStream(), width, colorSpace.getComponentCount(), bitsPerComponent);
	}
}
