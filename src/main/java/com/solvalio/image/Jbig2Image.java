package com.solvalio.image;

import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.GrayColorSpaces;
import com.solvalio.render.color.IndexedColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.image.ColorConverter;
import com.solvalio.pdf.image.PdfImage;
import com.solvalio.pdf.image.PreparedRaster;
import com.solvalio.pdf.image.RasterReader;
import com.solvalio.pdf.image.ScaledRaster;
import com.solvalio.pdf.graphics.GraphicsContext;
import com.solvalio.pdf.content.context.AnnotationContext;
import com.solvalio.pdf.content.context.ContentResources;
import com.solvalio.pdf.util.PdfUtil;
import com.solvalio.pdf.decode.StreamRaster;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.log.Log;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.lang.ref.SoftReference;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.apache.pdfbox.jbig2.JBIG2ReadParam;

/**
 * JBIG2 image of 1-bit pixels, decoded with the PDFBox JBIG2 reader. Decoded bytes are held
 * through a soft reference and decoded again once they are collected.
 */
public class Jbig2Image extends PdfImage {
	private static final String JBIG2_GLOBALS = "JBIG2Globals"; //$NON-NLS-1$
	private SoftReference<byte[]> cachedData;
	private boolean invertDecode = false;

	private static final byte[] palette = new byte[] { 0, (byte) 0xFF };
	/**
	 * Two-entry palette: bit 0 maps to black and bit 1 maps to white.
	 */
	private static final ColorModel colorModel = new IndexColorModel(1, 2, palette, palette, palette);

	public Jbig2Image(PdfStream imgDict, ContentResources cpr, AnnotationContext acon) throws PDFException {
		super(imgDict, cpr, acon);

		// check for invalid BPC value
		PdfObject bpcObj = imgDict.get("BitsPerComponent");
		// BitsPerComponent may be absent. When it is present, only 1 is accepted.
		if (bpcObj != null) {
			if (bpcObj.intValue() != 1) {
				throw new PDFException("Invalid BPC value in JBIG2 image: " + bpcObj.asString()); //$NON-NLS-1$
			}
		}

		invertDecode = isDecodeInverted(imgDict);
	}

	/**
	 * True only when Decode starts with 1 then 0. A missing Decode or any other pair gives false.
	 */
	public static boolean isDecodeInverted(PdfStream imgDict) throws PDFException {
		if (imgDict.get("Decode") != null) {
			PdfArray darr = (PdfArray) imgDict.get("Decode");
			if (darr.size() >= 2 && PdfUtil.toNumber(darr.get(0)) == 1.0 && PdfUtil.toNumber(darr.get(1)) == 0.0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * With a Filter array, the DecodeParms entry at the same index as JBIG2Decode is used. Null
	 * comes back when there is no match, DecodeParms is not an array, or that entry is not a
	 * dictionary.
	 */
	private static PdfDictionary findJbig2DecodeParms(PdfStream imgDict) throws PDFException {
		PdfObject pdfFilter = imgDict.get("Filter");
		if (pdfFilter instanceof PdfArray) {
			PdfArray filterList = (PdfArray) pdfFilter;
			int index = -1;

			PdfObject params = imgDict.get("DecodeParms");

			if (params instanceof PdfArray) {
				PdfArray paramsList = (PdfArray) params;

				// find the correct parms
				for (int i = 0; i < filterList.size(); i++) {
					if (filterList.get(i).nameEquals("JBIG2Decode")) {
						index = i;
						break;
					}
				}

				if (index == -1) {
					// no params available
					return null;
				}

				if (paramsList.size() > index && paramsList.get(index) != null && paramsList.get(index) instanceof PdfDictionary) {
					return (PdfDictionary) paramsList.get(index);
				}
			}
		} else if (pdfFilter instanceof PdfName) {
			if (((PdfName) pdfFilter).nameEquals("JBIG2Decode")) {
				return (PdfDictionary) imgDict.get("DecodeParms");
			}
		}

		return null;
	}

	@Override
	public int getImageType() {
		return 1;
	}

	/**
	 * Synchronized so concurrent callers share one decode and one cache entry.
	 */
	private synchronized byte[] getDecodedData() throws PDFException {
		if (cachedData != null) {
			byte[] data = cachedData.get();
			if (data != null) {
				return data;
			}
		}

		byte[] data = decodeJbig2(imageStream, invertDecode);

		cachedData = new SoftReference<byte[]>(data);

		return data;
	}

	public static byte[] decodeJbig2(PdfStream pdfStream, boolean invertDecode) throws PDFException {

		try {
			PdfStream jbig2Globals = null;

			PdfDictionary jbig2DecodeParms = findJbig2DecodeParms(pdfStream);
			if (jbig2DecodeParms != null) {
				jbig2Globals = (PdfStream) jbig2DecodeParms.get(JBIG2_GLOBALS);
			}

			JBIG2ImageReaderSpi reader = new JBIG2ImageReaderSpi();
			JBIG2ImageReader jbig2reader = new JBIG2ImageReader(reader);
			JBIG2ReadParam readParam = jbig2reader.getDefaultReadParam();

			ImageInputStream iis = null;
			if (jbig2Globals != null) {
				// The globals stream goes ahead of the image data so the reader sees the shared
				// segments first.
				SequenceInputStream sis = new SequenceInputStream(jbig2Globals.getInputStream(), pdfStream.getStreamBeforeFilter("JBIG2Decode"));
				iis = ImageIO.createImageInputStream(sis);
			} else {
				iis = ImageIO.createImageInputStream(pdfStream.getStreamBeforeFilter("JBIG2Decode"));
			}

			jbig2reader.setInput(iis);

			BufferedImage image = null;
			try {
				image = jbig2reader.read(0, readParam);
			} catch (Exception e) {
				throw new PDFException("Could not read JBIG2 image", e); //$NON-NLS-1$
			}
			// Relies on a byte-backed raster. Inverting edits it in place; XOR 0xFF flips all
			// eight pixels of a byte, e.g. 10110000 becomes 01001111.
			DataBufferByte data = (DataBufferByte) image.getRaster().getDataBuffer();
			byte[] byteData = data.getData();

			if (invertDecode) {
				for (int i = 0; i < byteData.length; i++) {
					byteData[i] = (byte) (byteData[i] ^ 0xFF);
				}

				return byteData;
			} else {
				return byteData;
			}
		} catch (IOException e) {
			throw new PDFException("Error reading JBIG2 image.", e); //$NON-NLS-1$
		}
	}

	@Override
	public RasterReader getRaster() throws PDFException {
		// Rows are width pixels at bitsPerComponent bits each.
		return new StreamRaster(new ByteArrayInputStream(getDecodedData()), width,
				bitsPerComponent);
	}

	@Override
	public ColorSpace getColorSpace() {
		return GrayColorSpaces.getInstance();
	}

	@Override
	protected PreparedRaster prepareRaster(GraphicsContext gc, Rectangle destRect, float scaleX, float scaleY) throws PDFException {

		RasterReader raster = getRaster();
		// With an Indexed space the 1-bit values are palette indices, expanded to the base space.
		// Otherwise the raster is treated as gray.
		if (imageColorSpace instanceof IndexedColorSpace) {

			ColorSpace colorSpace = ((IndexedColorSpace) imageColorSpace).getBaseColorSpace();
			RasterReader indexed = new IndexedRaster(raster, (IndexedColorSpace) imageColorSpace);

			// At full scale the raster is only cropped to destRect; any other scale is resampled.
			if (scaleX == 1.0f && scaleY == 1.0f) {
				indexed.setRegion(destRect);
				return new PreparedRaster(indexed, imageColorSpace, new ColorConverter(colorSpace));
			}

			ScaledRaster downsample = ScaledRaster.create(indexed, destRect, scaleX, scaleY);
			return new PreparedRaster(downsample, imageColorSpace, new ColorConverter(colorSpace));
		}

		GrayColorSpaces colorSpace = GrayColorSpaces.getInstance();

		// check if we are rendering at full scale (don't downsample)
		if (scaleX == 1.0f && scaleY == 1.0f) {
			raster.setRegion(destRect);
			return new PreparedRaster(raster, colorSpace, new ColorConverter(colorSpace));
		}

		ScaledRaster downsample = ScaledRaster.create(raster, destRect, scaleX, scaleY);
		return new PreparedRaster(downsample, colorSpace, new ColorConverter(colorSpace));
	}

	@Override
	public synchronized BufferedImage getImage() {
		try {
			byte[] data = getDecodedData();
			// Packs 1 bit per pixel over the cached array without copying it, so writes to the
			// returned image also change the cache.
			WritableRaster wr = Raster.createPackedRaster(new DataBufferByte(data, data.length), getPixelWidth(), getPixelHeight(), 1, null);
			return new BufferedImage(colorModel, wr, false, null);
		} catch (PDFException e) {
			Log.error(e);
		}
		// On decode failure, the error is logged and a placeholder of the same size is returned.
		return PlaceholderImage.createPlaceholder(getWidth(), getHeight()).getImage();
	}

	@Override
	protected void render(GraphicsContext gc, float scaleX, float scaleY) throws PDFException {
		// Without a mask the full decoded image is drawn; with a mask the scaled raster path is
		// used.
		if (mask == null) {
			drawImage(gc, getImage());
		} else {
			renderScaled(gc, scaleX, scaleY);
		}
	}
}
