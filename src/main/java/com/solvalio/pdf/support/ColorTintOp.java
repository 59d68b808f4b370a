package com.solvalio.pdf.support;

import com.solvalio.pdf.content.operators.ColorBlend;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * Works just like RasterOp, but it applies a color tint to every pixel.
 * 
 */
public class ColorTintOp implements BufferedImageOp {
	/**
	 * Applied to every pixel through ColorBlend.tint; it is kept as given, not copied.
	 */
	private final Color tint;

	public ColorTintOp(Color tint) {
		this.tint = tint;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		int width = src.getWidth();
		int height = src.getHeight();
		int type = src.getType();
		WritableRaster srcRaster = src.getRaster();

		if (dest == null)
			dest = createCompatibleDestImage(src, null);
		WritableRaster dstRaster = dest.getRaster();

		// One row buffer, reused for every row in both paths.
		int[] inPixels = new int[width];
		for (int y = 0; y < height; y++) {
			// For these two types the raster stores one packed ARGB or RGB int per pixel, so rows
			// are copied directly without going through the color model. Other types go through
			// getRGB and setRGB, which convert to and from default sRGB ARGB. The fast path writes
			// the same packed ints into dest, so dest must share src's int layout, which holds
			// when dest is created here from src's color model.
			if (type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB) {
				srcRaster.getDataElements(0, y, width, 1, inPixels);
				for (int x = 0; x < width; x++)
					inPixels[x] = tintPixel(inPixels[x]);
				dstRaster.setDataElements(0, y, width, 1, inPixels);
			} else {
				src.getRGB(0, y, width, 1, inPixels, 0, width);
				for (int x = 0; x < width; x++)
					inPixels[x] = tintPixel(inPixels[x]);
				dest.setRGB(0, y, width, 1, inPixels, 0, width);
			}
		}
		return dest;
	}

	/**
	 * Transform a pixel (int argb) and return a transformed pixel. The alpha
	 * component for the dest pixel is set to 1.0.
	 */
	public int tintPixel(int rgb) {
		// new Color(rgb) ignores the alpha byte, so every result is opaque. Color's float
		// constructor throws IllegalArgumentException unless each component is within 0 to 1.
		float[] result = ColorBlend.tint(new Color(rgb), tint);
		return new Color(result[0], result[1], result[2]).getRGB();
	}

	/**
	 * Return a Rectangle2D representing the bounding box that the given source
	 * should have after it is transformed by this BufferedImageOp. The
	 * coordinates of the resulting rectangle may be negative, but their sign is
	 * constrained by the nature of the operation. The result of this method is
	 * only valid for the given source; it may be different for a different
	 * source even when the same BufferedImageOp is used.
	 */
	@Override
	public Rectangle2D getBounds2D(BufferedImage src) {
		// Tinting never moves pixels, so the bounds are just the source size at the origin.
		return new Rectangle(0, 0, src.getWidth(), src.getHeight());
	}

	/**
	 * Create a BufferedImage with the right number of bands and size.
	 */
	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		if (destCM == null)
			destCM = src.getColorModel();
		// With a null destCM the result copies src's color model, which keeps the fast path in
		// filter valid.
		return new BufferedImage(destCM, destCM.createCompatibleWritableRaster(src.getWidth(), src.getHeight()),
				destCM.isAlphaPremultiplied(), null);
	}

	/**
	 * Transform a source point and store the result in a dest point.
	 */
	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D destPt) {
		if (destPt == null)
			destPt = new Point2D.Double();
		// Identity mapping, since pixel positions do not change.
		destPt.setLocation(srcPt.getX(), srcPt.getY());
		return destPt;
	}

	/**
	 * Return the rendering hints for this op.
	 */
	@Override
	public RenderingHints getRenderingHints() {
		// This op has no rendering hints.
		return null;
	}

	/**
	 * A convenience method for getting ARGB pixels from an image.
	 */
	public int[] getPixels(BufferedImage img, int x, int y, int w, int h, int[] pixels) {
		int type = img.getType();
		// Same split as in filter. When pixels is null, both calls allocate and return a new
		// array.
		if (type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB)
			return (int[]) img.getRaster().getDataElements(x, y, w, h, pixels);
		else
			return img.getRGB(x, y, w, h, pixels, 0, w);
	}

	/**
	 * A convenience method for setting ARGB pixels in an image.
	 */
	public void setPixels(BufferedImage img, int x, int y, int w, int h, int[] pixels) {
		int type = img.getType();
		if (type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB)
			img.getRaster().setDataElements(x, y, w, h, pixels);
		else
			img.setRGB(x, y, w, h, pixels, 0, w);
	}
}
