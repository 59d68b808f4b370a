package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.support.Localizer;

/**
 * Watermark annotation: kept as read and shown by its own appearance.
 */
public class WatermarkAnnotation extends GenericAnnotation {

	public WatermarkAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc, "Watermark");
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Watermark");
	}
}
