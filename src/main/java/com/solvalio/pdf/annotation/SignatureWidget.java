/*
 * Builds the appearance of a list box field widget. The lines shown start at the field's top
 * index. The first selected export value is mapped to a row relative to that top, so the text ops
 * can highlight it in SELECTION; with no selection the row is -1. The background ops come first so
 * the text draws over them. Then the default appearance is synced and the ops are written as the
 * normal appearance.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.font.ChoiceField;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.support.Localizer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * The widget of a list box field: its options from the top index down, the first selected one
 * on a highlight.
 */
public class SignatureWidget extends FieldWidget {
	private static final Color SELECTION = new Color(153, 193, 218);

	public SignatureWidget(double pageHeight, FormField field, FontLoader doc) {
		super(pageHeight, field, doc);
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("ListBox");
	}

	@Override
	public void rebuildAppearance() throws PDFException {
		ChoiceField field = (ChoiceField) annotation;
		Vector<String> shown = field.getDisplayValues();
		// Clamped so that a top index past the end gives an empty list rather than an exception,
		// and a negative one starts at 0.
		int top = Math.max(0, Math.min(field.getTopIndex(), shown.size()));
		String[] lines = shown.subList(top, shown.size()).toArray(new String[0]);
		int selected = -1;
		Vector<String> values = field.getSelectedValues();
		if (values != null && !values.isEmpty())
			selected = field.getExportValues().indexOf(values.get(0)) - top;
		Point2D box = getBoxSize();
		Vector<ContentOperator> ops = createBackgroundOps(box.getX(), box.getY());
		ops.addAll(createTextOps(lines, box.getX(), box.getY(), SELECTION, selected));
		syncDefaultAppearance();
		writeNormalAppearance(setAppearanceOps(ops));
	}
}
