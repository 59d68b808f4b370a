package com.solvalio.pdf.util;

import com.solvalio.pdf.render.color.ColorMixer;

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
 * Replaces each pixel with the mix of its color and the tint color. Geometry is unchanged.
 */
public class ColorTintOp implements BufferedImageOp {

	private final Color tintColor;

	public ColorTintOp(Color tintColor) {
		this.tintColor = tintColor;
	}

	@Override
	public BufferedImage filter(BufferedImage source, BufferedImage dest) {
		int width = source.getWidth();
		int height = source.getHeight();
		int type = source.getType();
		WritableRaster sourceRaster = source.getRaster();

		if (dest == null)
			dest = createCompatibleDestImage(source, null);

		WritableRaster outRaster = dest.getRaster();
		// A single row buffer is reused for every row.
		int[] pixels = new int[width];
		for (int y = 0; y < height; y++) {

			// try to get the raster if the correct type
			if (type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB) {
				sourceRaster.getDataElements(0, y, width, 1, pixels);
				for (int x = 0; x < width; x++)
					pixels[x] = tintPixel(pixels[x]);

				outRaster.setDataElements(0, y, width, 1, pixels);
			} else {
				// Forces type to be an int array of RGB
				source.getRGB(0, y, width, 1, pixels, 0, width);
				for (int x = 0; x < width; x++)
					pixels[x] = tintPixel(pixels[x]);

				dest.setRGB(0, y, width, 1, pixels, 0, width);
			}
		}
		return dest;
	}

	public int tintPixel(int pixel) {
		// new Color(int) ignores the alpha bits and the float constructor makes an opaque color,
		// so every output pixel has alpha 255. The mixed components must lie between 0.0 and 1.0,
		// or Color throws IllegalArgumentException.
		float[] tintedArray = ColorMixer.mix(new Color(pixel), tintColor);
		Color tinted = new Color(tintedArray[0], tintedArray[1], tintedArray[2]);
		return tinted.getRGB();
	}

	@Override
	public Rectangle2D getBounds2D(BufferedImage src) {
		return new Rectangle(0, 0, src.getWidth(), src.getHeight());
	}

	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		BufferedImage image;
		if (destCM == null)
			destCM = src.getColorModel();
		
		int w = src.getWidth();
	    int h = src.getHeight();
		// The destination has the same size, and uses the source color model when destCM is null.
		image = new BufferedImage(destCM, 
				destCM.createCompatibleWritableRaster(w,  h), 
				destCM.isAlphaPremultiplied(), null);
		
		return image;
	}

	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		if (dstPt == null)
			dstPt = new Point2D.Double();
		
		// Points map to themselves because the tint does not move pixels.
		dstPt.setLocation(srcPt.getX(), srcPt.getY());
		
		return dstPt;
	}

	@Override
	public RenderingHints getRenderingHints() {
		return null;
	}
	
	/**
	 * A helper method to get pixels from the buffered image
	 * 
	 * @param src Source image to get pixels from
	 * @param x Left edge of the region
	 * @param y Top edge of the region
	 * @param w Width of the region
	 * @param h Height of the region
	 * @param tmp Temp array to store pixels
	 * @return Modified temp array of pixels
	 */
	public int[] getPixels(BufferedImage src, int x, int y, int w, int h, int[] tmp) {
		int type = src.getType();
		if ( type == BufferedImage.TYPE_INT_ARGB  || type == BufferedImage.TYPE_INT_RGB )
			return (int[])src.getRaster().getDataElements(x, y, w, h, tmp);
	    return src.getRGB(x, y, w, h, tmp, 0, w);
	}

	/**
	 * A helper method to set pixels on the buffered image
	 * 
	 * @param src Image to set pixels on
	 * @param x Left edge of the region
	 * @param y Top edge of the region
	 * @param w Width of the region
	 * @param h Height of the region
	 * @param tmp Array of pixels to write
	 */
	public void setPixels(BufferedImage src, int x, int y, int w, int h, int[] tmp) {
		int type = src.getType();
		if ( type ==  BufferedImage.TYPE_INT_ARGB  || type == BufferedImage.TYPE_INT_RGB )
			src.getRaster().setDataElements(x, y, w, h, tmp);
		else
			src.setRGB(x, y, w, h, tmp, 0, w);
    }
}
