/*
 * Models a check box whose value is a state name, kept in value, in the V entry and in each
 * widget's appearance state. setValue is the single path for changes: it updates V, shows the
 * state on the widgets, writes the XFA data node, refreshes the widgets, dispatches a field event
 * and notifies listeners. setChecked, reset, scripts, XML and XFA imports all go through it. For
 * XFA, the on and off data values come from the template items and map to the widgets' on state
 * name or to Off.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.form.StateField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.xml.RenderState;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Check box (button field without the radio and push button flags). Its value is the on state
 * name of its widgets, or "Off".
 */
public class CheckBoxField extends FormField {
	/**
	 * The off state name; any other non-null value counts as checked.
	 */
	public static final String OFF = "Off"; //$NON-NLS-1$
	public static final String TYPE_BTN = "Btn"; //$NON-NLS-1$

	/**
	 * The current state name; null until initFromDescriptor runs, and Off from then on when V is
	 * absent.
	 */
	protected String value;

	public CheckBoxField(AcroForm form, FormField parent, PdfDictionary dict, PdfResources dr, int objNum, int gen, NamedDestinations dests) throws PDFException {
		super(form, parent, dict, dr, objNum, gen, dests);
	}

	/** Creates a check box with one widget at rect, or from fieldDict when it is given. */
	public static CheckBoxField create(AcroForm form, FormField parent, PdfDictionary fieldDict, String name, Rectangle2D rect, double pageHeight, int rotation) throws PDFException {
		// Passes flags 0, so a new dictionary gets no Ff entry and the field is a plain check box;
		// object and generation numbers are 0.
		return new CheckBoxField(form, parent, buttonDict(fieldDict, name, rect, pageHeight, rotation, 0), form.getResources(), 0, 0, form.getNamedDestinations());
	}

	/** A new widget dictionary of a button field, unless fieldDict is given. */
	static PdfDictionary buttonDict(PdfDictionary fieldDict, String name, Rectangle2D rect, double pageHeight, int rotation, int flags) {
		// A given fieldDict is returned untouched; only a new dictionary gets the widget entries,
		// the ZaDb default appearance string and the flags.
		if (fieldDict == null) {
			fieldDict = new PdfDictionary();
			FormField.initWidget(fieldDict, name, TYPE_BTN, rect, pageHeight, new PdfDictionary(), rotation, "/ZaDb 0 Tf 0 g"); //$NON-NLS-1$
			if (rect.getX() == 0 && rect.getY() == 0 && rect.getWidth() == 0 && rect.getHeight() == 0)
				fieldDict.put("Rect", PdfUtils.toPdfArray(rect)); //$NON-NLS-1$
			// Ff is written only for nonzero flags.
			if (flags != 0)
				fieldDict.put("Ff", new PdfInteger(flags)); //$NON-NLS-1$
		}
		return fieldDict;
	}

	@Override
	public String getFieldType() {
		return TYPE_BTN;
	}

	@Override
	public String getTypeName() {
		return "CheckBox"; //$NON-NLS-1$
	}

	public String getValue() {
		return value;
	}

	public boolean isChecked() {
		// Checked means any value other than null or Off, the opposite of isDisplayable.
		return !isDisplayable();
	}

	/** The on state name of the widgets; "Yes" when no widget names one. */
	public String getOnValue() {
		// The first widget with a state name wins, so when widgets carry different on states the
		// field's on value is that of the earliest one.
		for (int i = 0; i < widgets.size(); i++) {
			AnnotationPaintable w = widgets.get(i);
			if (w instanceof StateField && ((StateField) w).getStateName() != null)
				return ((StateField) w).getStateName();
		}
		return "Yes"; //$NON-NLS-1$
	}

	public void setChecked(boolean checked) throws PDFException {
		// Checking uses the widgets' on state name, so the resulting value matches what showValue
		// compares against.
		setValue(checked ? getOnValue() : OFF);
	}

	/**
	 * Sets the value: every widget whose on state is the value shows it, the others are off.
	 */
	public void setValue(String val) throws PDFException {
		// Null and empty both become Off; setting the current value again returns before any
		// update or event.
		if (CharUtils.isEmpty(val))
			val = OFF;
		if (val.equals(value))
			return;
		String old = value;
		value = val;
		// When dict is null, only the widgets and the XFA node change.
		if (dict != null)
			dict.put("V", new PdfName(val)); //$NON-NLS-1$
		showValue();
		// Writes the XFA data value derived from the new state to appearanceNode, into the
		// scriptRef attribute when that is given.
		writeValueAttribute(appearanceNode, scriptRef);
		refreshWidgets();
		((BaseDocument) getForm().getDocument()).dispatchFieldEvent(this);
		fireValueChanged(old, val);
	}

	/** Every widget whose on state is the value shows it, the others are off. */
	private void showValue() {
		for (int i = 0; i < widgets.size(); i++) {
			AnnotationPaintable w = widgets.get(i);
			if (w instanceof WidgetAnnotation) {
				// A widget without its own state name compares against the value itself and so
				// always shows it; a StateField shows the value only when its state name matches,
				// otherwise Off. Example: value "A" with widgets named A and B shows A and Off.
				String on = w instanceof StateField ? ((StateField) w).getStateName() : value;
				((WidgetAnnotation) w).setAppearanceState(value.equals(on) ? value : OFF);
			}
		}
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		// super.reset runs first; the default then goes through setValue, so a null default
		// becomes Off and listeners are told.
		setValue(getDefaultValue());
	}

	@Override
	protected boolean isDisplayable() {
		// Null counts as unchecked, just like Off.
		return value == null || OFF.equals(value);
	}

	@Override
	protected String getExportValue() {
		return value;
	}

	@Override
	protected void initFromDescriptor(FormField parent, PdfDictionary fieldDesc) throws PDFException {
		// Reads V without going through setValue, so loading fires no events and does not write V
		// back, though the widgets are still set to show it.
		PdfObject v = fieldDesc.getResolved("V"); //$NON-NLS-1$
		value = v == null ? OFF : v.getStringValue();
		showValue();
		PdfObject dv = fieldDesc.getResolved("DV"); //$NON-NLS-1$
		// DV is taken only when present; otherwise defaultValue is left as it was.
		if (dv != null)
			defaultValue = dv.getStringValue();
	}

	@Override
	protected void setValueFromScript(Object val) throws PDFException {
		// A script value is converted with toString; null becomes Off in setValue.
		setValue(val == null ? null : val.toString());
	}

	@Override
	protected void fillNode(RenderState n) {
		RenderState v = new RenderState("value"); //$NON-NLS-1$
		// Stores the raw state name in a value child, which writeNode reads back.
		v.setText(value);
		n.addChild(v);
	}

	@Override
	public RenderState toXml() throws PDFException {
		RenderState n = super.toXml();
		fillNode(n);
		return n;
	}

	@Override
	protected void writeNode(RenderState n) throws PDFException {
		// A missing value child leaves the field unchanged.
		RenderState v = n.getChild("value"); //$NON-NLS-1$
		if (v != null)
			setValue(v.getText());
	}

	@Override
	protected void writeBody(PdfOutputStream out) throws IOException {
		// Nothing is written while value is null; otherwise the name is written escaped after /V.
		if (value != null) {
			out.writeString("/V"); //$NON-NLS-1$
			PdfName.writeEscaped(out, value);
			out.writeString("\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean exportEmpty) throws UnsupportedEncodingException {
		// Unless exportEmpty is set, an unchecked box is left out. Otherwise it is written as
		// name=value with Off for null, both parts URL-encoded in UTF-8.
		if (!exportEmpty && isDisplayable())
			return;
		sb.append(URLEncoder.encode(getFullName(), "UTF-8") + "=" + URLEncoder.encode(value == null ? OFF : value, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	protected void applyRenderFlags(RenderState node, boolean hierarchical) {
		// Uses getSafeName as the element name, with the raw state name as its text.
		RenderState v = new RenderState(getSafeName());
		v.setText(value);
		node.addChild(v);
	}

	/** The XFA data values of the on and off states: the items of the template, or 1 and 0. */
	private String xfaItem(int i) {
		// Index 0 is the on value and 1 the off value; an item that is missing or has no text
		// falls back to "1" or "0".
		RenderState items = node == null ? null : node.getChild("items"); //$NON-NLS-1$
		if (items != null && items.getChildCount() > i && items.getChildAt(i).getText() != null)
			return items.getChildAt(i).getText();
		return i == 0 ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void setXfaValue(String text) throws PDFException {
		// Only text equal to the on item checks the box; anything else, including null and the off
		// item, sets Off. Example with no items: "1" checks, while "0" or "yes" clears.
		setValue(text != null && text.equals(xfaItem(0)) ? getOnValue() : OFF);
	}

	@Override
	protected void readNodeValue(RenderState valueNode, RenderState bindNode) throws PDFException {
		if (valueNode != null)
			setXfaValue(valueNode.getText());
	}

	@Override
	protected void readXfaValue(RenderState valueNode, RenderState bindNode, String ref) throws PDFException {
		// ref names the attribute of the data node that carries the value; without it, nothing is
		// read.
		if (valueNode != null && ref != null)
			setXfaValue(valueNode.getAttribute(ref));
	}

	@Override
	protected void writeValueAttribute(RenderState valueNode, String ref) {
		if (valueNode != null) {
			// An unchecked box writes the off item and a checked one the on item, which is "0" or
			// "1" when there are no items.
			String text = xfaItem(isDisplayable() ? 1 : 0);
			if (ref != null)
				valueNode.setAttributeValue(ref, text);
			else
				valueNode.setText(text);
		}
	}

	/** Without a data node, an empty check box takes the default value of the template. */
	@Override
	protected void clearBinding() throws PDFException {
		RenderState v = node == null ? null : node.getChild("value"); //$NON-NLS-1$
		// Only an unchecked field takes the template's value. The first child of the value element
		// is compared with the on item, just as data text is.
		if (v != null && isDisplayable()) {
			Vector<RenderState> vals = v.getChildren();
			if (vals.size() > 0)
				setXfaValue(vals.get(0).getText());
		}
	}
}
