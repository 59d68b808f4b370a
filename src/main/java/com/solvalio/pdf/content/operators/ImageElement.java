/*
 * A Do operator for an image XObject: it writes its resource name with Do and, when painted,
 * passes its raster image to the render context. setImage changes what is painted but not what is
 * written.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.image.RasterImage;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.List;

/**
 * Do naming an image XObject.
 */
public class ImageElement extends PaintObject implements XObjectOperator {
	private RasterImage image;
	private String filter;
	private String name;

	/**
	 * @param filter
	 *            the image's last filter name, or null
	 */
	public ImageElement(RasterImage image, List<?> operands, String filter, String name) {
		this.image = image;
		this.filter = filter;
		this.name = name;
	}

	public RasterImage getImage() {
		return image;
	}

	public void setImage(RasterImage image) {
		this.image = image;
	}

	@Override
	public int getXObjectType() {
		return IMAGE;
	}

	@Override
	public String getResourceName() {
		return name;
	}

	@Override
	public void setResourceName(String name) {
		// This changes only the name that writeTo writes; the image is kept.
		this.name = name;
	}

	@Override
	public void writeTo(ContentWriter out) {
		out.writeName(name);
		out.writeOperator("Do");
	}

	@Override
	public void paint(RenderContext ctx) {
		// The image is drawn with the context's current state, and this operator changes no state.
		ctx.drawImage(image);
	}
}
