/*
 * Signature field widget whose rebuilt appearance holds only the background and border of the box,
 * written as the normal appearance.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.support.Localizer;

import java.awt.geom.Point2D;

/**
 * The widget of a signature field. Signing gives it its appearance; before that it shows its
 * background and border.
 */
public class ComboWidget extends FieldWidget {

	public ComboWidget(double pageHeight, FormField field, FontLoader doc) {
		super(pageHeight, field, doc);
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("Signature");
	}

	@Override
	public void rebuildAppearance() throws PDFException {
		Point2D box = getBoxSize();
		// The order matters: setAppearanceOps builds the form and sets it on the widget, then
		// writeNormalAppearance stores that form as AP N.
		writeNormalAppearance(setAppearanceOps(createBackgroundOps(box.getX(), box.getY())));
	}
}
