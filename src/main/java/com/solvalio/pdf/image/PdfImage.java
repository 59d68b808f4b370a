/*
 * Builds the mask image for a PDF image dictionary and defines the abstract image type that
 * renderers read from. createMask prefers an SMask stream, which is decoded like a full image
 * through createImageObject with its Matte scaled to bytes. Otherwise a Mask array gives a
 * SoftMaskImage and a Mask stream a one-bit stencil. The image subclass is chosen from the
 * stream's last filter, and each result exposes its size, a PixelSource and an AlphaMask produced
 * by render.
 */
package com.solvalio.pdf.image;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.paint.PagePainter;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.render.image.GenericImageSource;
import com.solvalio.render.image.Jbig2ImageSource;
import com.solvalio.render.image.JpxImageSource;
import com.solvalio.util.Diagnostics;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public abstract class PdfImage {
	public static final String MASK_KEY = "mask"; //$NON-NLS-1$
	public static final String SMASK_KEY = "smask"; //$NON-NLS-1$
	protected static final String DECODE_KEY = "decode"; //$NON-NLS-1$

	/**
	 * Matte colour with one 0..255 value per component, or null when the stream has no Matte; set
	 * by createImageObject after construction.
	 */
	protected int[] matte;
	
	/**
	 * Two-entry decode pairs handed to StencilImage; INVERTED_DECODE swaps the ends of
	 * DEFAULT_DECODE.
	 */
	private static final int[] DEFAULT_DECODE = new int[] { 255, 0 };
	private static final int[] INVERTED_DECODE = new int[] { 0, 255 };

	public static PdfImage createMask(PdfStream imageDict, DeviceColorSpace colorSpace, FontLoader _fontmgr,
			PdfResources res) throws PDFException {
		// An SMask takes precedence: when it resolves to a stream, any Mask entry is ignored.
		PdfObject smask = imageDict.getResolved(SMASK_KEY);
		if (smask != null && smask instanceof PdfStream) {
			return createImageObject((PdfStream) smask, _fontmgr, res);
		} else {
			PdfObject maskObj = imageDict.getResolved(MASK_KEY);
			if (maskObj != null) {
				if (maskObj instanceof PdfArray) {
					return new SoftMaskImage(imageDict, colorSpace, (PdfArray) maskObj);
				} else if (maskObj instanceof PdfStream) {
					return createStencilMask((PdfStream) maskObj);
				} else if (Diagnostics.isStrict()) {
					throw new PDFException("Invalid image mask."); //$NON-NLS-1$
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/** Creates a stencil image from an image mask stream. **/
	private static PdfImage createStencilMask(PdfStream maskObject) throws PDFException {
		PdfObject bpcObj = maskObject.getResolved("BitsPerComponent"); //$NON-NLS-1$
		// A BitsPerComponent other than 1 yields no mask, with only a warning; an absent entry is
		// accepted.
		if (bpcObj != null && CharUtils.toInt(bpcObj) != 1) {
			Diagnostics.warn("Invalid BPC in image mask: " + bpcObj.toString()); //$NON-NLS-1$
			return null;
		}

		int imageWidth = CharUtils.toInt(maskObject.getResolved("Width")); //$NON-NLS-1$
		int imageHeight = CharUtils.toInt(maskObject.getResolved("Height")); //$NON-NLS-1$

		// JBIG2 data takes its decode direction from Jbig2ImageSource rather than from the Decode
		// array.
		if (maskObject.isLastFilter("JBIG2Decode")) { //$NON-NLS-1$
			int[] decode = Jbig2ImageSource.isDecodeInverted(maskObject) ? INVERTED_DECODE : DEFAULT_DECODE;

			byte[] rawImageData = Jbig2ImageSource.decodeJbig2(maskObject, false);

			imageWidth = CharUtils.toInt(maskObject.getResolved("Width")); //$NON-NLS-1$
			imageHeight = CharUtils.toInt(maskObject.getResolved("Height")); //$NON-NLS-1$

			return new StencilImage(rawImageData, imageWidth, imageHeight, decode);
		}

		int[] decode = DEFAULT_DECODE;

		if (maskObject.getResolved(DECODE_KEY) != null) {
			PdfArray decodeArray = (PdfArray) maskObject.getResolved(DECODE_KEY);
			// Only the first Decode entry is checked: 1 selects INVERTED_DECODE, anything else
			// keeps the default.
			if (CharUtils.toInt(decodeArray.getResolved(0)) == 1) {
				decode = INVERTED_DECODE;
			}
		}

		byte mask[] = maskObject.getDecodedData();

		return new StencilImage(mask, imageWidth, imageHeight, decode);
	}

	private static PdfImage createImageObject(PdfStream imageObject, FontLoader resources, PdfResources res)
			throws PDFException {
		int[] matte = null;

		PdfArray matteArray = (PdfArray) imageObject.getResolved("Matte"); //$NON-NLS-1$
		if (matteArray != null) {
			matte = new int[matteArray.size()];
			for (int i = 0; i < matte.length; i++) {
				// Matte components are scaled from 0..1 to bytes and truncated, e.g. 0.5 gives
				// 127.
				matte[i] = (int) (CharUtils.toDouble(matteArray.getResolved(i)) * 255.0);
			}
		}

		// Dispatch looks only at the last filter; both the DCTDecode and DCT names select
		// DctImage.
		if (imageObject.isLastFilter("DCTDecode") || imageObject.isLastFilter("DCT")) { //$NON-NLS-1$ //$NON-NLS-2$
			DctImageSource src = new DctImageSource(imageObject, resources, res);
			DctImage image = new DctImage(src);
			image.matte = matte;
			return image;
		} else if (imageObject.isLastFilter("JPXDecode")) { //$NON-NLS-1$

			JpxImageSource jpeg = new JpxImageSource(
					imageObject, resources, res);

			BufferedImage img = jpeg.getBufferedImage();

			// Drawing into a TYPE_BYTE_GRAY image reduces the JPX result to one byte per pixel,
			// the layout DecodedRasterImage receives.
			BufferedImage gray = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			gray.createGraphics().drawImage(img, 0, 0, null);

			// Dropping the reference lets the full decoded image be collected once the gray copy
			// exists.
			img = null;
			byte[] imgData = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();

			DecodedRasterImage ret = new DecodedRasterImage(imgData, gray.getWidth(), gray.getHeight());
			ret.matte = matte;
			return ret;
		} else if (imageObject.isLastFilter("JBIG2Decode")) { //$NON-NLS-1$
			int[] decode = Jbig2ImageSource.isDecodeInverted(imageObject) ? DEFAULT_DECODE : INVERTED_DECODE;
			byte[] rawImageData = Jbig2ImageSource.decodeJbig2(imageObject, false);
			int imageWidth = CharUtils.toInt(imageObject.getResolved("Width")); //$NON-NLS-1$
			int imageHeight = CharUtils.toInt(imageObject.getResolved("Height")); //$NON-NLS-1$
			StencilImage image = new StencilImage(rawImageData, imageWidth, imageHeight, decode);
			image.matte = matte;
			return image;
		} else {
			GenericImageSource src = new GenericImageSource(imageObject, resources, res);
			DecodedImage image = new DecodedImage(src);
			image.matte = matte;
			return image;
		}
	}

	/**
	 * Returns the array itself, not a copy; null means no matte correction.
	 */
	public int[] getMatte() {
		return matte;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract AlphaMask render(PagePainter _painter, Rectangle _rctClip, float _fltScaleX, float _fltScaleY) throws PDFException;

	public abstract PixelSource openDataSource() throws PDFException;
}
