package com.solvalio.pdf.font;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.FieldActions;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.actions.FieldComponent;
import com.solvalio.pdf.annotations.components.WidgetComponent;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.form.FieldListener;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.form.SignatureInterface;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.Field;
import com.solvalio.pdf.javascript.JavaScriptEngine;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.util.Diagnostics;
import com.solvalio.xml.RenderState;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class FormField implements FormNode {
	protected AcroForm doc; // doc for this field
	private DefaultAppearance resources;
	private String alternateName; // alternate name (TU)
	private String tooltip; // tool tip (TU)
	private String name; // name of this field (T)
	private int flags; // field flags (Ff)
	private String mappingName; // mapping name for export (TM)
	private int alignment = -1; // field justification (Q)

	protected String defaultValue = null; // default value (DV)

	protected PdfDictionary dict;

	private FormField parent; // parent field (Parent)
	protected Vector<FormNode> children; // child fields (Kids)
	protected Vector<AnnotationPaintable> widgets; // widget components

	private int tabIndex; // tab index order
	private int rotation; // field rotation amount

	private boolean hasJsActions = false;

	/** Hidden state of the field, from the XFA presence or set by the caller. */
	private boolean hidden;

	/** Additional actions of this field (AA). */
	private FieldActions actions;
	
	/** XFA node bound to this field. */
	protected RenderState node;

	/** XFA value node bound to this field. */
	protected RenderState appearanceNode;
	
	/** Script reference from the XFA binding. */
	protected String scriptRef = null;

	/**
	 * Listeners notified of focus and value changes. A listener must remove
	 * itself from this field when it is disposed of.
	 */
	private Vector<FieldListener> listeners;

	/**
	 * Loads XFA-specific field information onto the node.
	 * 
	 * @param n
	 */
	protected abstract void fillNode(RenderState n);

	/**
	 * Writes the field-specific entries to the stream.
	 * 
	 * @param pdfW
	 * @throws PDFException
	 * @throws IOException
	 */
	protected abstract void writeBody(PdfOutputStream pdfW) throws PDFException, IOException;
	
	/** 
	 * Writes header information for the field to the stream.
	 * 
	 * @param out
	 * @throws PDFException
	 */
	protected final void writeHeader(PrintWriter out) throws PDFException {
	}

	/**
	 * Reads the value from an XFDF or XML field element.
	 * 
	 * @param node
	 * @throws PDFException
	 */
	protected abstract void writeNode(RenderState node) throws PDFException;

	/**
	 * Writes the value as an element named after the field below node (XML export); b asks for
	 * hierarchical output.
	 * 
	 * @param b
	 */
	protected abstract void applyRenderFlags(RenderState node, boolean b);

	/**
	 * Retrieves the export value for adding to a PDF dictionary or XFA Node.
	 * 
	 * @return
	 */
	protected abstract String getExportValue();

	/**
	 * Appends the value to the Text, if applicable.
	 * 
	 * @param sb
	 * @param b
	 * @throws UnsupportedEncodingException
	 */
	protected abstract void appendValue(StringBuffer sb, boolean b) throws UnsupportedEncodingException;

	/**
	 * Returns the field type (FT).
	 * 
	 * @return
	 */
	public abstract String getFieldType();
	
	protected abstract boolean isDisplayable();

	/**
	 * Returns true if the field is not flagged no-export and either is not
	 * displayable or the override is set.
	 *
	 * @param hiddenOverride
	 * @return
	 */
	protected boolean isShown(boolean hiddenOverride) {
		// Example: a displayable field without the override gives false. With the override, or
		// when the field is not displayable, the result is true unless the field is flagged
		// no-export.
		return !isNoExport() && !(isDisplayable() && !hiddenOverride);	
	}
	
	/**
	 * Clears field values and appearance state when the binding has no value
	 * node.
	 * 
	 * @throws PDFException
	 */
	protected abstract void clearBinding() throws PDFException;

	/**
	 * Writes a value to an XFA Node.
	 * 
	 * @param n
	 * @param value
	 */
	protected abstract void writeValueAttribute(RenderState n, String value);

	/**
	 * Reads a value from a value Node.
	 * 
	 * @param bindNode
	 * @param root
	 * @throws PDFException
	 */
	protected abstract void readNodeValue(RenderState bindNode, RenderState root) throws PDFException;

	/**
	 * Reads a value from an XFA value node using a script reference.
	 * 
	 * @param xfaValNode
	 *            The value node.
	 * @param bindNode
	 *            The bound node.
	 * @param vRef
	 *            The script reference.
	 * @throws PDFException
	 */
	protected abstract void readXfaValue(RenderState xfaValNode, RenderState bindNode, String vRef) throws PDFException;

	/**
	 * node must already be set by a binding; with no node this throws.
	 */
	protected boolean hasGlobalBinding() {
		RenderState bind = node.getChild("bind");
		if (bind != null && "global".equalsIgnoreCase(bind.getAttribute("match")))
			return true;
		return false;
	}
	
	/**
	 * Creates a new FormField object.
	 * 
	 * @param doc
	 *            form containing the field
	 * @param parent
	 *            Parent field
	 * @param dict
	 *            field dict
	 * @param dr
	 *            default resources
	 * @param objNum
	 *            object number of the field
	 * @param gen
	 *            generation of the field
	 * @param docDests
	 *            named destinations of the document
	 * @throws PDFException
	 */
	protected FormField(AcroForm doc, FormField parent, PdfDictionary dict, PdfResources dr, int objNum, int gen,
			NamedDestinations docDests) throws PDFException {
		this.doc = doc;
		// The parent must be set before loadFields runs, because loadFields inherits flags from
		// this.parent when the dictionary has no Ff.
		this.parent = parent;
		children = new Vector<FormNode>();
		widgets = new Vector<AnnotationPaintable>();
		flags = 0;

		FontLoader fl = doc.getAcroFormHandler();
		loadFields(parent, dict, docDests, fl);

		// dict is assigned only after loadFields. Setters called while loading therefore see a
		// null dict and write nothing back into the dictionary.
		this.dict = dict;

		// Default resources: field, then parent, then document. Nearest
		// anscestor rule.
		PdfResources drSet = dr;
		// A field's own DR is layered over the inherited resources. When there are no inherited
		// resources, the field's DR is used alone.
		PdfObject drDict = dict.getResolved("DR");
		if (drDict != null) {
			// A DR entry that is not a dictionary is removed from the field dictionary instead of
			// being used.
			if (drDict instanceof PdfDictionary) {
				PdfResources drCopy = new PdfResources(dict);
				if (dr != null) {
					drSet = new PdfResources(dr.getOwner(), "DR", drCopy);
				} else {
					drSet = drCopy;
				}
			} else {
				// Remove malformed resource node
				dict.removeIgnoreCase("DR");
			}
		}
		// The default appearance is built from the merged resources, so it must follow the DR
		// step.
		resources = new DefaultAppearance(dict, drSet, fl, doc.getDefaultAppearance());		

		// init runs before any widget is created, so subclasses can prepare state that the widgets
		// read.
		init(doc.getXfa());

		// Process the kids, read widget annotations.
		PdfArray kidsArray = (PdfArray) dict.getResolved("Kids");

		// If the field itself is a widget, do this...
		if (CharUtils.matchesName(dict.getResolved("Subtype"), "Widget")
				&& (kidsArray == null || kidsArray.size() < 2)) {
			// A field with Subtype Widget and fewer than two kids is treated as a combined field
			// and widget that share one dictionary.
			WidgetAnnotation widget = WidgetAnnotation.create(this, dict, fl, docDests, drSet, objNum, gen);
			attachWidget(widget);
		}

		if (kidsArray != null) {
			for (int x = 0; x < kidsArray.size(); x++) {
				// Only indirect Kids entries are processed. Direct dictionaries in the array are
				// skipped.
				if (kidsArray.get(x) instanceof PdfRef) {
					PdfRef kidRef = (PdfRef) kidsArray.get(x);
					PdfDictionary kidDict = (PdfDictionary) kidsArray.getResolved(x);
					// A kid with T or Kids is a field and is built recursively. A kid with neither
					// is a plain widget.
					if (kidDict != null && (kidDict.getResolved("T") != null || kidDict.getResolved("Kids") != null)) {
						// The kid is a field as well, so we must recurse.
						FormField field = create(doc, this, kidDict, drSet, kidRef.getObjectNumber(),
								kidRef.getGeneration(), docDests);

						if (field != null)
							children.add(field);
						else if (Diagnostics.isDebug())
							System.out.println("Null Kid Field");
					} else if (kidDict != null) {
						// The kid is a widget only; attach it to the nearest
						// named field of the same type.
						FormField realParent = findRealParent();
						// Widget-only kids go to the nearest named ancestor of the same type,
						// starting with this field. If none is found, the widget is dropped.
						if (realParent != null) {
							WidgetAnnotation widget = WidgetAnnotation.create(realParent, kidDict, fl, docDests, drSet, kidRef.getObjectNumber(), kidRef.getGeneration());
							if (widget != null)
								realParent.attachWidget(widget);
						}
					}
				}
			}
		}
		
		// Binding runs last, after widgets and child fields exist.
		if (getForm().getDocument().getCatalog().usesXfa(true)) {
			bindTo(doc.getXfa());
		}
	}

	/**
	 * Hook for anything that needs to be loaded before the widgets.
	 */
	protected void init(FieldFinder xfa) {
	}

	public void addChild(FormField kid) throws PDFException {
		children.add(kid);
		PdfArray kids = (PdfArray) getDict().getResolved("Kids");
		if (kids == null) {
			kids = new PdfArray();
			getDict().put("Kids", kids);
		}

		// A kid dictionary without a reference is added through addRef. Otherwise its existing
		// reference is reused.
		if (kid.getDict().getRef() == null) {
			kids.addRef(kid.getDict());
		} else {
			kids.add(kid.getDict().getRef());
		}

		// The kid's widgets are registered only when no field with its full name is registered
		// yet.
		if (getForm().findRegisteredField(kid.getFullName()) == null) {
			getForm().registerWidgets(kid);
		}
	}

	private FormField findRealParent() {
		// Moves up the ancestry list, while the field type matches, until an
		// ancestor has a name.
		for (FormField current = this; current != null && current.getFieldType() == this.getFieldType(); current = current
				.getParent()) {
			if (current.getName() != null)
				return current;
		}

		if (Diagnostics.isDebug())
			System.out.println("Trying to add a widget to an 'empty field' and parent 'real field' could not be found");
		return null;
	}

	protected void attachWidget(WidgetAnnotation widget) {
		widgets.add(widget);
	}

	/**
	 * Create a new FormField object. A field without FT takes the type of its
	 * parent; a field without FT and without a typed parent becomes a field
	 * group if it has kids.
	 * 
	 * @param acptForm
	 *            Acroform that this field is located in.
	 * @param parent
	 *            Parent field
	 * @param fieldDesc
	 *            field dictionary
	 * @param dr
	 *            default resources
	 * @param objNum
	 *            object number of the field
	 * @param gen
	 *            generation of the field
	 * @param docDests
	 *            named destinations of the document
	 * @throws PDFException
	 */
	public static FormField create(AcroForm acptForm, FormField parent, PdfDictionary fieldDesc, PdfResources dr,
			int objNum, int gen, NamedDestinations docDests) throws PDFException {
		PdfName fieldType = (PdfName) fieldDesc.getResolved("FT");

		int flags = CharUtils.toInt(fieldDesc.getResolved("Ff"));
		if (fieldType == null) {
			if (parent != null && parent.getFieldType() != null) {
				fieldType = new PdfName(parent.getFieldType());
				// A typeless field takes its parent's type and also its parent's flags. Those
				// flags, not the field's own Ff, pick the subclass below.
				flags = parent.getFlags();
			} else if (fieldDesc.getResolved("Kids") != null) {
				// A typeless field with no typed parent becomes a group only if it has Kids.
				// Otherwise null is returned, which callers must handle.
				return new FieldGroup(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
			} else {
				if (Diagnostics.isDebug())
					System.out.println("Invalid AcroForm field - field type missing");
				return null;
			}
		}

		if (fieldType.matches("Btn")) {
			// For Btn, bit 1 << 16 selects a push button and bit 1 << 15 a radio button. Push
			// button is tested first, so a field with both bits becomes a push button. With
			// neither bit the field is a check box.
			if ((flags & (1 << 16)) > 0) {
				return new PushButtonField(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
			} else if ((flags & (1 << 15)) > 0) {
				return new RadioButtonField(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
			} else {
				return new CheckBoxField(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
			}
		} else if (fieldType.matches("Tx")) {
			return new TextFormField(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
		} else if (fieldType.matches("Ch")) {
			// For Ch, bit 1 << 17 selects a combo box; without it the field is a list box.
			if ((flags & (1 << 17)) > 0) {
				return new ComboBoxField(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
			} else {
				return new ListBoxField(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
			}
		} else if (fieldType.matches("Sig")) {
			return new SignatureField(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
		} else {
			Diagnostics.warning("Creating unknown field type: " + fieldType.getValue());

			// Unknown types still get a field object, so they stay in the tree.
			return new UnknownFont(acptForm, parent, fieldDesc, dr, objNum, gen, docDests);
		}
	}

	public FormField getParent() {
		return parent;
	}

	@Override
	public Vector<FormNode> getChildren() {
		return children;
	}

	@Override
	public String getAlternateName() {
		return alternateName;
	}

	public int getRotation() {
		return rotation;
	}

	public int getTabIndex() {
		return tabIndex;
	}

	@Override
	public Vector<AnnotationPaintable> getWidgets() {
		return widgets;
	}

	public AcroForm getForm() {
		return doc;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		defaultValue = value;
		if (dict != null) {
			// A null value removes DV.
			if (value != null) {
				dict.put("DV", new PdfByteString(value));
			} else {
				dict.removeIgnoreCase("DV");
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Produces an identifier-like name. Text from the first '[' onward is cut when a ']' follows
	 * it. Characters other than letters, digits, '_', '-' and '.' are dropped. A first character
	 * that is not a letter or '_' gets a '_' prefix. Example: "1st name[0]" becomes "1stname",
	 * then "_1stname".
	 */
	protected final String getSafeName() {
		if (this.name == null) {
			return "NullName";
		}
		
		// Truncate the name at '[' if square brackets include a value.
		String v = this.name;
		int n = v.indexOf('[');
		int m = v.indexOf(']');
		// Only the first '[' and the first ']' are compared, so "a]b[c" is not cut and becomes
		// "abc".
		if (n != -1 && m != -1 && n < m) {
			v = v.substring(0,n);
		}
		char[] arr = new char[v.length()];

		int indexArr = 0;
		for (int indexV = 0; indexV < v.length(); indexV++) {
			char c = v.charAt(indexV);
			if (Character.isDigit(c) || Character.isLetter(c) || c == '_' || c == '-' || c == '.') {
				arr[indexArr] = c;
				indexArr++;
			}
		}

		String compositeName = new String(arr, 0, indexArr);
		if (compositeName.length() > 0) {
			char firstChar = compositeName.charAt(0);
			if (!Character.isLetter(firstChar) && firstChar != '_') {
				compositeName = "_" + compositeName;
			}
		}
		// Nothing left after filtering gives "InvalidName". A null name gives "NullName" earlier
		// on.
		if (compositeName.length() == 0) {
			compositeName = "InvalidName";
		}
		return compositeName;
	}

	/**
	 * Retrieves full name
	 * 
	 * @return name
	 */
	@Override
	public String getFullName() {
		if (parent == null) {
			return getName();
		}
		return parent.getFullName() + "." + getName();
	}

	/**
	 * Retrieves child field by name
	 * 
	 * @param nm
	 *            child field name
	 * @return child field, or null of no child exists with that name
	 */
	public FormNode findChild(String nm) {
		return findChildIn(nm, children);
	}

	private FormField findChildIn(String nm, Vector<FormNode> lst) {
		// A whole name matches case-insensitively. For a dotted path, the part after the first '.'
		// is searched in the first child whose name is the prefix. Example: "addr.zip" finds child
		// "addr" and then looks for "zip" among its children.
		int sep = nm.indexOf('.');
		for (int x = 0; x < lst.size(); x++) {
			FormField fld = (FormField) lst.get(x);
			if (nm.equalsIgnoreCase(fld.getName()))
				return fld;
			if (sep != -1 && fld.getName() != null && nm.startsWith(fld.getName() + ".")) {
				if (fld.getChildren() != null) {
					return findChildIn(nm.substring(sep + 1), fld.getChildren());
				}
			}
		}
		return null;
	}

	public Hashtable<String, FormField> getFieldMap() {
		Hashtable<String, FormField> fields = new Hashtable<String, FormField>();

		// Keys are full names. A descendant with the same full name as an earlier entry replaces
		// that entry.
		if (getFullName() != null) {
			fields.put(getFullName(), this);
		}
		for (int i = 0; i < children.size(); i++) {
			fields.putAll(((FormField) children.get(i)).getFieldMap());
		}

		return fields;
	}

	/**
	 * Retrieves tool tip
	 * 
	 * @return tool tip
	 */
	@Override
	public String getToolTip() {
		return tooltip;
	}

	/**
	 * Sets the tool tip
	 * 
	 * @param tip
	 *            tool tip to set
	 */
	@Override
	public void setToolTip(String tip) {
		tooltip = tip;
		if (dict != null) {
			// TU holds both the tooltip and the alternate name. setToolTip and setAlternateName
			// overwrite each other's dictionary value, while each keeps its own member.
			dict.put("TU", new PdfByteString(tip));
		}

		for (int x = 0; x < getWidgets().size(); x++) {
			WidgetAnnotation widget = (WidgetAnnotation) getWidgets().get(x);
			// FieldComponent widgets refresh their tooltip themselves. Other components get the
			// text directly, or an empty string when the tooltip is empty.
			if (widget.getComponent() != null) {
				if (widget.getComponent() instanceof FieldComponent)
					((FieldComponent) widget.getComponent()).updateToolTip();
				else if (!CharUtils.isEmpty(tooltip))
					widget.getComponent().setToolTipText(tooltip);
				else
					widget.getComponent().setToolTipText("");
			}
		}
	}

	/**
	 * Sets a new name for this field.
	 * 
	 * @param nm
	 *            name of this field
	 */
	@Override
	public void setName(String nm) {
		name = nm;
		if (dict != null) {
			dict.put("T", new PdfByteString(nm));
		}
	}

	/**
	 * Renames a field without affecting the child field names
	 * 
	 * @param nm
	 *            new name for the field
	 */
	public void rename(String nm) {
		// The old full name is captured before setName so the form can find the field under its
		// previous key.
		String oldName = getFullName();
		setName(nm);

		this.doc.renameField(oldName);
	}

	/**
	 * this method is used to refresh the widgets with any changes made to field
	 * 
	 */
	protected void refreshWidgets() throws PDFException {
		for (int x = 0; x < widgets.size(); x++) {
			AnnotationPaintable ap = (AnnotationPaintable) widgets.get(x);
			((WidgetAnnotation) ap).updateAppearance2();
			if (ap.getComponent() != null)
				ap.getComponent().repaint();
		}
	}

	@Override
	public String getMappingName() {
		return mappingName;
	}

	/**
	 * @return whether or not the field is flagged not to be exported
	 */
	@Override
	public boolean isNoExport() {
		// Ff value 4 is the NoExport flag. 0x1 is ReadOnly and 0x2 is Required.
		if ((getFlags() & 4) != 0)
			return true;
		return false;
	}

	/**
	 * @param h
	 *            whether or not to flag the field not to be exported
	 */
	@Override
	public void setNoExport(boolean h) {
		if (h)
			setFlags(getFlags() | 4);
		else
			setFlags(getFlags() & ~4);
	}

	/**
	 * @return whether or not the field is read-only
	 */
	@Override
	public boolean isReadOnly() {
		if ((getFlags() & 0x1) != 0)
			return true;
		return false;
	}

	/**
	 * @param protect
	 *            whether or not to make this field and its children read-only
	 */
	@Override
	public void setReadOnly(boolean protect) {
		// This returns before touching the children when the field already has the requested
		// state. Children are updated only when this field changes.
		if (protect == isReadOnly())
			return;
		if (protect)
			setFlags(getFlags() | 0x1);
		else
			setFlags(getFlags() & ~0x1);
		
		// A refresh failure is printed and does not stop the change from reaching the children.
		try {
			refreshWidgets();
		} catch (PDFException e) {
			e.printStackTrace();
		}
		
		if (children != null) {
			FormNode fn;
			for (Object element : children) {
				fn = (FormNode) element;
				fn.setReadOnly(protect);
			}
		}
	}

	/**
	 * @return whether or not the field is required
	 */
	@Override
	public boolean isRequired() {
		if ((getFlags() & 0x2) != 0)
			return true;
		return false;
	}

	/**
	 * @param required
	 *            whether or not the field is required
	 */
	@Override
	public void setRequired(boolean required) {
		if (required)
			setFlags(getFlags() | 0x2);
		else
			setFlags(getFlags() & ~0x2);
	}

	/**
	 * @return field flags
	 */
	@Override
	public int getFlags() {
		return flags;
	}

	/**
	 * sets the field flags
	 * 
	 * @param flags
	 *            field flags to set
	 */
	@Override
	public void setFlags(int flags) {
		this.flags = flags;
		if (dict != null) {
			dict.put("Ff", new PdfInteger(flags));
		}
	}

	/**
	 * Fills XFA field nodes with information.
	 * 
	 * @param parent
	 */
	protected void fillNodeFields(RenderState parent) {
		// make "field" node to identify field
		RenderState node = new RenderState("field");
		parent.addChild(node);

		// include unique name if it exists
		if (getName() != null)
			node.setAttribute("name", getName());

		fillNode(node);
	}

	/**
	 * writes out title (T) and writes out any other information for field
	 * 
	 * @param pdfW
	 *            output stream
	 * @throws PDFException
	 * @throws IOException
	 */
	protected final void writeTitle(PdfOutputStream pdfW) throws PDFException, IOException {
		if (getName() != null) {
			pdfW.writeString("/T(");
			pdfW.write(PdfByteString.encode(getName().getBytes(), false, false));
			pdfW.writeString(")");
		}
		
		writeBody(pdfW);
	}

	/**
	 * Load values from PdfDictionary
	 * 
	 * @param fieldDesc
	 * @throws PDFException
	 */
	protected void loadFromDict(PdfDictionary fieldDesc) throws PDFException {
		if (fieldDesc == null) {
			return;
		}
		
		// Every entry except Kids is copied into the field's own dictionary, so keys absent from
		// fieldDesc keep their old values. The merged dictionary is then reloaded.
		if (dict != null) {
			for (Enumeration<String> e = fieldDesc.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				if (!CharUtils.isEqual(key, "Kids")) {
					dict.put(key, fieldDesc.getResolved(key));
				}
			}
		}

		FontLoader fontLoader = doc.getAcroFormHandler();

		if (dict != null) {
			loadFields(getParent(), dict, null, fontLoader);
		} else {
			loadFields(getParent(), fieldDesc, null, fontLoader);
		}
		
		// Now load the kids' values
		PdfArray kids = (PdfArray) fieldDesc.getResolved("Kids");
		if ((kids != null) && (kids.size() > 0)) {
			// Kid values are applied by matching each kid's T against this field's children. Kids
			// without T, or without a matching child, are ignored.
			for (int x = 0; x < kids.size(); x++) {
				PdfDictionary kid = (PdfDictionary) kids.getResolved(x);

				if (kid != null) {
					PdfByteString kidNm = (PdfByteString) kid.getResolved("T");
					if (kidNm != null) {
						if (kidNm.getText() != null) {
							FormField targetField = (FormField) findChild(kidNm.getText());

							if (targetField != null)
								targetField.loadFromDict(kid);
						}
					}
				}
			}
		}

		// The XFA value is written only after all kids are loaded, and then the widgets are
		// redrawn.
		writeValueAttribute(appearanceNode, scriptRef);
		refreshWidgets();
	}

	/**
	 * export this field to the XFA node
	 * 
	 * @param n
	 *            XFA node
	 * @throws PDFException
	 */
	public void exportNode(RenderState n) throws PDFException {
		writeNode(n);
		refreshWidgets();
	}

	/**
	 * outputs an XML attribute to the writer, if the value defined is not null
	 * and not a length of zero
	 * 
	 * @param p
	 *            XML Writer
	 * @param nm
	 *            attribute name
	 * @param val
	 *            attribute value (to be encoded)
	 */
	protected void writeAttribute(PrintWriter p, String nm, String val) {
		if (!CharUtils.isEmpty(val)) {
			p.println(" " + nm + "=\"" + CharUtils.encodeXml(val, null) + "\"");
		}
	}

	/**
	 * Resets field.
	 */
	@Override
	public void reset() throws PDFException {
		for (int x = 0; x < children.size(); x++) {
			FormField fld = (FormField) children.get(x);
			fld.reset();
		}
	}

	@Override
	public String toString() {
		return "[Field FullName=" + this.getFullName() + " Type=" + this.getFieldType() + "]";
	}

	@Override
	public void setWidgetsActive(boolean h) {
		for (int x = 0; x < widgets.size(); x++) {
			((WidgetAnnotation) widgets.get(x)).setActive(h);
		}
	}

	@Override
	public void setWidgetsVisible(boolean h) {
		for (int x = 0; x < widgets.size(); x++) {
			widgets.get(x).setVisible2(h);
		}
	}

	@Override
	public void setWidgetsSelected(boolean h) {
		for (int x = 0; x < widgets.size(); x++) {
			((WidgetAnnotation) widgets.get(x)).setSelected(h);
		}
	}

	@Override
	public void setMappingName(String export) {
		this.mappingName = export;
		if (dict != null) {
			dict.put("TM", new PdfByteString(export));
		}
	}

	@Override
	public void setAlternateName(String alt) {
		this.alternateName = alt;
		if (dict != null)
			dict.put("TU", new PdfByteString(alt));
	}

	public void setTabIndex(int index) {
		this.tabIndex = index;
	}

	public static WidgetAnnotation findWidget(FormNode fld, int objNum, int gen) {
		if (fld != null) {
			Vector<AnnotationPaintable> widgetList = fld.getWidgets();
			for (int x = 0; x < widgetList.size(); x++) {
				// check reference
				WidgetAnnotation fa = (WidgetAnnotation) widgetList.get(x);
				if (fa.getObjectNumber() == objNum && fa.getGeneration() == gen) {
					return fa;
				}
			}
			Vector<FormNode> kids = fld.getChildren();
			for (int x = 0; x < kids.size(); x++) {
				WidgetAnnotation wa = findWidget(kids.get(x), objNum, gen);
				if (wa != null) {
					return wa;
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Copies the descriptor's field information over to this field.
	 * 
	 * @param parent
	 *            Parent of this field (field group classes).
	 * @param fieldDesc
	 *            Field descriptor, defines this field.
	 * @throws PDFException
	 */
	protected abstract void initFromDescriptor(FormField parent, PdfDictionary fieldDesc) throws PDFException;

	/**
	 * Basic, generic field loading. Called from constructor or during load
	 * state.
	 * 
	 * @param parent
	 * @param fieldDesc
	 * @throws PDFException
	 */
	protected void loadFields(FormField parent, PdfDictionary fieldDesc, NamedDestinations docDests, FontLoader fl)
			throws PDFException {

		// we need a field name to reference the field by
		// check if we have field name
		if (fieldDesc.getResolved("T") != null) {
			// T wins over TM for the name. With neither, the name keeps its previous value.
			name = fieldDesc.getResolved("T").getStringValue();
		} else if (fieldDesc.getResolved("TM") != null) {
			// if not, check for the mapped name
			name = fieldDesc.getResolved("TM").getStringValue();
		}

		// now get flags

		if (fieldDesc.getResolved("Ff") != null) {
			// Without Ff, the parent's flags are inherited only while this field's flags are still
			// 0. This reads this.parent, not the parent argument.
			flags = CharUtils.toInt(fieldDesc.getResolved("Ff"));
		} else if (flags == 0 && this.parent != null) {
			flags = this.parent.getFlags();
		}
		
		// TU is read into both alternateName and tooltip.
		PdfObject tooltipObj = fieldDesc.getResolved("TU");
		if (tooltipObj != null) {
			alternateName = tooltipObj.getStringValue();
		}

		PdfObject mappingObj = fieldDesc.getResolved("TM");
		if (mappingObj != null) {
			mappingName = mappingObj.getStringValue();
		}

		// if there is a tooltip (alternative name), then read it
		PdfObject tooltipObj1 = fieldDesc.getResolved("TU");
		if (tooltipObj1 != null) {
			tooltip = tooltipObj1.getStringValue();
		}

		// Read field alignment if defined.
		alignment = getQuadding(fieldDesc);

		// retrieve any field actions
		PdfDictionary addAct = (PdfDictionary) fieldDesc.getResolved("AA");
		if (addAct != null) {
			FieldActions fav = new FieldActions();

			for (Enumeration<String> e = addAct.keys(); e.hasMoreElements();) {
				String actName = (String) e.nextElement();

				// Only keystroke, format, validate and calculate entries are kept. Other AA keys
				// are ignored.
				if (CharUtils.matchesName(actName, FieldActions.KEYSTROKE)
						|| CharUtils.matchesName(actName, FieldActions.FORMAT)
						|| CharUtils.matchesName(actName, FieldActions.VALIDATE)
						|| CharUtils.matchesName(actName, FieldActions.CALCULATE)) {

					PdfDictionary actDict = (PdfDictionary) addAct.getResolved(actName);
					Vector<Action> actions = new Vector<Action>();

					if (actDict != null) {
						// When collectActions reports JavaScript, both this field and its document
						// are marked as having it.
						if (ActionUtil.collectActions(actDict, actions, docDests,
								fl.getLayerManager())) {
							hasJsActions = true;
							((BaseDocument) getForm().getDocument()).setHasJavaScript(true);
						}
					}

					// A key whose action dictionary is missing still gets an empty action list.
					fav.put(actName, actions);
				}
			}

			actions = fav;
			// Freshly loaded actions are marked clean, so they do not count as edits.
			actions.setModified(false);
		}

		// initFromDescriptor runs after the generic entries have been read.
		initFromDescriptor(parent, fieldDesc);
	}

	public boolean hasJavaScriptActions() {
		// See updateHasActions for implementation detail.
		return hasJsActions;
	}

	/**
	 * Recomputes hasJsActions from the current actions. It becomes true when any format, validate,
	 * calculate or keystroke list holds a JavaScriptAction.
	 */
	public void updateHasActions() {
		hasJsActions = false;

		if (actions == null || actions.isEmpty())
			return;

		if (actions.getFormatActions() != null && actions.getFormatActions().size() > 0) {
			Vector<Action> a = actions.getFormatActions();
			for (int x = 0; x < a.size(); x++) {
				if (a.get(x) instanceof JavaScriptAction) {
					hasJsActions = true;
					return;
				}
			}
		}

		if (actions.getValidateActions() != null && actions.getValidateActions().size() > 0) {
			Vector<Action> a = actions.getValidateActions();
			for (int x = 0; x < a.size(); x++) {
				if (a.get(x) instanceof JavaScriptAction) {
					hasJsActions = true;
					return;
				}
			}
		}

		if (actions.getCalculateActions() != null && actions.getCalculateActions().size() > 0) {
			Vector<Action> a = actions.getCalculateActions();
			for (int x = 0; x < a.size(); x++) {
				if (a.get(x) instanceof JavaScriptAction) {
					hasJsActions = true;
					return;
				}
			}
		}

		if (actions.getKeystrokeActions() != null && actions.getKeystrokeActions().size() > 0) {
			Vector<Action> a = actions.getKeystrokeActions();
			for (int x = 0; x < a.size(); x++) {
				if (a.get(x) instanceof JavaScriptAction) {
					hasJsActions = true;
					break;
				}
			}
		}
	}

	/**
	 * Returns an integer value, which maps to Left (0), Center (1) or Right (2),
	 * based on Q value, or -1 if Q is missing or out of range.
	 * 
	 * @param fieldDesc
	 *            Formfield dictionary.
	 * @return
	 * @throws PDFException
	 */
	public static int getQuadding(PdfDictionary fieldDesc) throws PDFException {
		int q = -1;

		if (fieldDesc.getResolved("Q") != null) {
			q = CharUtils.toInt(fieldDesc.getResolved("Q"));
		}

		// Example: a Q of 3 or -2 gives -1, the same as a missing Q.
		if (q < 0 || q > 2)
			q = -1;

		return q;
	}

	/**
	 * Builds the full name .
	 * 
	 * @param fieldDesc
	 *            Dictionary representation of a field.
	 * @return Full name (adds full name all the way back to root field).
	 * @throws PDFException
	 */
	public static String buildFullName(PdfDictionary fieldDesc) throws PDFException {
		String name = null;
		String parentStr = null;

		if (fieldDesc.getResolved("T") != null) {
			name = ((PdfByteString) fieldDesc.getResolved("T")).getStringValue();
		}

		if (fieldDesc.getResolved("Parent") != null) {
			parentStr = buildFullName((PdfDictionary) fieldDesc.getResolved("Parent"));
		}

		StringBuffer sb = new StringBuffer();

		boolean writePeriod = false;

		// A null or empty parent name adds no period, so a field whose ancestors lack T gets just
		// its own name. A field without T adds nothing. Example: parent "addr" and child "zip"
		// give "addr.zip".
		if (!CharUtils.isEmpty(parentStr)) {
			writePeriod = true;
			sb.append(parentStr);
		}

		if (name != null) {
			if (writePeriod) {
				sb.append(".");
			}

			sb.append(name);
		}

		return sb.toString();
	}

	/** 
	 * Returns the default appearance of the form field.
	 * 
	 * @return
	 */
	public DefaultAppearance getResources() {
		return resources;
	}

	/**
	 * Sets the field rotation.
	 * 
	 * @param rot
	 *            Angle rotation.
	 */
	public void setRotation(int rot) {
		rotation = rot;
	}

	/**
	 * Returns the field alignment. If it is not set, try the parent, and if
	 * that is not set either use the form's.
	 * 
	 * @return Field Alignment.
	 */
	public int getAlignment() {
		// -1 means unset. parent.getAlignment applies the same fallback, so the value comes from
		// the nearest ancestor that sets Q, or else from the form.
		if (alignment != -1) {
			return alignment;
		} else if (parent != null && parent.getAlignment() != -1) {
			return parent.getAlignment();
		} else {
			return doc.getFieldState();
		}
	}

	/**
	 * Sets the field alignment.
	 * 
	 * @param a
	 *            Field alignment (0 = Left, 1 = Center, 2 = Right).
	 */
	public void setAlignment(int a) throws PDFException {
		// There is no range check, and Q is written as given. An unchanged value returns early and
		// skips the widget refresh.
		if (alignment == a)
			return;

		alignment = a;
		if (dict != null) {
			dict.put("Q", new PdfInteger(alignment));
		}

		refreshWidgets();
	}

	/**
	 * Bind this field's XFA node and values to the XFA form.
	 */
	public void bindTo(FieldFinder xfa) throws PDFException {
		if (xfa == null) {
			return;
		}

		FieldBinding bind = findBinding(this, xfa);
		if (bind != null) {
			node = bind.getBindNode();
			appearanceNode = bind.getValueNode();
			scriptRef = bind.getScriptRef();
			String presence = node.getAttribute("presence");
			hidden = "hidden".equals(presence) || "invisible".equals(presence);
			// Without a value node the field is cleared. A script reference takes precedence over
			// reading the value node directly.
			if (appearanceNode == null) {
				// There is no value to read.
				clearBinding();
			} else if (scriptRef != null) {
				readXfaValue(appearanceNode, node, scriptRef);
			} else {
				// Read the value.
				readNodeValue(appearanceNode, node);
			}
		}
	}

	/**
	 * Looks up the binding of the field, first by the field, then by its name,
	 * then by its mapping name.
	 * 
	 * @param ff
	 * @param xfa
	 */
	protected static FieldBinding findBinding(FormField ff, FieldFinder xfa) {
		FieldBinding bind = null;
		// Lookup goes by field, then name, then mapping name. A field without a name can bind only
		// by mapping name.
		if (ff.name != null) {
			bind = xfa.findBindingForField(ff);
		}

		if (bind == null && ff.name != null) {
			bind = xfa.findBindingByName(ff.name);
		}

		if (bind == null && ff.mappingName != null) {
			bind = xfa.findBindingByName(ff.mappingName);
		}
		return bind;
	}

	public boolean hasTraversal() {
		// True when this field's XFA node, or any descendant's node, has a traverse entry.
		if (node != null) {
			RenderState traversal = node.getChild("traversal");
			if (traversal != null && traversal.getChild("traverse") != null)
				return true;
		}

		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				if (((FormField) children.get(i)).hasTraversal()) {
					return true;
				}
			}

			return false;
		}

		return false;
	}

	private static String findTraversalRef(RenderState node, String operation, boolean defaultNext) {
		if (node == null)
			return null;

		RenderState traversal = node.getChild("traversal");
		if (traversal != null) {
			Vector<RenderState> nodes = traversal.getChildren("traverse");
			for (int x = 0; x < nodes.size(); x++) {
				RenderState t = (RenderState) nodes.get(x);
				String op = t.getAttribute("operation");
				// The first traverse with the requested operation wins. A traverse without an
				// operation counts only when defaultNext is set, as it is for "next".
				if (operation.equalsIgnoreCase(op) || (op == null && defaultNext)) {
					return t.getAttribute("ref");
				}
			}

			return null;
		}

		return null;
	}

	/** Collects the field traversal order. */
	public void collectTraversalOrder(Vector<FormNode> order) {
		if (!hasChildren())
			return;
			
		if (node != null) {

			Vector<FormNode> sorted = new Vector<FormNode>();
			sorted.addAll(children);
			// Collections.sort is stable. Children without XFA nodes compare equal, so they keep
			// their stored order relative to each other.
			Collections.sort(sorted, new PositionComparator());

			// Collected ordered children.
			int order_i = 0;
			if (node.getChild("traversal") != null) {
				// A "first" reference that matches no child falls back to the topmost, leftmost
				// child.
				String firstName = findTraversalRef(node, "first", false);
				if (firstName != null) {
					order_i = indexOfField(firstName, sorted);
					if (order_i == -1) {
						order_i = 0;
					}
				}
			}

			// Children are taken one at a time out of a copy sorted by position. After a removal,
			// index order_i already points at the next field in position order, so that field is
			// the default successor. Example: with sorted A, B, C starting at 0, A is removed, B
			// shifts to index 0 and is taken next unless A's traversal names another remaining
			// field.
			while (sorted.size() > 0) {
				FormField next_ff = (FormField) sorted.remove(order_i);
				order.add(next_ff);
				// Each field's own descendants are added right after it, so the result is in
				// depth-first order.
				next_ff.collectTraversalOrder(order);

				int next_i = order_i;
				// When the removed field was last in the list, the default successor wraps to the
				// first remaining field.
				if (next_i == sorted.size()) {
					// Wrap around to the first remaining field.
					next_i = 0;
				}

				String nextName = findTraversalRef(next_ff.node, "next", true);
				if (nextName != null) {
					int possible_i = indexOfField(nextName, sorted);
					if (possible_i != -1)
						next_i = possible_i;
					else {
						// The referenced field is not among the children;
						// try the traversal of this field's own binding.
						FieldBinding bind = findBinding(this, doc.getXfa());
						// If the next reference names no remaining sibling, the traversal of this
						// container's own binding is tried. If that fails too, position order
						// stands.
						if (bind != null) {
							nextName = findTraversalRef(bind.getBindNode(), "next", true);
							if (nextName != null) {
								possible_i = indexOfField(nextName, sorted);
								if (possible_i != -1)
									next_i = possible_i;
							}
						}
					}
				}

				order_i = next_i;
			}
		} else {
			// Without an XFA node, children are visited in their stored order.
			for (int i = 0; i < children.size(); i++) {
				FormField ff = (FormField) children.get(i);
				order.add(ff);
				ff.collectTraversalOrder(order);
			}
		}
	}

	public boolean hasChildren() {
		if ( (children == null) || (children.size() <= 0) )
			return false;
		
		return true;
	}

	public boolean hasWidgets() {
		if ( (widgets == null) || (widgets.size() <= 0) )
			return false;
	
		return true;
	}

	private int indexOfField(String nextName, Vector<FormNode> order) {
		for (int i = 0; i < order.size(); i++) {
			if (nextName.equalsIgnoreCase(((FormField) order.get(i)).getName()))
				return i;
		}

		return -1;
	}

	public PdfDictionary getDict() {
		return dict;
	}
	
	public void setForm(AcroForm doc) {
		this.doc = doc;
	}

	@Override
	public void addFieldListener(FieldListener l) {
		if (listeners == null)
			listeners = new Vector<FieldListener>();
		listeners.add(l);
	}

	@Override
	public void addMouseListener(MouseListener l) {
		if (widgets != null) {
			// One redirector is shared by all widgets. Widgets whose component is null now, and
			// widgets added later, do not get the listener.
			MouseEventRedirector mer = new MouseEventRedirector(l);
			for (int idx = 0; idx < widgets.size(); idx++) {
				JComponent j = widgets.get(idx).getComponent();
				if (j != null) {
					j.addMouseListener(mer);
				}
			}
		}
	}

	@Override
	public void addKeyListener(KeyListener l) {
		if (widgets != null) {
			KeyEventRedirector mer = new KeyEventRedirector(l);
			for (int idx = 0; idx < widgets.size(); idx++) {
				if (widgets.get(idx).getComponent() != null) {
					widgets.get(idx).getComponent().addKeyListener(mer);
				}
			}
		}
	}

	/**
	 * Removes a field listener.
	 * 
	 * @param l
	 *            The listener to remove.
	 */
	@Override
	public void removeFieldListener(FieldListener l) {
		if (listeners != null && listeners.contains(l)) {
			listeners.remove(l);
		}
	}

	/**
	 * Dispatches a focus event to the field listeners.
	 * 
	 * @param id
	 *            0 for focus gained, 1 for focus lost.
	 */
	public void fireFocusEvent(int id) {
		if (listeners != null) {
			for (int x = 0; x < listeners.size(); x++) {
				// Ids other than 0 and 1 are ignored.
				if (id == 0)
					listeners.get(x).fieldFocusGained(this);
				else if (id == 1)
					listeners.get(x).fieldFocusLost(this);
			}
		}
	}

	/**
	 * Fires a value changed event to the field listeners.
	 * 
	 * @param old
	 * @param new1
	 */
	public void fireValueChanged(Object old, Object new1) {
		if (listeners != null) {
			for (int x = 0; x < listeners.size(); x++) {
				listeners.get(x).fieldValueChanged(this, old, new1);
			}
		}
	}

	/** Removes the field's widgets and children, then the field from the form. */
	@Override
	public void remove() throws PDFException {
		// Widgets come off their pages and children are removed recursively before the field
		// itself leaves the form.
		for (int idx = 0; idx < widgets.size(); idx++) {
			((WidgetAnnotation) widgets.get(idx)).removeFromPage();
		}

		for (int idx2 = 0; idx2 < children.size(); idx2++) {
			((FormField) children.get(idx2)).remove();
		}
		
		doc.removeField(this);
	}

	public boolean removeDescendant(FormNode field) throws PDFException {
		if (!hasChildren())
			return false;

		// Removing the last child also removes this field from the form. Only the first match
		// found in the tree is removed.
		if (children.contains(field)) {
			children.remove(field);
			if (children.size() == 0)
				doc.removeField(this);
			return true;
		}

		boolean removed = false;
		for (int idx=0; idx < children.size() && removed == false; idx++) {
			removed = ((FormField) children.get(idx)).removeDescendant(field);
		}
		
		return removed;
	}

	public static boolean removeFromKids(PdfArray kids, PdfDictionary field) throws PDFException {
		boolean removed = false;
		for (int idx = 0; idx < kids.size() && removed == false; idx++) {
			// Entries are compared by identity with the resolved dictionary. Nested Kids arrays
			// are searched until one removal happens.
			if (kids.getResolved(idx) == field) {
				kids.remove2(idx);
				removed = true;
			} else if (((PdfDictionary) kids.getResolved(idx)).getResolved("Kids") != null) {
				removed = removeFromKids((PdfArray)((PdfDictionary) kids.getResolved(idx)).getResolved("Kids"), field);
			}
		}
		
		return removed;
	}

	@Override
	public FieldActions getActions() {
		return actions;
	}

	@Override
	public void setActions(FieldActions aa) {
		actions = aa;
	}

	protected JavaScriptEngine getScriptHost() {
		return ((BaseDocument) getForm().getDocument()).getJavaScriptEngine();
	}

	public void runFieldActions(FormNode source) throws PDFException {
		JavaScriptEngine js = getScriptHost();
		if (js == null || getActions() == null)
			return;
			
		Vector<Action> calcs = getActions().getCalculateActions();
		Field jsfield;
		Event event;
		// Each JavaScript calculate action runs in order.
		if (calcs != null) {
			for (int c = 0; c < calcs.size(); c++) {
				Action action = (Action) calcs
						.get(c);
				if (action instanceof JavaScriptAction) {
					jsfield = null;
					// The source field is passed to the script only when a source is given.
					if (source != null)
						jsfield = js.getField(source);
					event = js.runCalculation(
							(JavaScriptAction) action, 
							js.getField(this), 
							jsfield, getFullName());
					// Only a successful event changes the field. A value is applied through
					// setValueFromScript, and a null value just redraws the widgets.
					if (event != null && event.jsGet_rc()) {
						if (event.jsGet_value() != null) {
							setValueFromScript(event.jsGet_value());
						} else {
							// The script did not set a value on this field.
							refreshWidgets();
						}
					}
				}
			}
		}
	}
	
	protected abstract void setValueFromScript(Object value) throws PDFException;

	/**
	 * Runs only the first JavaScript keystroke action, the one returned by getSecondJsAction.
	 * Returns null when the value is null or when there is no script host or keystroke action.
	 */
	public Event runKeyStroke(String newValue) throws PDFException {
		if (newValue == null)
			return null;

		String value = newValue;
		Event e = null;
		JavaScriptEngine js = getScriptHost();
		JavaScriptAction keystroke = getSecondJsAction();
		if (js != null && keystroke != null) {
			e = js.runKeystroke(keystroke, js
					.getField(this), new Integer(0), "",
					"",
					Boolean.FALSE,
					Boolean.FALSE,
					Boolean.FALSE,
					new Integer(0),
					new Integer(value.length()),
					getFullName(), value, Boolean.TRUE
			);
			if (e != null && !e.jsGet_rc())
				return e;
		}
		
		return e;
	}

	protected Event runValidation(String newValue) throws PDFException {
		if (newValue == null)
			return null;

		String value = newValue;
		Event e = null;
		JavaScriptEngine js = getScriptHost();
		if (js != null && getActions() != null && getActions().getValidateActions() != null) {
			Vector<Action> calcs = getActions().getValidateActions();
			// Validation actions run in order, and each receives the value produced by the
			// previous one. The first event whose rc is false stops the chain and is returned.
			for (int c = 0; c < calcs.size(); c++) {
				if (calcs.get(c) instanceof JavaScriptAction) {
					Field jsfield = js.getField(this);
					e = js.runValidation((JavaScriptAction) calcs.get(c),
							jsfield, value, value, Boolean.FALSE,
							Boolean.FALSE, Boolean.FALSE, getFullName(), value);
					if (e == null) {
						continue;
					}
					if (!e.jsGet_rc()) {
						return e;
					}
					value = e.jsGet_value().toString();
				}
			}
		
			return e;
		}
		
		return e;
	}

	protected void focusWidget(String id) throws PDFException {
		WidgetComponent fw;
		// Components are cast to WidgetComponent, and only the first widget with the given id is
		// focused.
		for (int idx = 0; idx < widgets.size(); idx++) {
			AnnotationPaintable ap = widgets.get(idx);
			if (ap.getComponent() != null) {
				fw = (WidgetComponent) ap.getComponent();
				if (fw.getWidgetId().equals(id)) {
					fw.requestWidgetFocus();
					// Delayed until the current event has been processed.
					final WidgetComponent delayedWidget = fw;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							delayedWidget.setFocusState(true);
						}
					});
					return;
				}
			}
		}
	}

	/** API - Add an widget to the field. */
	public void addWidget(WidgetAnnotation wa) throws PDFException {
		// For a widget that is already attached, this only makes sure the field is registered in
		// the form.
		if (this.getWidgets().contains(wa)) {
			// Validate that the field is listed in form.
			if (!getForm().getFields().contains(this)) {
				// A field made under a parent is linked to it, not listed at the top.
				if (getParent() != null && getDict().getRaw("Parent") == null)
					getDict().put("Parent", getParent().getDict().getRef());
				getForm().registerField(null, (PdfRef) this.getDict().getRaw("Parent"), this);
			}
			return;
		}

		if (this.getWidgets().size() == 0) {
			if (getParent() != null) {
				// The parent is looked up again by full name in the form. If that gives a
				// different object, it replaces the current parent and the Parent entry.
				FormField nlparent = (FormField) getForm().getField(this.getParent().getFullName());
				if (nlparent != getParent()) {
					parent = nlparent;
					this.getDict().put("Parent", nlparent.getDict().getRef() );
				}
			}

			// Need to register the field with its parent.
			getForm().registerField(null, (PdfRef) this.getDict().getRaw("Parent"), this);
			// With a single widget, the field's entries are merged into the widget's dictionary,
			// which then serves as the field dictionary.
			setWidgetDict(wa);
		} else {
			// There is at least one widget
			PdfArray kids = (PdfArray) this.getDict().getResolved("Kids");
			// When the field has no Kids yet, a Kids array is created and seeded with the first
			// widget's reference before the new widget is linked.
			if (kids == null) {
				// The first widget leaves the field dictionary for one of its own, which takes the
				// field's place in the page's annotations.
				this.getWidgets().set(0, ((WidgetAnnotation) this.getWidgets().get(0)).cloneWith(new PdfDictionary()));
				PdfDictionary first = ((WidgetAnnotation) this.getWidgets().get(0)).getDictionary();
				for (Enumeration<String> keys = first.keys(); keys.hasMoreElements();)
					getDict().removeIgnoreCase(keys.nextElement());
				first.put("Parent", this
						.getDict().getRef());
				kids = new PdfArray();
				getDict().put("Kids", kids);
				PdfRef firstRef = kids.addRef(first);
				PdfObject annots = first.getResolved("P") instanceof PdfDictionary ? ((PdfDictionary) first.getResolved("P")).getResolved("Annots") : null;
				for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++)
					if (((PdfArray) annots).getResolved(i) == getDict())
						((PdfArray) annots).set(i, firstRef);
			}

			// Add the pdf reference link; a kid with a name of its own would be a field.
			wa.getDictionary().put("Parent", this.getDict().getRef());
			wa.getDictionary().removeIgnoreCase("T");

			// A widget dictionary without a reference is added through addRef. Otherwise its
			// existing reference is reused.
			if (wa.getDictionary().getRef() == null)
				kids.addRef(wa.getDictionary());
			else
				kids.add(wa.getDictionary().getRef());
		}

		attachWidget(wa);
	}

	/** API - Remove a widget from the field. */
	public void removeWidget(WidgetAnnotation wa) throws PDFException {
		// Remove kid.
		PdfArray kids = (PdfArray) this.getDict().getResolved("Kids");

		if (kids != null && kids.size() > 0) {
			for (int i = 0; i < kids.size(); i++) {
				// Kids entries are compared by identity with the widget dictionary.
				if (kids.getResolved(i) == wa.getDictionary()) {
					kids.remove2(i);
					break;
				}
			}

			// Remove sigle kid.
			if ((kids.size() == 0) || (kids.size() == 1)) {
				getDict().removeExact("Kids");
			}
		}

		this.getWidgets().remove(wa);
		
		// Repush merged field info into remaining field dictionary if applicable.
		int nWidgets = getWidgets().size();
		// With one widget left, the field is merged back into that widget. With none left, the
		// field leaves the form.
		if (nWidgets == 1) {
			setWidgetDict(((WidgetAnnotation) this.getWidgets().get(0)));
		} else if (nWidgets == 0) {
			getForm().removeField(this);
		}
	}

	public void setWidgetDict(WidgetAnnotation wa) throws PDFException {
		// Does nothing when the widget has no dictionary or already shares this field's
		// dictionary.
		if (wa.getDictionary() != null && wa.getDictionary() != dict) {
			// Clear the Parent info for this waDict
			wa.getDictionary().removeIgnoreCase("Parent");

			// Move field dictionary info to widget dict
			
			// First retrieve the dictionary's parent before we lose it.
			PdfObject parentRetDict = dict.getRaw("Parent");
			// The widget's own Parent, which pointed to this field, is cleared first. The field's
			// Parent is held back from the merge and restored at the end from the saved raw entry.
			dict.removeIgnoreCase("Parent");
			wa.getDictionary().mergeFrom(getDict(), new Hashtable<PdfObject, PdfRef>());
			
			// Update the acroform dictionary fields entry
			PdfArray fieldsArray = (PdfArray) getForm().getDictionary().getResolved("Fields");
			
			if (fieldsArray != null) {
				for (int x = 0; x < fieldsArray.size(); x++) {
					// The Fields array and the parent's Kids are searched by identity against the
					// old dictionary. dict is replaced only at the end because these searches need
					// it.
					if (fieldsArray.getResolved(x) == dict) {
						// The acroform field entry points to the old dictionary so replace the reference
						// with the new one
						fieldsArray.set(x, wa.getDictionary().getRef());
						break;
					}
				}
			}
			 
			// Update the parent's Kid's array if applicable
			if (getParent() != null) {
				PdfArray kidsArray = (PdfArray)getParent().getDict().getResolved("Kids");
				
				if (kidsArray != null) {
					// Swap old dictionary with new Widget annotation's dictionary
					for (int x = 0; x < kidsArray.size(); x++) {
						if (kidsArray.getResolved(x) == dict) {
							kidsArray.set(x, wa.getDictionary().getRef());
							break;
						}
					}
				}
			}
			
			// Put parent ref info from the parent entry of the field dictionary
			if (parentRetDict != null) {
				wa.getDictionary().put("Parent", parentRetDict);
			}
		
			dict = wa.getDictionary();
		}
	}
	
	/** API - change the dict of the FormField. */
	public void setDict(PdfDictionary newDict) throws PDFException {
		if (dict.getRef() != null) {
			dict.getRef().set(newDict);
		}

		// Update the acroform dictionary fields entry
		PdfArray fieldsArray = (PdfArray) getForm().getDictionary().getResolved("Fields");
		
		if (fieldsArray != null) {
			for (int x = 0; x < fieldsArray.size(); x++) {
				// The old dictionary is still needed for these identity searches and for
				// replaceKid, so dict is replaced last.
				if (fieldsArray.getResolved(x) == dict) {
					// The acroform field entry points to the old dictionary so replace the reference
					// with the new one
					fieldsArray.set(x, newDict.getRef());
					break;
				}
			}
		}

		// Update the parent (if applicable)
		if (getParent() != null)
			getParent().replaceKid(dict, newDict);

		dict = newDict;
	}

	public void setParent(String fullyQPN) throws PDFException {
		if (parent != null) {
			// The field is first detached from its old parent and loses its Parent entry.
			parent.detachChild(this);
			
			parent = null;

			getDict().removeIgnoreCase("Parent");
		}

		// A null name registers the field at the top level. Otherwise the field leaves the form's
		// top level and becomes a child of the named field.
		if (fullyQPN == null) {
			getForm().registerField(null, null, this);
		} else {
			FormField nlparent = (FormField) getForm().getField(fullyQPN);
			getForm().removeField(this);
			parent = nlparent;
			parent.addChild(this);
			getDict().put("Parent", parent.getDict().getRef());
		}
	}

	public void replaceKid(PdfDictionary oldKidDict, PdfDictionary newKidDict) throws PDFException {
		PdfArray kids = (PdfArray) getDict().getResolved("Kids");
		
		if (kids != null && kids.size() > 0) {
			for (int x = 0; x < kids.size(); x++) {
				if (kids.getResolved(x) == oldKidDict) {
					kids.set(x, newKidDict.getRef());
					return;
				}
			}
		}
	}

	public PdfObject detachChild(FormField child) throws PDFException {
		PdfArray kids = (PdfArray) getDict().getResolved("Kids");
		PdfObject removedRef = null;
		if (kids != null && kids.size() > 0) {
			for (int x = 0; x < kids.size(); x++) {
				if (kids.getResolved(x) == child.getDict()) {
					removedRef = kids.remove2(x);
					break;
				}
			}
			
			// An emptied Kids array is removed from the dictionary.
			if (kids.size() == 0) {
				getDict().removeExact("Kids");
			}
		} 
		
		// Remove this field from the form if the child was its only child.
		if (getChildren().size() == 1 && getChildren().contains(child)) {
			getForm().removeField(this);
		}

		getChildren().remove(child);

		return removedRef;
	}

	public void applyAction(String nm) {
		try {
			if (actions != null && !actions.isEmpty()) {
				PdfDictionary addAct = (PdfDictionary) dict.getResolved("AA");
				if (addAct == null) {
					addAct = new PdfDictionary();
					dict.put("AA", addAct);
				}

				// Actions under nm are written as a chain: the first goes under nm in AA, and each
				// later one under Next of the one before. Example: A, B, C give AA/nm = A, A/Next
				// = B, B/Next = C.
				if (actions.get(nm) != null && actions.get(nm).size() > 0) {
					PdfDictionary oldDict = null;
					for (int x = 0; x < actions.get(nm).size(); x++) {
						PdfDictionary newActionDict = ActionUtil.createActionDict(
								actions.get(nm).get(x), null);
						if (oldDict == null) {
							addAct.put(nm, newActionDict);
						} else {
							oldDict.put("Next", newActionDict);
						}

						oldDict = newActionDict;
					}
				} else if (addAct.getRaw(nm) != null) {
					addAct.removeIgnoreCase(nm);
				}
			} else if (dict.getRaw("AA") != null) {
				dict.removeIgnoreCase("AA");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initWidget(PdfDictionary wDict, String name, String fieldType, Rectangle2D bounds, double height,
			PdfDictionary mk, int rotation, String defaultAppearance) {
		// T and FT are written only when a name is given.
		if (name != null) {
			wDict.put("T", new PdfByteString(name));
			wDict.put("FT", new PdfName(fieldType));
		}
		wDict.put("Subtype", new PdfName("Widget"));
		wDict.put("Type", new PdfName("Annot"));
		wDict.put("Rect", PdfUtils.toPdfArray(bounds, height));
		// R goes into MK only when the rotation is not a multiple of 360, and then unchanged: 450
		// writes 450, 720 writes nothing. mk is always stored as MK.
		if ( (rotation % 360) != 0 ) {
			mk.put("R", new PdfInteger(rotation));
		}
		wDict.put("MK", mk);
		wDict.put("DA", new PdfByteString(defaultAppearance));
		// F value 4 is the annotation Print flag.
		wDict.put("F", new PdfInteger(4));
	}

	public JavaScriptAction getFirstJsAction() {
		// Returns the first JavaScript format action, or null.
		if (getActions() != null && getActions().getFormatActions() != null) {
			Vector<Action> calcs = getActions().getFormatActions();
			for (int x = 0; x < calcs.size(); x++) {
				if (calcs.get(x) instanceof JavaScriptAction) {
					return (JavaScriptAction)calcs.get(x);
				}
			}

			return null;
		}

		return null;
	}

	public JavaScriptAction getSecondJsAction() {
		// Returns the first JavaScript keystroke action, or null.
		if (getActions() != null && getActions().getKeystrokeActions() != null) {
			Vector<Action> calcs = getActions().getKeystrokeActions();
			for (int x = 0; x < calcs.size(); x++) {
				if (calcs.get(x) instanceof JavaScriptAction) {
					return (JavaScriptAction)calcs.get(x);
				}
			}

			return null;
		}
		
		return null;
	}

	public RenderState getNode() {
		return node;
	}
	
	public RenderState toXml() throws PDFException {
		// make "field" node to identify field
		RenderState field = new RenderState("field");
		
		// include unique name if it exists
		if (getName() != null)
			field.setAttribute("name", getName());
		
		for (AnnotationPaintable ap: widgets) {
			field.addChild(((WidgetAnnotation)ap).describe());
		}
		
		return field;
	}

	/** Kind of field, such as "TextField", "CheckBox" or "Signature". */
	@Override
	public abstract String getTypeName();

	@Override
	public String getPartialName() {
		return getName();
	}

	@Override
	public FieldActions getFieldActions() {
		return getActions();
	}

	public PdfDictionary getDictionary() {
		return getDict();
	}

	public void setAcroForm(AcroForm form) {
		setForm(form);
	}

	/** The first JavaScript format action, or null. */
	public JavaScriptAction getFormatAction() {
		return getFirstJsAction();
	}

	public boolean hasActions() {
		return actions != null && !actions.isEmpty();
	}

	/** Whether the field is hidden. */
	public boolean isNoZoom() {
		return hidden;
	}

	public void setNoZoom(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public boolean isEmpty() {
		return isDisplayable();
	}

	@Override
	public boolean isSignatureField() {
		return this instanceof SignatureInterface;
	}

	@Override
	public boolean isSigned() {
		return false;
	}

	/**
	 * True for a field bound globally to XFA data, which other fields can change; its value is
	 * then read from the data again by apply.
	 */
	@Override
	public boolean isPending() {
		return node != null && appearanceNode != null && hasGlobalBinding();
	}

	@Override
	public void apply() throws PDFException {
		if (scriptRef != null) {
			readXfaValue(appearanceNode, node, scriptRef);
		} else {
			readNodeValue(appearanceNode, node);
		}
	}

	/** Sets a value computed by a script; no keystroke or validate script runs. */
	public void applyScriptValue(Object value) throws PDFException {
		setValueFromScript(value);
	}

	/** Orders fields by the y, then x position of their XFA nodes. */
	private static class PositionComparator implements Comparator<FormNode> {

		@Override
		public int compare(FormNode o1, FormNode o2) {
			FormField f1 = (FormField) o1;
			FormField f2 = (FormField) o2;
			RenderState n1 = f1.node;
			RenderState n2 = f2.node;

			// Orders by y, then x, as parsed by Measurement. When either field lacks an XFA node,
			// the two compare equal.
			if (n1 != null && n2 != null) {
				double y1 = XfaMeasurement.toMillimeters(n1.getAttribute("y"));
				double y2 = XfaMeasurement.toMillimeters(n2.getAttribute("y"));

				if (y1 < y2)
					return -1;
				if (y1 > y2)
					return 1;

				double x1 = XfaMeasurement.toMillimeters(n1.getAttribute("x"));
				double x2 = XfaMeasurement.toMillimeters(n2.getAttribute("x"));
				
				if (x1 < x2) return -1;
				if (x1 > x2) return 1;
			} 

			return 0;
		}
	}

	private class KeyEventRedirector implements KeyListener {
		private KeyListener myListener;

		public KeyEventRedirector(KeyListener l) {
			myListener = l;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// The source of the event object is replaced with this field. Any listener called
			// afterwards with the same event also sees the field as its source.
			e.setSource(FormField.this);
			myListener.keyPressed(e);
		}

		@Override
		public void keyReleased(KeyEvent e) {
			e.setSource(FormField.this);
			myListener.keyReleased(e);
		}

		@Override
		public void keyTyped(KeyEvent e) {
			e.setSource(FormField.this);
			myListener.keyTyped(e);
		}
	}

	private class MouseEventRedirector implements MouseListener {
		private MouseListener myListener;

		public MouseEventRedirector(MouseListener l) {
			myListener = l;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// As with key events, the mouse event's source is replaced before it is passed on.
			e.setSource(FormField.this);
			myListener.mouseClicked(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			e.setSource(FormField.this);

			myListener.mouseEntered(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			e.setSource(FormField.this);

			myListener.mouseExited(e);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			e.setSource(FormField.this);

			myListener.mousePressed(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			e.setSource(FormField.this);

			myListener.mouseReleased(e);
		}
	}
}
