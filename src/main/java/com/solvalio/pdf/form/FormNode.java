/*
 * Declares what every node of a form field tree offers, whether it is a group or a terminal field:
 * its child nodes and widget annotations, the partial, full, alternate and mapping names, the flag
 * word with its no-export, read-only and required accessors, emptiness, signature state, actions,
 * and the switches that make all widgets active, visible or selected. A node whose XFA data
 * changed reports itself pending until apply() reads the new value in. Listeners for field events,
 * mouse and keys are registered per node.
 */
package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.FieldActions;
import com.solvalio.pdf.annotation.AnnotationPaintable;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * A node of the form field tree: a field group or a terminal field with its widgets.
 */
public interface FormNode {
	Vector<FormNode> getChildren();

	Vector<AnnotationPaintable> getWidgets();

	/** Partial name (T). */
	String getName();

	String getPartialName();

	void setName(String name);

	/** Names of all ancestors and this node joined by ".". */
	String getFullName();

	/** Kind of field, e.g. "TextField", "CheckBox", "RadioButtonGroup", "Signature". */
	String getTypeName();

	String getAlternateName();

	void setAlternateName(String name);

	String getToolTip();

	void setToolTip(String tip);

	String getMappingName();

	void setMappingName(String name);

	int getFlags();

	void setFlags(int flags);

	boolean isNoExport();

	void setNoExport(boolean b);

	boolean isReadOnly();

	void setReadOnly(boolean b);

	boolean isRequired();

	void setRequired(boolean b);

	/** True when the field holds no value. */
	boolean isEmpty();

	boolean isSignatureField();

	boolean isSigned();

	/** True when the XFA data of the field changed and its value was not read again. */
	boolean isPending();

	/** Reads the pending XFA value into the field. */
	void apply() throws PDFException;

	void reset() throws PDFException;

	void remove() throws PDFException;

	FieldActions getActions();

	FieldActions getFieldActions();

	void setActions(FieldActions actions);

	void setWidgetsActive(boolean b);

	void setWidgetsVisible(boolean b);

	void setWidgetsSelected(boolean b);

	void addFieldListener(FieldListener l);

	void removeFieldListener(FieldListener l);

	void addMouseListener(MouseListener l);

	void addKeyListener(KeyListener l);
}
