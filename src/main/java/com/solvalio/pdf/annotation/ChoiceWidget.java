/*
 * Check box widget that reuses the shared field appearance code and differs only in its check mark
 * caption, its Yes default on state and its localized type name; the export value is simply the on
 * state name.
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
 * The widget of a check box: Off, or its on state (Yes by default), shown with a check mark
 * (ZapfDingbats "4").
 */
public class ChoiceWidget extends AbstractFieldAppearance {

	public ChoiceWidget(double pageHeight, FormField field, FontLoader doc) {
		super(pageHeight, field, doc);
		caption = "4";
	}

	@Override
	protected String defaultStateName() {
		return "Yes";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("CheckBox");
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext context) {
		return new AnnotationComponent(this, pageTopLeft, context);
	}

	/** The value the field takes when the box is checked: the on state name. */
	public String getExportValue() {
		return getStateName();
	}

	/**
	 * Renames the on state, which is the value the field takes when the box is checked.
	 */
	public void setExportValue(String value) {
		setStateName(value);
	}
}
