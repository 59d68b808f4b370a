package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.support.FontNameUtils;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * <p>
 * Implementation of Font that uses a FontSource to access FontMetric information.
 */
public class DescriptorFont extends Font {

	/**
	 * Font metrics used by this font.
	 */
	private FontSource descriptor;

	/**
	 * Create a DescriptorFont for the supplied FontSource. The style is taken
	 * from the bold and italic settings of the FontSource.
	 * 
	 * @param descriptor
	 *            the specification for the font.
	 * @param pointSize
	 *            the size of the font to load
	 */
	public DescriptorFont(FontSource descriptor, float pointSize) {
		super(descriptor.getUniqueName(), FontNameUtils.toStyle(descriptor.isBold(),
				descriptor.isItalic()), (int) pointSize);
		this.pointSize = pointSize;
		this.descriptor = descriptor;
	}

	@Override
	public boolean isBold() {
		return descriptor.isBold();
	}

	@Override
	public boolean isItalic() {
		return descriptor.isItalic();
	}

	public FontMetrics getFontMetrics() {
		return descriptor.getFontMetrics(getSize2D(), getTransform(), this);
	}
	
	public FontSource getDescriptor() {
		return descriptor;
	}
}
