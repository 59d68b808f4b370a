/*
 * The widget of a form field with no widget class of its own: it shows the appearance read from
 * its AP entry and does not build one itself.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.viewer.ViewContext;

import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * The widget of a field of a type without its own widget: it keeps the appearance it came with.
 */
public class GenericWidget extends WidgetAnnotation {

	public GenericWidget(double pageHeight, FormField field, FontLoader doc) {
		super(pageHeight, field, doc);
	}

	@Override
	public String getAnnotType() {
		// Localized under the fixed key "Widget", whatever the field's type.
		return Localizer.instance.getString("Widget");
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext context) {
		return new AnnotationComponent(this, pageTopLeft, context);
	}

	/** Reads the appearance again from the AP entry. */
	@Override
	public void updateAppearance2() throws PDFException {
		// With no AP entry nothing changes; read errors reach the caller as PDFException.
		if (getAppearanceDictionary() != null)
			setAppearance(AnnotationCodec.readAppearance(getAppearanceDictionary(), document, null));
	}
}
