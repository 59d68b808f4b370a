/*
 * Represents a RichMedia annotation through the generic annotation base, which receives the
 * subtype name; this class adds only the localized type label.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.support.Localizer;

/**
 * RichMedia annotation: kept as read and shown by its own appearance.
 */
public class RichMediaAnnotation extends GenericAnnotation {

	public RichMediaAnnotation(double pageHeight, FontLoader doc) {
		super(pageHeight, doc, "RichMedia");
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("RichMedia");
	}
}
