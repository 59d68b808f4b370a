package com.solvalio.pdf.font;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.IChoiceField;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfDocument;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.PermissionUtil;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Choice field (type "Ch"). exportValues and displayValues are parallel lists matched by index,
 * and selectedValues holds export values.
 */
public abstract class ChoiceField extends FormField implements IChoiceField {
	protected Vector<String> displayValues;
	protected Vector<String> exportValues;
	protected int topIndex;
	protected Vector<String> selectedValues;
	private Vector<ChoiceFieldListener> listeners2;

	public static final String FIELD_TYPE = "Ch";
	
	protected ChoiceField(AcroForm acroForm, FormField parent, PdfDictionary fieldDict, PdfResources xref, int objRefNumber, int genNumber, NamedDestinations dests) throws PDFException {
		super(acroForm, parent, fieldDict, xref, objRefNumber, genNumber, dests);
	}
	
	/**
	 * Gets the field type.
	 */
	@Override
	public String getFieldType() {
		return FIELD_TYPE;
	}
	
	/**
	 * If set, the field is a combo box; if clear, the field is a list box.
	 */
	@Override
	public boolean isCombo() {
		// Bit 18 (Combo) of the field flags Ff, where 0x20000 = 1 << 17.
		if ((getFlags() & 0x20000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * If set, the combo box includes an editable text box as well as a drop-down list; 
	 * if clear, it includes only a drop-down list.
	 */
	@Override
	public boolean isEdit() {
		// Bit 19 (Edit) of Ff.
		if ((getFlags() & 0x40000) != 0) {
			return true;
		}
		return false;
		
	}
	
	public void setEdit(boolean isEdit) {
		if (isEdit) {
			setFlags(getFlags() | 0x40000);
		} else {
			setFlags(getFlags() & (~0x40000));
		}		
		fireFlagsChanged();
	}
	
	/**
	 * If set, more than one of the field's option items may be selected simultaneously; 
	 * if clear, no more than one item at a time may be selected.
	 */
	@Override
	public boolean isMultiSelect() {
		// Bit 22 (MultiSelect) of Ff.
		if ((getFlags() & 0x200000) != 0) {
			return true;
		}		
		return false;
	}
	
	public void setMultiSelect(boolean multiSelect) {
		if (multiSelect) {
			setFlags(getFlags() | 0x200000);
		} else {
			setFlags(getFlags() & (~0x200000));
		}
		fireFlagsChanged();
	}
	
	/**
	 * Returns true if the do-not-spell-check flag is clear.
	 */
	@Override
	public boolean isSpellChecked() {
		// Bit 23 (DoNotSpellCheck) of Ff. A clear bit means spell checking is on.
		if ((getFlags() & 0x400000) == 0) {
			return true;
		}
		return false; 
	}
	
	public void setSpellChecked(boolean spellCheck) {
		if (spellCheck) {
			setFlags(getFlags() & ~(0x400000));
		} else {
			setFlags(getFlags() | 0x400000);
		}
	}
	
	/**
	 * Returns true if the commit-on-selection-change flag is set.
	 */
	public boolean isCommitOnChange () {
		// Bit 27 (CommitOnSelChange) of Ff.
		if ((getFlags() & 0x4000000) != 0) {
			return true;
		}
		return false;
	}
	
	public void setCommitOnChange(boolean commitOnChange) {
		if (commitOnChange) {
			setFlags(getFlags() | 0x4000000);
		} else {
			// 0xFFFFFFFF is the int -1, and -1 - x equals ~x, so this clears only bit 27.
			setFlags(getFlags() & (0xFFFFFFFF - (0x4000000)));
		}
	}
	
	
	/**
	 * If set, the field's option items will be sorted alphabetically.
	 */
	public boolean isSort() {
		// Bit 20 (Sort) of Ff.
		if ((getFlags() & 0x80000) != 0) {
			return true;
		}
		return false; 
	}
	
	public void setSort(boolean sort) {
		if (sort) {
			setFlags(getFlags() | 0x80000);
		} else {
			setFlags(getFlags() & ~(0x80000));
		}
	}
	
	/**
	 * Gets the display values for this choice field.
	 */
	@Override
	public Vector<String> getDisplayValues() {
		return displayValues;
	}

	/**
	 * Gets the export values for this choice field.
	 */
	@Override
	public Vector<String> getExportValues() {
		return exportValues;
	}
	
	/**
	 * Gets the top index.
	 */
	public int getTopIndex() {
		return topIndex;
	}

	/**
	 * Gets all of the current values this field.
	 */
	@Override
	public Vector<String> getSelectedValues() {
		return selectedValues;
	}
	
	/**
	 * Resets this field to its default value.
	 */
	@Override
	public void reset() throws PDFException {
		super.reset();
		// Reapplies the default without running scripts. With no default, the selection is
		// cleared.
		if (getDefaultValue() != null) {
			applyValue(defaultValue, false, false);
		} else {
			applyValue((String) null, false, false);
		}
	}

	/**
	 * Sets the display and export values for this choice field.
	 */
	@Override
	public void setOptions(Vector<String> exportValues, Vector<String> displayValues) {
		// If only one list is given, both fields point to that same Vector. If neither is given,
		// both become empty.
		if (exportValues == null && displayValues == null) {
			exportValues = new Vector<String>();
			displayValues = new Vector<String>();
		} else if (displayValues == null) {
			displayValues = exportValues;
		} else if (exportValues == null) {
			exportValues = displayValues;
		}
		
		this.displayValues = displayValues;
		this.exportValues = exportValues;

		if (dict != null) {
			PdfArray opts = new PdfArray();
			if (exportValues != null) {
				// Each Opt entry is written as [export display] and the longer list is cut off.
				// For example, 3 export values and 2 display values give 2 entries.
				int size = Math.min(exportValues.size(), displayValues.size());
				for (int i = 0; i < size; i++) {
					PdfArray opt = new PdfArray();
					opt.add(new PdfByteString(CharUtils.asString((Object) exportValues.get(i))));
					opt.add(new PdfByteString(CharUtils.asString((Object) displayValues.get(i))));
					opts.add(opt);
				}
			}
			
			dict.put("Opt", opts);
		}
		
		// make sure one of the new values is selected.
		try {
			if (this.exportValues.size() > 0) {
				if (getSelectedValues() != null && getSelectedValues().size() > 0) {
					// make sure the currently selected value list only contains options that still exist
					for (int i = 0; i < getSelectedValues().size(); i++) {
						if (!this.exportValues.contains(getSelectedValues().get(i))) {
							getSelectedValues().remove(i);
							i--;
						}
					}

					// if the currently selected value list is now empty, select the default value or the first option
					if (getSelectedValues().size() == 0) {
						if (getDefaultValue() != null && this.exportValues.contains(getDefaultValue())) {
							setValue(getDefaultValue());
						} else {
							setValue(this.exportValues.get(0));
						}
					}
				} else {
					if (getDefaultValue() != null && this.exportValues.contains(getDefaultValue())) {
						setValue(getDefaultValue());
					} else {
						setValue(this.exportValues.get(0));
					}
				}
			} else {
				// With no options left, the selection is cleared.
				setValue((String) null);
			}
		} catch (PDFException e) {
			Diagnostics.report(e);
		}

		try {
			refreshWidgets();
		} catch (PDFException e) {
			Diagnostics.report(e);
		}
		notifyListeners();
	}
	
	/**
	 * Sets the index of the top item.
	 * 
	 * @param topIndex
	 */
	public void setTopIndex(int topIndex) {
		this.topIndex = topIndex;
		
		if (dict != null) {
			dict.put("TI", new PdfInteger(topIndex));
		}
	}

	/**
	 * Sets all of the current values this field.
	 */
	@Override
	public void setValues(Vector<String> vals) throws PDFException {
		applyValues(vals, true, false);
	}
	
	/**
	 * Sets the selected values. If they are unchanged, the widgets are only
	 * refreshed when refreshWidgets is true. The field event is dispatched
	 * only when sendScripts is true.
	 * @param vals
	 * @param sendScripts
	 * @param refreshWidgets
	 * @throws PDFException
	 */
	public void applyValues(Vector<String> vals, boolean sendScripts, boolean refreshWidgets) throws PDFException {
		// An unchanged value returns before the permission check, so nothing is written to the
		// dictionary.
		if (CharUtils.isEqual(vals, selectedValues)) {
			if (refreshWidgets) {
				this.refreshWidgets();
			}
			return;
		}

		// Throws before any state changes, so a refused change leaves the field as it was.
		PermissionUtil.checkChangePermission((BaseDocument) getForm().getDocument());

		// For combo boxes only the first value goes through the keystroke and validation scripts,
		// and it is passed as its display value.
		if (isCombo() && vals != null && vals.size() > 0) {
			String val = getDisplayValue(vals.get(0));
			
			// run key stroke javascript
			Event keystrokeEvent = this.runKeyStroke(val);
			if (keystrokeEvent != null) {
				val = keystrokeEvent.jsGet_value().toString();
			}
			
			// run validation code
			Event validateEvent = this.runValidation(val);
			if (validateEvent != null) {
				val = validateEvent.jsGet_value().toString();
			}
			
			// A false rc from either script rejects the change. The selection stays as it was and
			// focus moves to the widget.
			boolean undoNeeded = ((keystrokeEvent != null && !keystrokeEvent.jsGet_rc().booleanValue()) || (validateEvent != null && !validateEvent.jsGet_rc().booleanValue()) ? true : false);
			
			if (undoNeeded) {
				focusWidget(val);
				return;
			}
		}

		// The old list is kept for fireValueChanged.
		Vector<String> oldVals = selectedValues;
		selectedValues = vals;

		if (dict != null) {
			if (selectedValues != null && selectedValues.size() != 0) {
				if (isMultiSelect() && selectedValues.size() > 1) {
					PdfArray vArray = new PdfArray();
					for (int i = 0; i < selectedValues.size(); i++) {
						vArray.add(new PdfByteString(CharUtils.asValueString((Object) vals.get(i))));
					}
					dict.put("V", vArray);
					dict.put("I", buildIndexArray(vals, dict));
				} else {
					PdfByteString value = new PdfByteString(selectedValues.get(0).toString());
					dict.put("V", value);
					dict.removeIgnoreCase("I");
				}
			} else {
				// A null or empty selection removes V entirely.
				dict.removeIgnoreCase("V");
			}
		}

		// Writes the selection into the bound XFA data node.
		writeValueAttribute(appearanceNode, scriptRef);

		this.refreshWidgets();
		
		// The field event is sent only when sendScripts is true, but value-changed listeners are
		// always notified.
		if (sendScripts) {
			((BaseDocument) getForm().getDocument()).dispatchFieldEvent(this);
		}
		
		fireValueChanged((Object) oldVals, (Object) selectedValues);
	}
	
	@Override
	protected void readNodeValue(RenderState node, RenderState refNode) throws PDFException {
		if (node != null) {
			// Child nodes give a multi-value selection, and with no children the node's own text
			// is the single value.
			Vector<RenderState> values = node.getChildren(); 
			if (values != null && values.size() > 0) {
				Vector<String> vals = new Vector<String>();
				for (int i = 0; i < values.size(); i++) {
					RenderState value = values.get(i);
					vals.add(value.getText());
				}

				setValues(vals);
			} else {
				setValue(node.getText());
			}
		}
	}
	
	@Override
	protected void readXfaValue(RenderState node, RenderState refNode, String key) throws PDFException {
		if (node != null && key != null) {
			setValue(node.getAttribute(key).toString());
		}
	}
	
	@Override
	protected void clearBinding() throws PDFException {
		// Only fills an empty value, using the first child of the "Value" node.
		if (node != null && CharUtils.isEmpty((Object) getValue())) {
			RenderState valueNode = node.getChild("Value");
			if (valueNode != null && valueNode.getChildCount() > 0) {
				setValue(((RenderState) valueNode.getChildren().get(0)).getText());
			}
		}
	}

	@Override
	protected void writeValueAttribute(RenderState node, String scriptName) {
		if (node != null) {
			// Multi-select replaces the node's children with one "value" node per selection.
			// Single-select writes the first value to appearanceNode, through the script binding
			// when scriptRef is set.
			if (isMultiSelect()) {
				node.setText((String) null);
				Vector<RenderState> vals = node.getChildren();
				if (vals != null) {
					for (int i = 0; i < vals.size(); i++) {
						node.removeChild(vals.get(i));
					}
				}
				if (selectedValues != null) {
					for (int i = 0; i < selectedValues.size(); i++) {
						RenderState val = new RenderState("value");
						val.setText(selectedValues.get(i).toString());
						node.addChild(val);
					}
				}
			} else {
				if (selectedValues != null && selectedValues.size() > 0) {
					if (scriptRef != null) {
						appearanceNode.setBoundText(scriptRef, selectedValues.get(0).toString());
					} else {
						appearanceNode.setText(selectedValues.get(0).toString());
					}
				} else {
					appearanceNode.setText((String) null);
				}
			}

			if (hasGlobalBinding()) {
				doc.refreshAppearances();
			}
		}
	}

	/** True when no value is selected. */
	@Override
	protected boolean isDisplayable() {
		return selectedValues == null || selectedValues.isEmpty();
	}

	/**
	 * Gets the display value of an export value.
	 * 
	 * @param expValue
	 */
	@Override
	public String getDisplayValue(String expValue) {
		// Falls back to the given value when it is not an export value.
		if (exportValues != null) {
			int idx = exportValues.indexOf(expValue);
			if (displayValues != null && idx >= 0 && idx < displayValues.size()) {
				return displayValues.get(idx);
			}
		}
		return expValue;
	}
	
	@Override
	public String getExportValue(String dispValue) {
		// Unlike getDisplayValue, this returns null when the display value is not found.
		if (displayValues != null) {
			int idx = displayValues.indexOf(dispValue);
			if (exportValues != null && idx >= 0 && idx < exportValues.size()) {
				return exportValues.get(idx);
			}
		}
		return null;
	}
	
	/**
	 * Sets the only current value for this field.
	 * 
	 * @param val
	 */
	@Override
	public void setValue(String val) throws PDFException {
		applyValue(val, true, false);
	}
	
	/**
	 * Sets a single selected value. If it is unchanged, the widgets are only
	 * refreshed when refreshWidgets is true. The field event is dispatched
	 * only when sendScripts is true.
	 * @param val
	 * @param sendScripts
	 * @param refreshWidgets
	 * @throws PDFException
	 */
	public void applyValue(String val, boolean sendScripts, boolean refreshWidgets) throws PDFException {
		// selectedValues may be null here. A null val becomes an empty list, which clears the
		// selection.
		if (selectedValues != null && selectedValues.size() == 1 && CharUtils.isEqual(val, selectedValues.get(0))) {
			if (refreshWidgets) {
				refreshWidgets();
			}
			return;
		}
		
		PermissionUtil.checkChangePermission((BaseDocument) getForm().getDocument());

		Vector<String> list = new Vector<String>();
		if (val != null) {
			list.add(val);
		}
		
		applyValues(list, sendScripts, refreshWidgets);
	}
	
	/**
	 * Gets the first current value for this field.
	 */
	@Override
	public String getValue() {
		Vector<String> v = getSelectedValues();
		if (v != null && v.size() > 0) {
			return v.get(0);
		} 
		return null;
	}
	
	/**
	 * Gets the value of this field as text.
	 */
	@Override
	protected String getExportValue() {
		return getValue();
	}

	/**
	 * Gets a display value by index
	 * 
	 * @param index
	 */
	public String getDisplayValueAt(int index) {
		// index must be non-negative, because Vector.get throws on negative indices.
		if (displayValues != null && index < displayValues.size()) {
			return displayValues.get(index);
		}
		return null;
	}

	/**
	 * Gets the indices of the given values among the export values.
	 * 
	 * @param vals
	 */
	public int[] getIndices(Vector<String> vals) {
		// Values that are not options map to -1. For example, exports [a,b,c] and vals [c,x] give
		// [2,-1]. Null or empty vals give an empty array.
		int[] indices = null;
		if (vals == null || vals.size() == 0) {
			indices = new int[0];
		} else {
			indices = new int[vals.size()];
		}
		
		if (exportValues != null && vals != null && vals.size() > 0) {
			for (int i = 0; i < vals.size(); i++) {
				indices[i] = exportValues.indexOf(vals.get(i));
			}
		}
		
		return indices;
	}

	/**
	 * Builds an index array for a given set of selected values
	 * 
	 * @param vals
	 * @param doc
	 */
	private PdfArray buildIndexArray(Vector<String> vals, PdfDocument doc) {
		PdfArray indices = new PdfArray();
		int[] idx = getIndices(vals);
		
		if (idx != null) {
			for (int i = 0; i < idx.length; i++) {
				indices.add(new PdfInteger(idx[i]));
			}
		}
		return indices;
	}

	/**
	 * Gets list of export values from the given indices
	 * 
	 * @param inds
	 */
	public Vector<String> getExportValuesAt(int[] inds) {
		if (exportValues != null) {
			Vector<String> vals = new Vector<String>();
			// inds must be non-null. Out-of-range indices are skipped, so the result can be
			// shorter than inds.
			for (int i = 0; i < inds.length; i++) {
				if(inds[i] >= 0 && inds[i] < exportValues.size()) {
					vals.add(exportValues.get(inds[i]));
				}
			}
			return vals;
		}
		return null;
	}
	
	/**
	 * Gets the index of an export value.
	 * 
	 * @param expValue
	 */
	protected int indexOfExportValue(String expValue) {
		if (exportValues != null && expValue != null) {
			return exportValues.indexOf(expValue);
		}
		return -1;
	}

	@Override
	protected void fillNode(RenderState node) {
		Vector<String> vals = getSelectedValues();
		if (vals != null) {
			for (int i = 0; i < vals.size(); i++) {
				RenderState valNode = new RenderState("value");
				valNode.setText(CharUtils.asString((Object) vals.get(i)));
				node.addChild(valNode);
			}
		}
	}

	@Override
	protected void applyRenderFlags(RenderState node, boolean utf) {
		RenderState value = new RenderState(getSafeName());
		Vector<String> vals = getSelectedValues();
		String valText;
		// Values are joined with commas, so ["a","b"] gives "a,b". With null values the node is
		// added with no text.
		if (vals != null) {
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < vals.size(); i++) {
				if (i > 0) {
					text.append(",");
				}
				text.append(CharUtils.asString((Object) vals.get(i)));
			}
			valText = text.toString();
			value.setText(valText);
		}

		node.addChild(value);
	}

	@Override
	protected void loadFromDict(PdfDictionary dict) throws PDFException {
		super.loadFromDict(dict);

		// rebuild the index array from the selected values
		if (this.dict != null) {
			this.dict.put("I", buildIndexArray(getSelectedValues(), this.dict));
		}
	}
	
	@Override
	protected void writeNode(RenderState fieldNode) throws PDFException {
		Vector<RenderState> valNodes = fieldNode.getChildrenNamed("value");
		if (valNodes != null) {
			Vector<String> vals = new Vector<String>();
			for (int i = 0; i < valNodes.size(); i++) {
				RenderState valNode = valNodes.get(i);
				if (valNode != null) {
					vals.add(CharUtils.asString((Object) valNode.getText()));
				}
			}
			
			setValues(vals);
		}
	}
	
	@Override
	protected void writeBody(PdfOutputStream os) throws IOException {
		Vector<String> vals = getSelectedValues();
		if (vals != null && vals.size() > 0) {
			// One value is written as an escaped literal string, several as an array.
			if (vals.size() == 1) {
				os.writeText("/V ("); //$NON-NLS-1$
				os.write(PdfByteString.escape(new PdfByteString(vals.get(0)).getBytes(), false, false));
				os.writeText(")\n"); //$NON-NLS-1$
			} else {
				os.writeText("/V\n"); //$NON-NLS-1$
				FieldValueWriter.writeArray(vals, os);
			}
		}
	}

	@Override
	protected void appendValue(StringBuffer content, boolean urlEncoded) throws UnsupportedEncodingException {
		Vector<String> vals = getSelectedValues();

		if (vals != null && vals.size() > 0) {
			// Emits one name=value pair per selected value, joined by &. For example, field "f"
			// with ["a b","c"] gives "f=a+b&f=c".
			for (int i = 0; i < vals.size(); i++) {
				if (i > 0) {
					content.append("&"); //$NON-NLS-1$
				}
				
				String fieldName = URLEncoder.encode(getFullName(), "UTF-8"); //$NON-NLS-1$
				String fieldValue = URLEncoder.encode(vals.get(i).toString(), "UTF-8"); //$NON-NLS-1$
				
				content.append(fieldName + "=" + fieldValue); //$NON-NLS-1$
			}
		}
	}
	
	@Override
	protected void initFromDescriptor(FormField parent, PdfDictionary tree) throws PDFException {
		PdfArray opts = (PdfArray) tree.getResolved("Opt"); //$NON-NLS-1$
		
		if (opts != null) {
			Vector<String> expVals = new Vector<String>();
			Vector<String> dispVals = new Vector<String>();

			for (int i = 0; i < opts.size(); i++) {
				PdfObject opVal = opts.get(i);
				// An Opt entry is either a [export display] array or a single string used as both.
				if (opVal instanceof PdfArray) {
					String expVal = ((PdfArray) opVal).get(0).stringValue();
					String dispVal = ((PdfArray) opVal).get(1).stringValue();

					expVals.add(expVal);
					dispVals.add(dispVal);
				} else {
					String val = opVal.stringValue();
					dispVals.add(val);
					expVals.add(val);
				}
			}
			displayValues = dispVals;
			exportValues = expVals;
		} else {
			// Without Opt, a child shares its parent's option Vectors by reference.
			if (getParent() != null && getParent() instanceof ChoiceField) {
				ChoiceField cField = (ChoiceField)getParent();
				displayValues = cField.getDisplayValues();
				exportValues = cField.getExportValues();
			} else {
				if (displayValues == null) {
					displayValues = new Vector<String>();
				}
				
				if (exportValues == null) {
					exportValues = new Vector<String>();
				}
			}
		}

		topIndex = CharUtils.toInt(tree.getResolved("TI")); //$NON-NLS-1$

		PdfObject dv = tree.getResolved("DV"); //$NON-NLS-1$
		if (dv != null) {
			defaultValue = dv.stringValue();
		}
		
		try {
			Vector<String> vals = new Vector<String>();
			PdfObject v = tree.getResolved("V"); //$NON-NLS-1$

			if (v != null) {
				if (v instanceof PdfArray) {
					PdfArray vArray = (PdfArray) v;
					for (int i = 0; i < vArray.size(); i++) {
						vals.add(vArray.get(i).stringValue());
					}
				} else {
					vals.add(v.stringValue());
				}
			}
			// A single V becomes a one-element list, and a missing V gives an empty list.
			selectedValues = vals;
		} catch (PDFException x) {
			// the selected values are left unchanged
		}
	}

	
	public void addListener(ChoiceFieldListener listener) {
		// The list is created on first use. The same listener can be added twice and is then
		// called twice.
		if (listeners2 == null) {
			listeners2 = new Vector<ChoiceFieldListener>();
		}

		listeners2.add(listener);
	}

	private void notifyListeners() {
		if (listeners2 == null) {
			return;
		}

		for (int i = 0; i < listeners2.size(); i++) {
			listeners2.get(i).optionsChanged();
		}
	}
	
	public void fireFlagsChanged() {
		if (listeners2 == null) {
			return;
		}
		
		for (int i = 0; i < listeners2.size(); i++) {
			listeners2.get(i).flagsChanged();
		}
	}
	
	@Override
	public RenderState toXml() throws PDFException {
		RenderState node = super.toXml();

		Vector<String> opts = getExportValues();
		Vector<String> dispOpts = getDisplayValues();
		
		if (opts != null && dispOpts != null) {
			// Options are written in pairs and stop at the shorter of the two lists.
			for (int i = 0; i < opts.size() && i < dispOpts.size(); i++) {
				RenderState option = new RenderState("option"); //$NON-NLS-1$
				
				RenderState val = new RenderState("export"); //$NON-NLS-1$
				val.setText(CharUtils.asString((Object) opts.get(i)));
				option.addChild(val);
				
				val = new RenderState("display"); //$NON-NLS-1$
				val.setText(CharUtils.asString((Object) dispOpts.get(i)));
				option.addChild(val);
				
				node.addChild(option);
			}
		}
		
		Vector<String> vals = getSelectedValues();
		
		if (vals != null) {
			for (int i = 0; i < vals.size(); i++) {
				RenderState value = new RenderState("value"); //$NON-NLS-1$
				value.setText(CharUtils.asString((Object) vals.get(i)));
				node.addChild(value);
			}
		}
		
		return node;
	}

}
