/*
 * A generic annotation with the 3D subtype string; its only addition is a localized type name for
 * display.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.support.Localizer;

/**
 * 3D annotation: kept as read and shown by its own appearance.
 */
public class Annotation3D extends GenericAnnotation {

	public Annotation3D(double pageHeight, FontLoader doc) {
		super(pageHeight, doc, "3D");
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("3D");
	}
}
