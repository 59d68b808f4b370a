/*
 * Graphics object for an image XObject, whose bounds and movement come from ObjectPgo. Redaction
 * builds a new RGB image with the covered pixels blacked out and stores it as a fresh image
 * stream. It then names that stream in the owning context and points the image operator at it.
 */
package com.solvalio.graphics.edit;

import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.ImageElement;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.util.Diagnostics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

/**
 * An image XObject.
 */
public class ImagePgo extends ObjectPgo {
	public ImagePgo(ImageElement element, GraphicsState g, RenderContext resources, List<ContentOperator> content,
			Vector<GraphicsObject> pgos, PgoListener listener) {
		super(element, g, resources, content, pgos, listener);
	}

	/**
	 * Blacks out the pixels under the area (display space): the image is replaced by a copy
	 * without them, which the operator then names.
	 */
	public void redact(Rectangle2D area) {
		ImageElement image = (ImageElement) element;
		try {
			BufferedImage src = image.getImage().getBufferedImage();
			int w = src.getWidth(), h = src.getHeight();
			AffineTransform toPixels = new AffineTransform(graphicsState.ctm);
			// An image fills the unit square of user space with row 0 at the top: this matrix maps
			// pixel (x, y) to (x/w, 1 - y/h) before the CTM, so inverting the whole chain takes
			// the display area to pixel coordinates.
			toPixels.concatenate(new AffineTransform(1.0 / w, 0, 0, -1.0 / h, 0, 1));
			Rectangle r = toPixels.createInverse().createTransformedShape(area).getBounds();
			// Clipped to the image; an area that misses the image leaves it untouched.
			r = r.intersection(new Rectangle(0, 0, w, h));
			if (r.isEmpty())
				return;
			// Painted onto white in a format without alpha, so transparent pixels end up white
			// before the black box is drawn.
			BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = copy.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			g.drawImage(src, 0, 0, null);
			g.setColor(Color.black);
			g.fill(r);
			g.dispose();
			byte[] rgb = new byte[w * h * 3];
			int[] row = new int[w];
			// Packs the pixels row by row, top first, as three bytes R, G, B, matching the 8-bit
			// DeviceRGB stream below; k runs up to w·h·3.
			for (int y = 0, k = 0; y < h; y++) {
				copy.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					rgb[k++] = (byte) (row[x] >> 16);
					rgb[k++] = (byte) (row[x] >> 8);
					rgb[k++] = (byte) row[x];
				}
			}
			PdfStream s = new PdfStream();
			s.put("Type", new PdfName("XObject"));
			s.put("Subtype", new PdfName("Image"));
			s.put("Width", new PdfInteger(w));
			s.put("Height", new PdfInteger(h));
			s.put("ColorSpace", new PdfName("DeviceRGB"));
			s.put("BitsPerComponent", new PdfInteger(8));
			s.setFlateData(rgb);
			// The stream gets its resource name from the context before the replacement image is
			// loaded.
			image.setResourceName(resources.getNameForRef(s));
			RasterImage redacted = resources.getDocument().getLayerContext().getImage(s, null);
			// The operator keeps its old image if the document returns none for the stream.
			if (redacted != null)
				image.setImage(redacted);
		} catch (NoninvertibleTransformException e) {
			Diagnostics.log(e);
		} catch (Exception e) {
			Diagnostics.log(e);
		}
	}
}
