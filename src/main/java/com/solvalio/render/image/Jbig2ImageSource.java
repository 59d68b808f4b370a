/*
 * Decodes a JBIG2Decode image into 1-bit rows. The constructor checks BitsPerComponent and reads
 * Decode; getDecodedData runs decodeJbig2 on first need, which finds the DecodeParms belonging to
 * the JBIG2Decode filter, prepends any JBIG2Globals stream, reads the first image and inverts the
 * bytes for a [1 0] Decode. openSource wraps the cached bytes in a fresh stream, and
 * getBufferedImage returns a BlankImage of the same size when decoding fails.
 */
package com.solvalio.render.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.image.PixelSource;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.decode.StreamRaster;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.util.Diagnostics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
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
public class Jbig2ImageSource extends RasterImage {
	/**
	 * DecodeParms key of the stream that holds segments shared by several images.
	 */
	private static final String JBIG2_GLOBALS = "JBIG2Globals"; //$NON-NLS-1$
	/**
	 * Null until the first decode; read and written only inside the synchronized getDecodedData.
	 */
	private SoftReference<byte[]> cachedData;
	/**
	 * Fixed in the constructor and passed to every decode, including repeats after the cache is
	 * cleared.
	 */
	private boolean invertDecode = false;

	public Jbig2ImageSource(PdfStream imgDict, FontLoader context, PdfResources resources) throws PDFException {
		super(imgDict, context, resources);

		// check for invalid BPC value
		PdfObject bpcObj = imgDict.get("BitsPerComponent");
		// BitsPerComponent may be absent. When it is present, only 1 is accepted.
		if (bpcObj != null) {
			// For example, BitsPerComponent 8 stops construction with a PDFException.
			if (bpcObj.intValue() != 1) {
				throw new PDFException("Invalid BPC value in JBIG2 image: " + bpcObj.asString()); //$NON-NLS-1$
			}
		}

		// Set even when the entry is absent, so the raster always reads one bit per pixel.
		bitsPerComponent = 1;
		invertDecode = isDecodeInverted(imgDict);
	}

	/**
	 * True only when Decode starts with 1 then 0. A missing Decode or any other pair gives false.
	 */
	public static boolean isDecodeInverted(PdfStream imgDict) throws PDFException {
		// Only the first two entries are compared, exactly: Decode [1 0] gives true, [0 1] or [1
		// 0.5] gives false.
		if (imgDict.get("Decode") != null) {
			PdfArray darr = (PdfArray) imgDict.get("Decode");
			if (darr.size() >= 2 && CharUtils.toDouble(darr.get(0)) == 1.0 && CharUtils.toDouble(darr.get(1)) == 0.0) {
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

			// DecodeParms must also be an array here; a single dictionary beside a Filter array
			// yields null.
			if (params instanceof PdfArray) {
				PdfArray paramsList = (PdfArray) params;

				// find the correct parms
				for (int i = 0; i < filterList.size(); i++) {
					if (filterList.get(i).equalsString("JBIG2Decode")) {
						index = i;
						break;
					}
				}

				if (index == -1) {
					// no params available
					return null;
				}

				// The size check keeps a short DecodeParms array from being indexed past its end.
				if (paramsList.size() > index && paramsList.get(index) != null && paramsList.get(index) instanceof PdfDictionary) {
					return (PdfDictionary) paramsList.get(index);
				}
			}
		} else if (pdfFilter instanceof PdfName) {
			if (((PdfName) pdfFilter).equalsString("JBIG2Decode")) {
				// Null when DecodeParms is absent, which decodeJbig2 treats as no globals.
				return (PdfDictionary) imgDict.get("DecodeParms");
			}
		}

		return null;
	}

	/**
	 * Synchronized so concurrent callers share one decode and one cache entry.
	 */
	private synchronized byte[] getDecodedData() throws PDFException {
		// The garbage collector may have cleared the soft reference, in which case the image is
		// decoded again.
		if (cachedData != null) {
			byte[] data = cachedData.get();
			if (data != null) {
				return data;
			}
		}

		byte[] data = decodeJbig2(stream, invertDecode);

		// A new reference on each decode; the bytes stay reachable for as long as a caller holds
		// them.
		cachedData = new SoftReference<byte[]>(data);

		return data;
	}

	/**
	 * Static, so a decode needs only the stream and the invert flag. The returned array is the
	 * raster buffer of the decoded image, already inverted when asked.
	 */
	public static byte[] decodeJbig2(PdfStream pdfStream, boolean invertDecode) throws PDFException {

		try {
			PdfStream jbig2Globals = null;

			// Globals come only from the DecodeParms matched to JBIG2Decode; without them the
			// image data is read alone.
			PdfDictionary jbig2DecodeParms = findJbig2DecodeParms(pdfStream);
			if (jbig2DecodeParms != null) {
				jbig2Globals = (PdfStream) jbig2DecodeParms.get(JBIG2_GLOBALS);
			}

			// A new reader on every call, so concurrent static calls share no reader state.
			JBIG2ImageReaderSpi reader = new JBIG2ImageReaderSpi();
			JBIG2ImageReader jbig2reader = new JBIG2ImageReader(reader);
			JBIG2ReadParam readParam = jbig2reader.getDefaultReadParam();

			ImageInputStream iis = null;
			if (jbig2Globals != null) {
				// The globals stream goes ahead of the image data so the reader sees the shared
				// segments first.
				SequenceInputStream sis = new SequenceInputStream(jbig2Globals.getDecodedStream(), pdfStream.openUntilFilter("JBIG2Decode"));
				iis = ImageIO.createImageInputStream(sis);
			} else {
				// openUntilFilter supplies the data up to the JBIG2Decode step, leaving that step
				// to the JBIG2 reader.
				iis = ImageIO.createImageInputStream(pdfStream.openUntilFilter("JBIG2Decode"));
			}

			jbig2reader.setInput(iis);

			BufferedImage image = null;
			try {
				// Only the first image of the stream is read, and any failure of the reader is
				// wrapped in a PDFException.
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
			// IOExceptions from building the input streams end here as well.
			throw new PDFException("Error reading JBIG2 image.", e); //$NON-NLS-1$
		}
	}

	/**
	 * Each call wraps the cached bytes in a new stream, so every source starts at the first row.
	 */
	@Override
	public PixelSource openSource() throws PDFException {
		// Rows are width pixels at bitsPerComponent bits each.
		return new StreamRaster(new ByteArrayInputStream(getDecodedData()), width,
				bitsPerComponent);
	}

	/**
	 * Decode was applied while decoding.
	 */
	@Override
	public float[] getDecode() {
		return null;
	}

	/**
	 * Shares the object lock with getDecodedData.
	 */
	@Override
	public synchronized BufferedImage getBufferedImage() {
		try {
			// Only a PDFException is caught; other exceptions still reach the caller.
			return super.getBufferedImage();
		} catch (PDFException e) {
			Diagnostics.logError(e);
		}
		// On decode failure, the error is logged and a placeholder of the same size is returned.
		return BlankImage.create(getWidth(), getHeight()).getBufferedImage();
	}
}
