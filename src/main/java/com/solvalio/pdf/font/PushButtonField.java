/*
 * Form field for push buttons: it is created as a button field with the push button flag and
 * reports CheckBoxField.TYPE_BTN as its type. Every value-related operation inherited from
 * FormField is an empty override, so filling, export, body writing, URL values and script
 * assignments leave the button and the output untouched, and isDisplayable always answers true.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.awt.geom.Rectangle2D;

/**
 * Push button (button field with the push button flag): it runs actions and holds no value.
 */
public class PushButtonField extends FormField {
	/**
	 * Field flag bit 17, value 65536, passed to buttonDict when a push button is created.
	 */
	public static final int PUSH_BUTTON_FLAG = 1 << 16;

	public PushButtonField(AcroForm form, FormField parent, PdfDictionary dict, PdfResources dr, int objNum, int gen, NamedDestinations dests) throws PDFException {
		super(form, parent, dict, dr, objNum, gen, dests);
	}

	/** Creates a push button with one widget at rect, or from fieldDict when it is given. */
	public static PushButtonField create(AcroForm form, FormField parent, PdfDictionary fieldDict, String name, Rectangle2D rect, double pageHeight, int rotation) throws PDFException {
		// Built through CheckBoxField.buttonDict like check boxes and radio groups; only the flag
		// value passed differs.
		return new PushButtonField(form, parent, CheckBoxField.buttonDict(fieldDict, name, rect, pageHeight, rotation, PUSH_BUTTON_FLAG), form.getResources(), 0, 0, form.getNamedDestinations());
	}

	@Override
	public String getFieldType() {
		return CheckBoxField.TYPE_BTN;
	}

	@Override
	public String getTypeName() {
		return "PushButton"; //$NON-NLS-1$
	}

	/** A push button has no value, so it is always empty and the value operations do nothing. */
	@Override
	protected boolean isDisplayable() {
		return true;
	}

	@Override
	protected String getExportValue() {
		// Null, as a push button has no value to export.
		return null;
	}

	@Override
	protected void fillNode(RenderState n) {
	}

	@Override
	protected void writeNode(RenderState n) {
	}

	@Override
	protected void writeBody(PdfOutputStream out) {
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean exportEmpty) {
	}

	@Override
	protected void applyRenderFlags(RenderState node, boolean hierarchical) {
	}

	@Override
	protected void clearBinding() {
	}

	@Override
	protected void writeValueAttribute(RenderState n, String ref) {
	}

	@Override
	protected void readNodeValue(RenderState valueNode, RenderState bindNode) {
	}

	@Override
	protected void readXfaValue(RenderState valueNode, RenderState bindNode, String ref) {
	}

	@Override
	protected void initFromDescriptor(FormField parent, PdfDictionary fieldDesc) {
	}

	@Override
	protected void setValueFromScript(Object value) {
	}
}
