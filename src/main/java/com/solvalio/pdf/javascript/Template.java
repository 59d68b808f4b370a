/*
 * Gives scripts one named page template of the document: the document and name stored by
 * jsConstructor are its only state, and spawning passes both to the document with a page index.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.pdf.PDFException;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object of a named page template of the document.
 */
public class Template extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private BaseDocument document;
	private String name;

	public Template() {
	}

	public void jsConstructor(Object document, String name) {
		this.document = (BaseDocument) document;
		this.name = name;
	}

	@Override
	public String getClassName() {
		return "Template"; //$NON-NLS-1$
	}

	public String jsGet_name() {
		return name;
	}

	/** Inserts a page made from the template at page index nPage (0 by default). */
	public void jsFunction_spawn(Object nPage) {
		// Any non-number argument, such as an omitted one, means index 0; 2.9 becomes 2.
		int page = nPage instanceof Number ? ((Number) nPage).intValue() : 0;
		try {
			document.goToNamedPage(name, page);
		} catch (PDFException e) {
			// A PDFException becomes a script Error with the same message, which scripts can
			// catch.
			throw ScriptRuntime.constructError("Error", e.getMessage()); //$NON-NLS-1$
		}
	}
}
