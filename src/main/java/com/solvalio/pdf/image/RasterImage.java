package com.solvalio.pdf.image;

import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.graphics.colorspace.IccColorSpace;
import com.solvalio.graphics.colorspace.IndexedColorSpace;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.paint.PagePainter;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.render.props.ImageProperties;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;

/**
 * An image XObject (or inline image) and its decoder. Subclasses deliver the raw samples; this
 * class turns them, with Decode, Mask/SMask and the colour space, into an ARGB image.
 */
public abstract class RasterImage {
	protected PdfStream stream;
	protected FontLoader context;
	protected PdfResources resources;
	protected int width;
	protected int height;
	protected int bitsPerComponent = 8;
	protected DeviceColorSpace colorSpace = DeviceGrayColorSpace.getInstance();
	private ImageProperties properties;
	private SoftReference<BufferedImage> cached;

	protected RasterImage(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Reads Width, Height, BitsPerComponent and ColorSpace (DeviceGray when absent) of the stream.
	 */
	protected RasterImage(PdfStream stream, FontLoader context, PdfResources resources) throws PDFException {
		this(CharUtils.toInt(stream.getResolved("Width")), CharUtils.toInt(stream.getResolved("Height"))); //$NON-NLS-1$ //$NON-NLS-2$
		this.stream = stream;
		this.context = context;
		this.resources = resources;
		if (width <= 0 || height <= 0) {
			throw new PDFException("Invalid image size: " + width + " x " + height); //$NON-NLS-1$ //$NON-NLS-2$
		}
		bitsPerComponent = CharUtils.getInt(stream.getResolved("BitsPerComponent"), 8); //$NON-NLS-1$
		PdfObject cs = stream.getResolved("ColorSpace"); //$NON-NLS-1$
		if (cs != null && context != null) {
			DeviceColorSpace loaded = context.createColorSpace(cs, resources);
			if (loaded != null) {
				colorSpace = loaded;
			}
		}
	}

	/**
	 * The raw samples, row by row (getComponentCount() per pixel, bitsPerComponent bits).
	 */
	public abstract PixelSource openSource() throws PDFException;

	/**
	 * The Decode array that maps the samples, or null when the samples need no mapping.
	 */
	public float[] getDecode() throws PDFException {
		PdfArray decode = stream == null ? null : (PdfArray) stream.getResolved("Decode"); //$NON-NLS-1$
		return decode == null ? null : CharUtils.toFloatArray(decode);
	}

	/**
	 * The decoder that draws this image.
	 */
	public PdfImage toPdfImage() throws PDFException {
		return new DecodedImage(this);
	}

	/**
	 * The image as TYPE_INT_ARGB, width x height pixels, row 0 at the top. The result is cached
	 * (softly); callers must not change it.
	 */
	public synchronized BufferedImage getBufferedImage() throws PDFException {
		BufferedImage image = cached == null ? null : cached.get();
		if (image == null) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			try {
				toPdfImage().render(new PagePainter(g), new Rectangle(0, 0, width, height), 1, 1);
			} finally {
				g.dispose();
			}
			cached = new SoftReference<BufferedImage>(image);
		}
		return image;
	}

	/**
	 * The image XObject (or inline image) stream; null for a placeholder.
	 */
	public PdfStream getDictionary() {
		return stream;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getImageWidth() {
		return width;
	}

	public int getImageHeight() {
		return height;
	}

	public int getBitsPerSample() {
		return bitsPerComponent;
	}

	public int getComponentCount() {
		return colorSpace.getComponentCount();
	}

	public int getNumComponents() {
		return getComponentCount();
	}

	/**
	 * The family name of the colour space, e.g. "DeviceRGB" or "Indexed".
	 */
	public String getColorSpaceType() {
		return colorSpace.getName();
	}

	/**
	 * The java.awt.color.ColorSpace type (TYPE_GRAY, TYPE_RGB, TYPE_CMYK...) of the colours.
	 */
	public int getColorSpace() throws PDFException {
		DeviceColorSpace cs = colorSpace instanceof IndexedColorSpace ? ((IndexedColorSpace) colorSpace).getBaseColorSpace() : colorSpace;
		if (cs instanceof IccColorSpace) {
			return cs.getColorSpace().getType();
		}
		int n = cs.getComponentCount();
		return n == 1 ? ColorSpace.TYPE_GRAY : n == 4 ? ColorSpace.TYPE_CMYK : ColorSpace.TYPE_RGB;
	}

	/**
	 * The name of the last filter of the image data (the image codec), or null.
	 */
	public String getFilterType() throws PDFException {
		PdfObject filter = stream == null ? null : stream.getResolved("Filter"); //$NON-NLS-1$
		if (filter instanceof PdfArray) {
			PdfArray array = (PdfArray) filter;
			filter = array.size() == 0 ? null : array.getResolved(array.size() - 1);
		}
		return filter == null ? null : filter.asString();
	}

	/**
	 * The image's /Name, or "Image" and its object number, or null for a direct image.
	 */
	public String getSourceName() throws PDFException {
		PdfObject name = stream == null ? null : stream.getResolved("Name"); //$NON-NLS-1$
		if (name != null) {
			return name.asString();
		}
		PdfRef ref = stream == null ? null : stream.getReference();
		return ref == null ? null : "Image" + ref.getObjectNumber(); //$NON-NLS-1$
	}

	/**
	 * Where the image is in the file: its reference "n g R", or null for a direct image.
	 */
	public String getSourcePath() {
		PdfRef ref = stream == null ? null : stream.getReference();
		return ref == null ? null : ref.getObjectNumber() + " " + ref.getGeneration() + " R"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setProperties(ImageProperties properties) {
		this.properties = properties;
	}
}
