/*
 * Rebuilds a button widget's normal appearance from scratch: background and border sized to the
 * widget box, then its caption as a single line when both a caption and a text style exist.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.support.Localizer;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * The widget of a push button: its caption (MK CA) centered on its background and border.
 */
public class ListWidget extends FieldWidget {

	public ListWidget(double pageHeight, FormField field, FontLoader doc) {
		super(pageHeight, field, doc);
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("PushButton");
	}

	@Override
	public int resolveAlignment() {
		// Fixed at 1, which in the PDF quadding convention means centered.
		return 1;
	}

	@Override
	public void rebuildAppearance() throws PDFException {
		Point2D box = getBoxSize();
		Vector<ContentOperator> ops = createBackgroundOps(box.getX(), box.getY());
		if (getCaption() != null && getTextStyle() != null)
			ops.addAll(createTextOps(new String[] { getCaption() }, box.getX(), box.getY(), null, -1));
		// The default appearance is synchronized before the new operators are stored as the normal
		// appearance.
		syncDefaultAppearance();
		writeNormalAppearance(setAppearanceOps(ops));
	}
}
