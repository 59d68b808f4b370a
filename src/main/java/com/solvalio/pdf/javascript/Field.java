/*
 * Script view of one FormNode: each property and method checks the node's concrete type and reads
 * or writes the node directly, so script changes apply to the form at once. A property that does
 * not apply to the node's type gives a neutral result (empty string, 0, -1 or null), and writes to
 * it are ignored. Errors from the form model are rethrown as script Errors. The nested Display,
 * Border and Style classes expose the constant values used by the display, borderStyle and style
 * properties.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.CheckBoxField;
import com.solvalio.pdf.font.ChoiceField;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.PushButtonField;
import com.solvalio.pdf.font.RadioButtonField;
import com.solvalio.pdf.font.TextFormField;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.form.IChoiceField;
import com.solvalio.pdf.form.SignatureInterface;

import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object of a form field, as this.getField(name) returns it.
 */
public class Field extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private FormNode node;

	public Field() {
	}

	public void jsConstructor(Object formNode) {
		// The constructor argument must be a FormNode; the cast fails otherwise.
		node = (FormNode) formNode;
	}

	@Override
	public String getClassName() {
		return "Field"; //$NON-NLS-1$
	}

	public FormNode getNode() {
		return node;
	}

	public String jsGet_name() {
		return node.getFullName();
	}

	/** "text", "checkbox", "radiobutton", "combobox", "listbox", "button" or "signature". */
	public String jsGet_type() {
		if (node instanceof TextFormField)
			return "text"; //$NON-NLS-1$
		// Radio is tested before check box, so a node that is both reads as radiobutton; unmatched
		// nodes give the empty string.
		if (node instanceof RadioButtonField)
			return "radiobutton"; //$NON-NLS-1$
		if (node instanceof CheckBoxField)
			return "checkbox"; //$NON-NLS-1$
		if (node instanceof PushButtonField)
			return "button"; //$NON-NLS-1$
		if (node instanceof IChoiceField)
			return ((IChoiceField) node).isCombo() ? "combobox" : "listbox"; //$NON-NLS-1$ //$NON-NLS-2$
		if (node instanceof SignatureInterface)
			return "signature"; //$NON-NLS-1$
		return ""; //$NON-NLS-1$
	}

	/** The value; text that reads as a number is a number. Never null. */
	public Object jsGet_value() {
		String v = null;
		// Text goes through QJSUtil.parse, so "42" reaches the script as a number. Check boxes and
		// choices give their value, and every other type gives the empty string.
		if (node instanceof TextFormField)
			return QJSUtil.parse(((TextFormField) node).getValue());
		if (node instanceof CheckBoxField)
			v = ((CheckBoxField) node).getValue();
		else if (node instanceof IChoiceField)
			v = ((IChoiceField) node).getValue();
		return v == null ? "" : v; //$NON-NLS-1$
	}

	public void jsSet_value(Object value) {
		try {
			// Nodes that are not FormFields ignore the write; script strings are passed on as Java
			// Strings.
			if (node instanceof FormField)
				((FormField) node).applyScriptValue(value instanceof CharSequence ? value.toString() : value);
		} catch (PDFException e) {
			throw ScriptRuntime.constructError("Error", e.getMessage()); //$NON-NLS-1$
		}
	}

	public String jsGet_valueAsString() {
		// Built on jsGet_value, so a numeric text field yields QJSUtil's text for that number.
		return QJSUtil.toString(jsGet_value());
	}

	public Object jsGet_defaultValue() {
		// A missing default, or a node that is not a FormField, gives the empty string.
		return node instanceof FormField && ((FormField) node).getDefaultValue() != null ? ((FormField) node).getDefaultValue() : ""; //$NON-NLS-1$
	}

	public boolean jsGet_readonly() {
		return node.isReadOnly();
	}

	public void jsSet_readonly(boolean b) {
		node.setReadOnly(b);
	}

	public boolean jsGet_required() {
		return node.isRequired();
	}

	public void jsSet_required(boolean b) {
		node.setRequired(b);
	}

	public boolean jsGet_hidden() {
		// Hidden is read from the NoZoom flag of a FormField; any other node always reads as
		// visible.
		return node instanceof FormField && ((FormField) node).isNoZoom();
	}

	public void jsSet_hidden(boolean b) {
		if (node instanceof FormField)
			((FormField) node).setNoZoom(b);
		// Widget visibility is updated for any node, but only FormFields also keep the flag that
		// the getter reads.
		node.setWidgetsVisible(!b);
	}

	/** display.visible (0) or display.hidden (1). */
	public int jsGet_display() {
		return jsGet_hidden() ? Display.HIDDEN : Display.VISIBLE;
	}

	public void jsSet_display(int display) {
		// Only HIDDEN hides the widgets; NO_PRINT and NO_VIEW show them, just as VISIBLE does.
		jsSet_hidden(display == Display.HIDDEN);
	}

	public String jsGet_userName() {
		return node.getToolTip();
	}

	public int jsGet_charLimit() {
		// Non-text fields report 0.
		return node instanceof TextFormField ? ((TextFormField) node).getMaxLength() : 0;
	}

	/** Replaces the items of a list or combo box; an item is a text or [display, export]. */
	public void jsFunction_setItems(Object items) {
		// Nodes that are not ChoiceField, and items that are not a script object or array, leave
		// the options unchanged.
		if (!(node instanceof ChoiceField) || !(items instanceof Scriptable))
			return;
		Vector<String> exports = new Vector<String>();
		Vector<String> displays = new Vector<String>();
		for (Object item : Context.getCurrentContext().getElements((Scriptable) items)) {
			// "A" gives display and export "A"; ["Apple", "a"] gives display "Apple" and export
			// "a"; a one-element array uses its element for both.
			Object[] pair = item instanceof Scriptable ? Context.getCurrentContext().getElements((Scriptable) item) : new Object[] { item };
			displays.add(Context.toString(pair[0]));
			exports.add(Context.toString(pair[pair.length - 1]));
		}
		((ChoiceField) node).setOptions(exports, displays);
	}

	public int jsGet_numItems() {
		return node instanceof IChoiceField ? ((IChoiceField) node).getExportValues().size() : 0;
	}

	/** The export value (bExportValue true, the default) or the display value of an option. */
	public String jsFunction_getItemAt(int index, Object exportValue) {
		if (!(node instanceof IChoiceField))
			return null;
		IChoiceField choice = (IChoiceField) node;
		// A missing or undefined flag selects the export value; otherwise script truthiness
		// decides.
		boolean export = exportValue == null || exportValue instanceof org.mozilla.javascript.Undefined || Context.toBoolean(exportValue);
		Vector<String> values = export ? choice.getExportValues() : choice.getDisplayValues();
		// Out-of-range indices give null.
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	/** Index of the selected option, or -1. */
	public int jsGet_currentValueIndices() {
		if (!(node instanceof ChoiceField) || ((ChoiceField) node).getValue() == null)
			return -1;
		// Only the first selected index is reported, so a multi-select list shows its first
		// selection.
		int[] indices = ((ChoiceField) node).getIndices(((ChoiceField) node).getSelectedValues());
		return indices.length > 0 ? indices[0] : -1;
	}

	public void jsSet_currentValueIndices(int index) {
		if (node instanceof IChoiceField) {
			Vector<String> values = ((IChoiceField) node).getExportValues();
			// The export value at index is set through jsSet_value; an out-of-range index changes
			// nothing.
			if (index >= 0 && index < values.size())
				jsSet_value(values.get(index));
		}
	}

	public boolean jsFunction_isBoxChecked(int index) {
		return node instanceof CheckBoxField && ((CheckBoxField) node).isChecked();
	}

	public void jsFunction_checkThisBox(int index, Object checked) {
		try {
			// A missing or undefined second argument checks the box.
			if (node instanceof CheckBoxField)
				((CheckBoxField) node).setChecked(checked == null || checked instanceof org.mozilla.javascript.Undefined || Context.toBoolean(checked));
		} catch (PDFException e) {
			throw ScriptRuntime.constructError("Error", e.getMessage()); //$NON-NLS-1$
		}
	}

	/** The signature of a signature field, or null. */
	public Object jsFunction_signatureInfo() {
		if (!(node instanceof SignatureInterface))
			return null;
		// Built by the SignatureInfo constructor in the parent scope, with the node as its
		// argument.
		return Context.getCurrentContext().newObject(getParentScope(), "SignatureInfo", new Object[] { node }); //$NON-NLS-1$
	}

	/** Values of the display property. */
	public static class Display extends ScriptableObject {
		private static final long serialVersionUID = 1L;
		/**
		 * These numbers are what jsGet_display returns and what jsSet_display compares with
		 * HIDDEN.
		 */
		public static final int VISIBLE = 0;
		public static final int HIDDEN = 1;
		public static final int NO_PRINT = 2;
		public static final int NO_VIEW = 3;

		@Override
		public String getClassName() {
			return "Field.Display"; //$NON-NLS-1$
		}

		public int jsGet_visible() {
			return VISIBLE;
		}

		public int jsGet_hidden() {
			return HIDDEN;
		}

		public int jsGet_noPrint() {
			return NO_PRINT;
		}

		public int jsGet_noView() {
			return NO_VIEW;
		}
	}

	/** Values of the borderStyle property. */
	public static class Border extends ScriptableObject {
		private static final long serialVersionUID = 1L;

		@Override
		public String getClassName() {
			return "Field.Border"; //$NON-NLS-1$
		}

		/**
		 * Each getter returns a fixed style word, and its letter is the property name scripts use.
		 */
		public String jsGet_s() {
			return "solid"; //$NON-NLS-1$
		}

		public String jsGet_b() {
			return "beveled"; //$NON-NLS-1$
		}

		public String jsGet_d() {
			return "dashed"; //$NON-NLS-1$
		}

		public String jsGet_i() {
			return "inset"; //$NON-NLS-1$
		}

		public String jsGet_u() {
			return "underline"; //$NON-NLS-1$
		}
	}

	/** Values of the style property of check boxes and radio buttons. */
	public static class Style extends ScriptableObject {
		private static final long serialVersionUID = 1L;

		@Override
		public String getClassName() {
			return "Field.Style"; //$NON-NLS-1$
		}

		/**
		 * Each two-letter getter returns a fixed glyph style word, as in Border.
		 */
		public String jsGet_ch() {
			return "check"; //$NON-NLS-1$
		}

		public String jsGet_cr() {
			return "cross"; //$NON-NLS-1$
		}

		public String jsGet_di() {
			return "diamond"; //$NON-NLS-1$
		}

		public String jsGet_ci() {
			return "circle"; //$NON-NLS-1$
		}

		public String jsGet_st() {
			return "star"; //$NON-NLS-1$
		}

		public String jsGet_sq() {
			return "square"; //$NON-NLS-1$
		}
	}
}
