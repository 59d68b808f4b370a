/*
 * Builds and runs a radio button widget. create writes a new widget dictionary, picks an on state
 * name that none of the field's other widgets uses, starts the widget Off and builds its
 * appearance. initializeState chooses the shown state from the field value V. The glyph drawn in
 * the on state is the caption set in the constructor.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.viewer.ViewContext;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The widget of a radio button: Off, or its on state (the value the field takes when it is
 * chosen), shown with a dot (ZapfDingbats "l").
 */
public class ButtonWidget extends AbstractFieldAppearance {

	public ButtonWidget(double pageHeight, FormField field, FontLoader doc) {
		super(pageHeight, field, doc);
		caption = "l";
	}

	/**
	 * A new button of a radio field at rect (page space, y down), off, with the next on state name
	 * no other button of the field has ("0", "1", ...).
	 */
	public static ButtonWidget create(AcroForm form, FormField field, Rectangle2D rect, double pageHeight, int rotation) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Annot"));
		dict.put("Subtype", new PdfName("Widget"));
		dict.put("Rect", PdfUtils.toPdfArray(rect, pageHeight));
		dict.put("F", new PdfInteger(4));
		// In a PDF default appearance string, font size 0 means auto size; ZaDb is the
		// ZapfDingbats resource that supplies the dot glyph.
		dict.put("DA", new PdfByteString("/ZaDb 0 Tf 0 g"));
		FontLoader loader = ((BaseDocument) form.getDocument()).getLayerContext();
		// The cast expects the shared factory to return a ButtonWidget for this field.
		ButtonWidget w = (ButtonWidget) create(field, dict, loader, null, null, 0, 0);
		w.setTop(pageHeight);
		w.setRotation(rotation);
		String state = null;
		// Tries names from the widget count upward until one matches no widget's state: with two
		// widgets in states 2 and 5, 2 is taken and 3 is used.
		for (int n = field.getWidgets().size(); state == null; n++) {
			state = String.valueOf(n);
			for (int i = 0; i < field.getWidgets().size(); i++)
				if (field.getWidgets().get(i) instanceof AbstractFieldAppearance && state.equals(((AbstractFieldAppearance) field.getWidgets().get(i)).getStateName()))
					state = null;
		}
		w.setStateName(state);
		w.setAppearanceState("Off");
		// Runs last, so the appearance is built with the final state name, rotation and Off state.
		w.updateAppearance();
		return w;
	}

	/** The state shown is the on state when the field value names it, else Off. */
	void initializeState() throws PDFException {
		if (getStateName() == null)
			setStateName(null);
		PdfObject v = annotation.getDict().getResolved("V");
		// A missing V, or a V that names another button, leaves this widget Off.
		setAppearanceState(v != null && getStateName().equals(v.asString()) ? getStateName() : "Off");
	}

	public boolean isAppearanceNeeded() {
		return hasPopupFlag();
	}

	@Override
	protected String defaultStateName() {
		return "1";
	}

	@Override
	public String getAnnotType() {
		return Localizer.instance.getString("RadioButton");
	}

	@Override
	public JComponent createComponent(Point2D pageTopLeft, ViewContext context) {
		return new AnnotationComponent(this, pageTopLeft, context);
	}

	public String getExportValue() {
		return getStateName();
	}

	public void setExportValue(String value) {
		setStateName(value);
	}
}
