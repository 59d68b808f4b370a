/*
 * Sets a device gray, RGB or CMYK colour for filling or stroking, writing it as g, rg or k (upper
 * case for stroking) and storing the space and components in the state on replay. The constructor
 * settles both before anything else sees them: a missing space is inferred from the component
 * count, and a colour in any other space is converted to three RGB components so a device operator
 * can always write it.
 */
package com.solvalio.pdf.content.operators;

import com.solvalio.graphics.colorspace.DeviceCmykColorSpace;
import com.solvalio.graphics.colorspace.DeviceGrayColorSpace;
import com.solvalio.graphics.colorspace.DeviceRgbColorSpace;
import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.pdf.content.operators.processing.ColorState;
import com.solvalio.pdf.content.operators.processing.GraphicsState;
import com.solvalio.pdf.objects.ContentWriter;

/**
 * g / rg / k (fill) and G / RG / K (stroke): a device colour space and a colour in it. Given
 * another space, the colour is written as its RGB value.
 */
public class SetColorSpaceColor extends ContentOperator implements ColorSetting {
	private float[] components;
	private DeviceColorSpace colorSpace;
	private boolean fill;

	/**
	 * @param colorSpace
	 *            the space, or null for the device space with as many components
	 * @param fill
	 *            true for the fill (non-stroking) colour
	 */
	public SetColorSpaceColor(float[] components, DeviceColorSpace colorSpace, boolean fill) {
		this.fill = fill;
		// One component means gray and four mean CMYK; any other count, not only three, is treated
		// as RGB.
		if (colorSpace == null)
			colorSpace = components.length == 1 ? DeviceGrayColorSpace.getInstance()
					: components.length == 4 ? DeviceCmykColorSpace.getInstance() : DeviceRgbColorSpace.getInstance();
		// Spaces are compared by identity with the getInstance objects, so only those exact
		// instances are kept; every other space goes through the conversion.
		if (colorSpace != DeviceGrayColorSpace.getInstance() && colorSpace != DeviceRgbColorSpace.getInstance()
				&& colorSpace != DeviceCmykColorSpace.getInstance()) {
			int rgb = new ColorState(colorSpace).toColor(components).getRGB();
			// The packed RGB is split into bytes scaled to 0 to 1; 0xFF8000 gives 1.0, about 0.502
			// and 0.0.
			components = new float[] { ((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f };
			colorSpace = DeviceRgbColorSpace.getInstance();
		}
		this.components = components;
		this.colorSpace = colorSpace;
	}

	/**
	 * The parser's form; patternName is not used by the device colour operators.
	 */
	public SetColorSpaceColor(float[] components, DeviceColorSpace colorSpace, boolean fill, String patternName) {
		this(components, colorSpace, fill);
	}

	@Override
	public boolean isStroke() {
		return !fill;
	}

	@Override
	public void writeTo(ContentWriter out) {
		for (int i = 0; i < components.length; i++)
			out.writeNumber(components[i]);
		String op = components.length == 1 ? "g" : components.length == 4 ? "k" : "rg";
		out.writeOperator(fill ? op : op.toUpperCase());
	}

	@Override
	public void applyToState(GraphicsState state) {
		if (fill) {
			state.fillColor = new ColorState(colorSpace);
			state.fillComponents = components;
		} else {
			state.strokeColor = new ColorState(colorSpace);
			state.strokeComponents = components;
		}
	}
}
