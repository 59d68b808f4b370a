package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.TextFormField;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.support.Localizer;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * The widget of a text field: its value (after the field's format script) in one line or, for
 * a multiline field, one line per line of the value.
 */
public class TextWidget extends FieldWidget {

	public TextWidget(double pageHeight, FormField field, FontLoader doc) {
		super(pageHeight, field, doc);
	}

	public boolean isMultiline() {
		return ((TextFormField) annotation).isMultiline();
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("TextField");
	}

	@Override
	public void rebuildAppearance() throws PDFException {
		String value = runFormatScript(((TextFormField) annotation).getValue());
		if (value == null)
			value = "";
		String[] lines = isMultiline() ? value.split("\r\n|\r|\n") : new String[] { value.replace('\r', ' ').replace('\n', ' ') };
		Point2D box = getBoxSize();
		Vector<ContentOperator> ops = createBackgroundOps(box.getX(), box.getY());
		ops.addAll(createTextOps(lines, box.getX(), box.getY(), null, -1));
		syncDefaultAppearance();
		writeNormalAppearance(setAppearanceOps(ops));
	}
}
