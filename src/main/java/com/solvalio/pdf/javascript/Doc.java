/*
 * Script view of a BaseDocument, through which scripts reach fields, form reset and recalculation,
 * page count, file path, information entries, layers and templates. Apart from the calculate flag,
 * every getter reads the document afresh on each call. The document arrives through jsConstructor
 * as a plain Object and is cast, and setViewerBean may attach a viewer later. Field objects come
 * from the document's JavaScriptEngine, and the calculate property is forwarded to the document's
 * script-event switch.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.forms.FormModel;
import com.solvalio.viewer.ViewerBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The script object of the document ("this" of document and field scripts).
 */
public class Doc extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private BaseDocument document;
	private ViewerBean viewerBean;
	private boolean calculate = true;

	public Doc() {
	}

	public void jsConstructor(Object document) {
		// The constructor argument must be a BaseDocument; any other object fails the cast with
		// ClassCastException.
		this.document = (BaseDocument) document;
	}

	@Override
	public String getClassName() {
		return "Doc"; //$NON-NLS-1$
	}

	public BaseDocument getDoc() {
		return document;
	}

	/** The viewer showing the document, when there is one. */
	public void setViewerBean(ViewerBean viewerBean) {
		this.viewerBean = viewerBean;
	}

	public ViewerBean getViewerBean() {
		return viewerBean;
	}

	private FormModel getForm() {
		return document.getForm();
	}

	private JavaScriptEngine getEngine() {
		return document.getJavaScriptEngine();
	}

	/** The field with the given full name, or null. */
	public Object jsFunction_getField(String name) {
		FormNode node = getForm() == null ? null : getForm().getField(name);
		// A missing form, a missing engine or an unknown name all give null; otherwise the engine
		// supplies the script object for the node.
		return node == null || getEngine() == null ? null : getEngine().getField(node);
	}

	public int jsGet_numFields() {
		return getForm() == null ? 0 : getForm().getFieldList().size();
	}

	public String jsFunction_getNthFieldName(int n) {
		Vector<FormNode> fields = getForm() == null ? new Vector<FormNode>() : getForm().getFieldList();
		// An out-of-range n, including a negative one, gives null rather than an exception.
		return n >= 0 && n < fields.size() ? fields.get(n).getFullName() : null;
	}

	/** Runs the calculate scripts of all fields. */
	public void jsFunction_calculateNow() {
		// Passes null as the field, the same call resetForm makes after a named reset.
		document.dispatchFieldEvent(null);
	}

	public boolean jsGet_calculate() {
		return calculate;
	}

	/** Turns the running of calculate scripts on field changes on or off. */
	public void jsSet_calculate(boolean calculate) {
		this.calculate = calculate;
		// The flag is kept here for the getter and also handed to the document, which decides
		// whether field changes run scripts.
		document.setScriptEventsEnabled(calculate);
	}

	/** Resets the named fields (with their descendants), or all fields without names. */
	public void jsFunction_resetForm(Object names) {
		try {
			if (getForm() == null)
				return;
			// Resetting everything returns straight away, without the dispatchFieldEvent(null)
			// that follows a named reset.
			if (names == null || names instanceof Undefined) {
				getForm().resetAllFields();
				return;
			}
			Object[] list = QJSUtil.getArray(names);
			for (int i = 0; i < list.length; i++) {
				// Names that match no field are skipped.
				FormNode node = getForm().getField(Context.toString(list[i]));
				if (node != null)
					node.reset();
			}
			document.dispatchFieldEvent(null);
		} catch (PDFException e) {
			// A PDFException becomes a script Error, so a try/catch in the script can handle it.
			throw ScriptRuntime.constructError("Error", e.getMessage()); //$NON-NLS-1$
		}
	}

	public int jsGet_numPages() {
		return document.getPageCount();
	}

	public String jsGet_documentFileName() {
		// Only the last path segment is returned, so "a/b/form.pdf" gives "form.pdf"; a document
		// with no source gives null.
		return jsGet_path() == null ? null : new File(jsGet_path()).getName();
	}

	/** The path of the document's file, or null. */
	public String jsGet_path() {
		return document.getSource() == null ? null : document.getSource().getPath();
	}

	/** The document information: Title, Author, Subject, Keywords, Creator and Producer. */
	public Object jsGet_info() {
		// A new plain object is built on each read, so script changes to it do not reach the
		// document; absent entries are stored as null.
		Scriptable info = Context.getCurrentContext().newObject(getParentScope());
		String[] values = { jsGet_title(), jsGet_author(), jsGet_subject(), jsGet_keywords(), jsGet_creator(), jsGet_producer() };
		String[] keys = { "Title", "Author", "Subject", "Keywords", "Creator", "Producer" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (int i = 0; i < keys.length; i++)
			info.put(keys[i], info, values[i]);
		return info;
	}

	public String jsGet_title() {
		DocumentInfo info = document.getDocumentInfo();
		return info == null ? null : info.getTitle();
	}

	public String jsGet_author() {
		DocumentInfo info = document.getDocumentInfo();
		return info == null ? null : info.getAuthor();
	}

	public String jsGet_subject() {
		DocumentInfo info = document.getDocumentInfo();
		return info == null ? null : info.getSubject();
	}

	public String jsGet_keywords() {
		DocumentInfo info = document.getDocumentInfo();
		return info == null ? null : info.getKeywords();
	}

	public String jsGet_creator() {
		DocumentInfo info = document.getDocumentInfo();
		return info == null ? null : info.getCreator();
	}

	public String jsGet_producer() {
		DocumentInfo info = document.getDocumentInfo();
		return info == null ? null : info.getProducer();
	}

	/** The optional content groups (layers) of the document. */
	public Object jsFunction_getOCGs() {
		List<Object> ocgs = new ArrayList<Object>();
		if (document.getLayers() != null) {
			// Each Layer becomes an OCG script object, built by the constructor named OCG in the
			// parent scope with the layer as its argument; a document without layers gives an
			// empty array.
			for (Layer layer : document.getLayers())
				ocgs.add(Context.getCurrentContext().newObject(getParentScope(), "OCG", new Object[] { layer })); //$NON-NLS-1$
		}
		return Context.getCurrentContext().newArray(getParentScope(), ocgs.toArray());
	}

	/** The page template with the given name, or null. */
	public Object jsFunction_getTemplate(String name) {
		try {
			// A failure while reading the template names is treated like an unknown name and gives
			// null.
			if (!document.getTemplateNames().contains(name))
				return null;
		} catch (PDFException e) {
			return null;
		}
		return Context.getCurrentContext().newObject(getParentScope(), "Template", new Object[] { document, name }); //$NON-NLS-1$
	}
}
