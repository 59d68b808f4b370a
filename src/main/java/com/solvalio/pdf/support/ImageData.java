/*
 * Turns an image, decoded or not, into a PDF image XObject. readRaw loads the whole file into
 * fileBytes and takes a JPEG's frame size and density from its markers. It decodes the image with
 * ImageIO unless the JPEG has four components; read then takes the resolution from ImageIO
 * metadata for decoded images. createStream takes one of three paths: embed JPEG bytes unchanged,
 * pack 1 bit samples, or write 8 bit samples raw, Flate or re-encoded as JPEG, with a soft mask
 * for partial alpha. Resolution only sets the size in inches.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.compression.ImageParams;
import com.solvalio.pdf.objects.DetachedRef;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An image to put on a page: its pixels (and the bytes of a JPEG file, which are kept as they
 * are), its resolution, and how it is compressed (ImageParams: NONE, JPEG, BILEVEL, anything
 * else Flate). Transparency goes into a soft mask.
 */
public class ImageData {
	private BufferedImage image;
	private byte[] fileBytes;
	/**
	 * Both resolutions start at 72 and change through setDpi, the JFIF header or the image
	 * metadata.
	 */
	private int dpiX = 72;
	private int dpiY = 72;
	/**
	 * BILEVEL, JPEG and NONE are tested by name; any other value takes the Flate path.
	 */
	private int compression;
	private float quality;
	/** The frame of a JPEG file that is kept without being decoded. */
	private int jpegWidth, jpegHeight, jpegComponents;
	/**
	 * Set when an Adobe APP14 segment is found; it makes createStream add an inverting Decode
	 * array for four-component JPEGs.
	 */
	private boolean adobeMarker;

	/**
	 * @param compression
	 *            an ImageParams compression
	 * @param quality
	 *            JPEG quality, 0 to 1 (0 takes 0.8)
	 */
	public ImageData(BufferedImage image, int dpiX, int dpiY, int compression, float quality) {
		this.image = image;
		this.dpiX = dpiX;
		this.dpiY = dpiY;
		this.compression = compression;
		this.quality = quality;
	}

	/**
	 * An image at 72 DPI; null params means Flate.
	 */
	public ImageData(Image img, ImageParams params) {
		// Null params gives Flate at quality 0, which encodeJpeg would also turn into 0.8.
		this(toBufferedImage(img), 72, 72, params == null ? ImageParams.FLATE : params.getCompression(),
				params == null ? 0 : params.getQuality());
	}

	private static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		// Any image that is not already a BufferedImage is painted onto an ARGB canvas, so its
		// transparency survives for the soft mask.
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	/**
	 * Reads an image file with its resolution (72 DPI when the file gives none).
	 */
	public static ImageData read(File file) throws IOException, PDFException {
		// The stream is closed in finally, even when reading fails.
		InputStream in = new FileInputStream(file);
		try {
			return read(in);
		} finally {
			in.close();
		}
	}

	public static ImageData read(InputStream in) throws IOException, PDFException {
		ImageData data = readRaw(in);
		// The bytes are parsed again from memory because readRaw has already consumed the caller's
		// stream.
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data.fileBytes));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
		if (readers.hasNext()) {
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis);
				// an undecoded JPEG took its resolution from its JFIF header
				IIOMetadata metadata = data.image == null ? null : reader.getImageMetadata(0);
				if (metadata != null && metadata.isStandardMetadataFormatSupported()) {
					Element root = (Element) metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
					// Metadata values replace any density readJpegFrame took from a JFIF header;
					// dpi returns 72 when the tag is absent.
					data.dpiX = dpi(root, "HorizontalPixelSize");
					data.dpiY = dpi(root, "VerticalPixelSize");
				}
			} finally {
				reader.dispose();
			}
		}
		return data;
	}

	/**
	 * The resolution from a pixel size in millimetres; 72 when there is none.
	 */
	private static int dpi(Element root, String name) {
		NodeList list = root.getElementsByTagName(name);
		if (list.getLength() > 0) {
			// The standard tree gives millimetres per pixel: 0.0847 mm gives 25.4 / 0.0847 =
			// 299.9, which rounds to 300.
			float mm = Float.parseFloat(((Element) list.item(0)).getAttribute("value"));
			if (mm > 0) {
				return Math.round(25.4f / mm);
			}
		}
		return 72;
	}

	/**
	 * Reads an image without its resolution (72 DPI until setDpi).
	 * 
	 * @throws PDFException
	 *             when the data is no image that can be read
	 */
	public static ImageData readRaw(InputStream in) throws IOException, PDFException {
		ImageData data = new ImageData((BufferedImage) null, 72, 72, ImageParams.FLATE, 0);
		// The whole stream is held in memory so the bytes can be parsed twice and embedded
		// unchanged.
		data.fileBytes = StreamUtils.readAll(in);
		// a CMYK or YCCK JPEG, which the JDK does not decode right, is put on the page as it is
		if (data.isJpegFile() && data.readJpegFrame() && data.jpegComponents == 4) {
			return data;
		}
		// ImageIO.read returns null when no registered reader accepts the bytes.
		data.image = ImageIO.read(new ByteArrayInputStream(data.fileBytes));
		if (data.image == null) {
			throw new PDFException("Unsupported image format.");
		}
		return data;
	}

	/**
	 * Reads size and colour components from the frame header (SOFn) of a JPEG file, and whether
	 * an Adobe marker says its CMYK is stored inverted; false when no frame header is found.
	 */
	private boolean readJpegFrame() {
		// Scanning starts after the two-byte start marker. Each segment is FF, a marker, then a
		// big-endian length that counts itself but not the marker, hence i += 2 + length. A byte
		// other than FF where a marker belongs stops the scan, and the bound keeps the frame
		// fields up to i+9 inside the array.
		for (int i = 2; i + 9 < fileBytes.length;) {
			if ((fileBytes[i] & 0xff) != 0xff) {
				return false;
			}
			int marker = fileBytes[i + 1] & 0xff;
			int length = ((fileBytes[i + 2] & 0xff) << 8) | (fileBytes[i + 3] & 0xff);
			if (marker == 0xee && length >= 12) {
				adobeMarker = true;
			} else if (marker == 0xe0 && length >= 16 && fileBytes[i + 4] == 'J' && fileBytes[i + 11] != 0) {
				// JFIF density, in dots per inch (1) or per centimetre (2)
				double scale = fileBytes[i + 11] == 2 ? 2.54 : 1;
				// Units of 2 are per centimetre: 118 dots per centimetre times 2.54 is 299.72,
				// which rounds to 300.
				dpiX = (int) Math.round((((fileBytes[i + 12] & 0xff) << 8) | (fileBytes[i + 13] & 0xff)) * scale);
				dpiY = (int) Math.round((((fileBytes[i + 14] & 0xff) << 8) | (fileBytes[i + 15] & 0xff)) * scale);
			} else if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
				// C0 to CF are frame headers except C4, C8 and CC. After the length come
				// precision, height, width and component count.
				jpegHeight = ((fileBytes[i + 5] & 0xff) << 8) | (fileBytes[i + 6] & 0xff);
				jpegWidth = ((fileBytes[i + 7] & 0xff) << 8) | (fileBytes[i + 8] & 0xff);
				jpegComponents = fileBytes[i + 9] & 0xff;
				return jpegWidth > 0 && jpegHeight > 0;
			}
			i += 2 + length;
		}
		return false;
	}

	private boolean isJpegFile() {
		// FF D8 is the JPEG start-of-image marker.
		return fileBytes != null && fileBytes.length > 2 && (fileBytes[0] & 0xff) == 0xff && (fileBytes[1] & 0xff) == 0xd8;
	}

	public void setDpi(int dpiX, int dpiY) {
		this.dpiX = dpiX;
		this.dpiY = dpiY;
	}

	public int getPixelWidth() {
		return image == null ? jpegWidth : image.getWidth();
	}

	public int getPixelHeight() {
		return image == null ? jpegHeight : image.getHeight();
	}

	public double getWidthInches() {
		// For example, 600 pixels at 200 DPI are 3 inches.
		return (double) getPixelWidth() / dpiX;
	}

	public double getHeightInches() {
		return (double) getPixelHeight() / dpiY;
	}

	/**
	 * The image XObject. A JPEG file stays DCT encoded as it is; otherwise the samples are 1 bit
	 * gray (BILEVEL), or 8 bit gray or RGB, JPEG or Flate compressed or plain; alpha other than
	 * opaque becomes an 8 bit Flate soft mask.
	 */
	public PdfImage createStream() throws PDFException {
		int w = getPixelWidth();
		int h = getPixelHeight();
		PdfImage stream = new PdfImage(w, h, dpiX, dpiY);
		stream.put("Type", new PdfName("XObject"));
		stream.put("Subtype", new PdfName("Image"));
		stream.put("Width", new PdfInteger(w));
		stream.put("Height", new PdfInteger(h));
		if (image == null) {
			// an undecoded JPEG: its own colour components, CMYK inverted under an Adobe marker
			stream.put("ColorSpace", new PdfName(jpegComponents == 4 ? "DeviceCMYK" : jpegComponents == 1 ? "DeviceGray" : "DeviceRGB"));
			stream.put("BitsPerComponent", new PdfInteger(8));
			if (jpegComponents == 4 && adobeMarker) {
				// Each component gets [1 0], mapping stored 0 to 1 and 255 to 0, which undoes the
				// inversion.
				PdfArray decode = new PdfArray();
				for (int i = 0; i < 4; i++) {
					decode.add(new PdfInteger(1));
					decode.add(new PdfInteger(0));
				}
				stream.put("Decode", decode);
			}
			stream.setEncodedData(fileBytes, PdfStream.DCT_DECODE);
			return stream;
		}
		boolean gray = image.getColorModel().getNumColorComponents() == 1;
		// A decoded JPEG file is embedded as its original bytes unless bilevel output is asked for
		// or it has four colour components; the quality setting and JPEG or Flate choice are then
		// not applied.
		if (isJpegFile() && compression != ImageParams.BILEVEL && image.getColorModel().getNumColorComponents() != 4) {
			stream.put("ColorSpace", new PdfName(gray ? "DeviceGray" : "DeviceRGB"));
			stream.put("BitsPerComponent", new PdfInteger(8));
			stream.setEncodedData(fileBytes, PdfStream.DCT_DECODE);
			return stream;
		}
		// One ARGB int per pixel, row by row, in the default sRGB model.
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		byte[] samples;
		if (compression == ImageParams.BILEVEL) {
			// Rows are padded to whole bytes: a width of 10 takes 2 bytes, with the last 6 bits
			// left 0.
			int rowBytes = (w + 7) / 8;
			samples = new byte[rowBytes * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// A set bit is white in 1 bit DeviceGray, so pixels with luminance below 128
					// stay 0, which is black. The leftmost pixel is the high bit.
					if (luminance(argb[y * w + x]) >= 128) {
						samples[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
					}
				}
			}
			stream.put("ColorSpace", new PdfName("DeviceGray"));
			stream.put("BitsPerComponent", new PdfInteger(1));
			stream.setFlateData(samples);
			return stream;
		}
		stream.put("ColorSpace", new PdfName(gray ? "DeviceGray" : "DeviceRGB"));
		stream.put("BitsPerComponent", new PdfInteger(8));
		if (compression == ImageParams.JPEG) {
			stream.setEncodedData(encodeJpeg(gray, argb), PdfStream.DCT_DECODE);
		} else {
			// RGB takes three bytes per pixel in R, G, B order; the byte casts keep the low 8 bits
			// of each shift.
			samples = new byte[w * h * (gray ? 1 : 3)];
			int i = 0;
			for (int p = 0; p < argb.length; p++) {
				if (gray) {
					samples[i++] = (byte) luminance(argb[p]);
				} else {
					samples[i++] = (byte) (argb[p] >> 16);
					samples[i++] = (byte) (argb[p] >> 8);
					samples[i++] = (byte) argb[p];
				}
			}
			if (compression == ImageParams.NONE) {
				stream.setRawData(samples);
			} else {
				stream.setFlateData(samples);
			}
		}
		if (image.getColorModel().hasAlpha()) {
			byte[] alpha = new byte[w * h];
			// The mask is added only when some pixel has alpha below 255, so a fully opaque ARGB
			// image gets none.
			boolean opaque = true;
			for (int p = 0; p < argb.length; p++) {
				alpha[p] = (byte) (argb[p] >>> 24);
				opaque &= alpha[p] == (byte) 0xff;
			}
			if (!opaque) {
				PdfStream mask = new PdfStream();
				mask.put("Type", new PdfName("XObject"));
				mask.put("Subtype", new PdfName("Image"));
				mask.put("Width", new PdfInteger(w));
				mask.put("Height", new PdfInteger(h));
				mask.put("ColorSpace", new PdfName("DeviceGray"));
				mask.put("BitsPerComponent", new PdfInteger(8));
				mask.setFlateData(alpha);
				stream.put("SMask", new DetachedRef(mask));
			}
		}
		return stream;
	}

	/**
	 * The colour channels without their alpha, which the soft mask holds.
	 */
	private byte[] encodeJpeg(boolean gray, int[] argb) throws PDFException {
		int w = image.getWidth();
		int h = image.getHeight();
		// setRGB converts the ARGB values into the target type, dropping alpha and, for gray,
		// reducing to one channel.
		BufferedImage opaque = new BufferedImage(w, h, gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		opaque.setRGB(0, 0, w, h, argb, 0, w);
		// next() throws NoSuchElementException if no JPEG writer is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Qualities outside (0, 1] fall back to 0.8, so the default 0 gives 0.8.
			param.setCompressionQuality(quality <= 0 || quality > 1 ? 0.8f : quality);
			writer.setOutput(ios);
			writer.write(null, new IIOImage(opaque, null, null), param);
			// Closing flushes the cached output into out before its bytes are taken.
			ios.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new PDFException("Error encoding JPEG image: " + e.getMessage());
		} finally {
			writer.dispose();
		}
	}

	private static int luminance(int rgb) {
		// The weights 0.299, 0.587 and 0.114 are written in thousandths. White gives 255, and pure
		// red gives 255 * 299 / 1000 = 76.
		return (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
	}
}
