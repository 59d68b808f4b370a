/*
 * Declares the operations on a document's interactive form: field lookup as a tree, as a flat list
 * of terminal fields or by full name, the calculation order, signature fields and resetting every
 * field. Data moves in FDF, XFDF and XDP and out also as XML, CSV and tab-delimited text; each
 * export comes as a pair, one writing a named file and one writing an OutputStream, and each
 * import reads a named file or an InputStream. includeEmpty chooses whether fields without a value
 * are written. The XFA queries tell apart a form with any XFA, with both AcroForm and XFA, with
 * XFA only, and a dynamic XFA form, and removeXFA drops the XFA part.
 */
package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.form.SignatureInterface;
import com.solvalio.xml.RenderState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The interactive form of a document: its fields, field data import and export, and XFA state.
 */
public interface FormModel {
	/** Top level fields. */
	Vector<FormNode> getFields();

	/** All terminal fields, without the groups. */
	Vector<FormNode> getFieldList();

	/** The field with the given full name, or null. */
	FormNode getField(String name);

	Vector<FormNode> getCalcOrder();

	Vector<SignatureInterface> getSignatureFields();

	void resetAllFields() throws PDFException;

	void exportFDF(String file, boolean includeEmpty) throws PDFException, IOException;

	void writeFDF(OutputStream out, String file, boolean includeEmpty) throws PDFException, IOException;

	void importFDF(String file) throws PDFException;

	void readFDF(InputStream in) throws PDFException;

	void exportXFDF(String file, boolean includeEmpty) throws PDFException;

	void writeXFDF(OutputStream out, String file, boolean includeEmpty) throws PDFException;

	void importXFDF(String file) throws PDFException;

	void readXFDF(InputStream in) throws PDFException;

	void importXFDFData(RenderState xfdf) throws PDFException;

	void exportXDP(String file, boolean includeEmpty) throws PDFException, IOException;

	void writeXDP(OutputStream out, String file, boolean includeEmpty) throws PDFException, IOException;

	void importXDP(String file) throws PDFException, IOException;

	void readXDP(InputStream in) throws PDFException, IOException;

	void exportXML(String file, boolean includeEmpty, boolean hierarchical) throws IOException;

	void writeXML(OutputStream out, boolean includeEmpty, boolean hierarchical) throws IOException;

	void exportCSV(String file, boolean includeEmpty) throws IOException;

	void writeCSV(OutputStream out, boolean includeEmpty) throws IOException;

	void exportTabDelimited(String file, boolean includeEmpty) throws IOException;

	void writeTabDelimited(OutputStream out, boolean includeEmpty) throws IOException;

	boolean hasXFA();

	boolean hasAcroFormAndXFA();

	boolean isXFAOnly();

	/** True for an XFA form whose layout the viewer must compute (a dynamic form). */
	boolean isDynamicXFA();

	void removeXFA();
}
