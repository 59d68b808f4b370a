/*
 * Holds the interactive form of one PDF document: it wraps the form dictionary, builds a tree of
 * field objects from its Fields array, and keeps a name index and a calculation order in step with
 * the dictionary's entries. Import and export paths move field values between that tree and FDF,
 * XFDF, XDP, XML and delimited text, and each pass first resets the shared sequence counter. Other
 * paths merge fields from a second form, renaming clashing names both on the fields and inside
 * their actions. Further paths remove fields and widgets, manage form fonts and signature flags,
 * and check signed byte ranges against the raw file.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.core.document.DocumentUtil;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.catalog.PageTreeWalker;
import com.solvalio.core.fonts.FontDefinition;
import com.solvalio.core.fonts.StandardFont;
import com.solvalio.util.Diagnostics;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.FieldActions;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.HideAction;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.actions.ResetFormAction;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.annotations.components.WidgetComponent;
import com.solvalio.pdf.annotation.ActionList;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.document.PdfDocument;
import com.solvalio.pdf.forms.FormModel;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.form.SignatureInterface;
import com.solvalio.pdf.javascript.JavaScriptEngine;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.FdfDocument;
import com.solvalio.pdf.parser.IndirectObjectEntry;
import com.solvalio.pdf.parser.ObjectEntry2;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.security.ByteRange;
import com.solvalio.pdf.security.IncrementalXRefReader;
import com.solvalio.pdf.security.SignatureHandler;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.PeekableInputStream;
import com.solvalio.pdf.support.StreamUtils;
import com.solvalio.xml.RenderState;
import com.solvalio.xml.XmlParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Keeps the field objects and the form dictionary as two views of the same form. Every method that
 * adds, removes, renames or reorders fields updates both the Java structures (fieldList,
 * fieldsByName, calcOrder) and the matching dictionary entries (Fields, CO, DR, DA, SigFlags,
 * NeedAppearances).
 */
public class AcroForm implements FormModel
{
	/**
	 * Parent Document
	 */
	private PdfDocument document;

	/**
	 * AcroForm Dictionary
	 */
	private PdfDictionary acroForm;

	/**
	 * All the fields in the document
	 */
	private Vector<FormNode> fieldList;

	/**
	 * All the fields (plus their widgets) mapped for lookup by name
	 */
	private Hashtable<String, FormNode> fieldsByName;

	/**
	 * The current state of the field, in terms of change.
	 */
	private int fieldState = 0;

	/**
	 * Mirrors the NeedAppearances entry. When it is true, the loading constructor rebuilds every
	 * non-signature field's widget appearances, and setNeedAppearances writes or drops the entry.
	 */
	private boolean needAppearances = false;

	// Xfa specific stuff
	/**
	 * Whether the form is XFA only.
	 */
	private boolean xfaOnly = false;

	/**
	 * Convenience class to wrap XFA related stuff.
	 */
	private FieldFinder xfa;

	/**
	 * Bit values for sigFlags. registerField ORs in SIGNATURES_EXIST_FLAG when a signature field
	 * is added, and updateSignatureFlags recomputes it from the fields while no signature is
	 * signed.
	 */
	public static final int SIGNATURES_EXIST_FLAG = 1;
	public static final int APPEND_ONLY_FLAG = 2;
	/**
	 * Copy of the SigFlags entry, read from the dictionary (default 0) by the loading constructor.
	 * setSigFlags keeps this field and the entry in step; a direct assignment changes only this
	 * copy, not the dictionary.
	 */
	public int sigFlags = 0;

	/** XML <fields> tag */
	public static final String FIELDS_TAG = "fields"; //$NON-NLS-1$

	/** XML <field> tag */
	public static final String FIELD_TAG = "field"; //$NON-NLS-1$

	/** XML key for the field's name */
	public static final String NAME_ATTR = "name"; //$NON-NLS-1$

	/** XML key for the field's value */
	public static final String VALUE_ATTR = "value"; //$NON-NLS-1$

	public static final String VALUE_RICHTEXT_ATTR = "value-richtext"; //$NON-NLS-1$

	/**
	 * These byte patterns are passed by verifySignatures to findBytes to locate, in the raw file,
	 * the Contents key, the LT and GT delimiters, the end-of-file marker and the line-ending bytes
	 * after it. Matching is exact, byte for byte.
	 */
	public static final byte[] CONTENTS_BYTES = new byte[] { 0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x73 };

	public static final byte[] GT_BYTES = new byte[] { 0x3E };

	public static final byte[] LT_BYTES = new byte[] { 0x3C };

	public static final byte[] EOF_BYTES = new byte[] { 0x25, 0x25, 0x45, 0x4F, 0x46 };

	public static final byte[] LF_BYTES = new byte[] { 0x0A };

	public static final byte[] CR_BYTES = new byte[] { 0x0D };

	/**
	 * Default Appearance String
	 */
	private String defaultAppearance;

	// Demo stuff:
	static final int DEMO_THRESHOLD = 5;

	// This is used only during tabbed traversal:
	private int sequence;

	// This vector keeps track of the order in which the fields
	// should be calculated
	private Vector<FormNode> calcOrder;

	/**
	 * Named destinations passed to each created field and widget; importFields and setContext
	 * replace it.
	 */
	private NamedDestinations context;

	/**
	 * Only stored by setPrefix and returned by getPrefix; no other method in this class reads it.
	 */
	private String prefix = null;

	/**
	 * Maps a clashing full field name to its renamed form. It is filled by
	 * collectRenamedFieldsFrom on the form being imported, read by importFields, mergeField and
	 * addFieldsToCalcOrder, and stays null until the first clash.
	 */
	private Hashtable<String, String> renamedFields = null;

	// ------------------------------------------------------------------------
	// Data Structures
	// ------------------------------------------------------------------------

	/**
	 * Create a blank AcroForm
	 * @param document parent document
	 * @param context named destinations
	 */
	public AcroForm (PdfDocument document, NamedDestinations context) {
		// A new form starts with an empty Fields array, so registerField and importFields can
		// append to it.
		acroForm = new PdfDictionary ();
		acroForm.put ("Fields", new PdfArray ()); //$NON-NLS-1$

		// Create default /DR for form, holding the standard fonts.
		try {
			// DR gets a Font sub-dictionary holding the two standard fonts, each added through
			// addIndirect.
			PdfDictionary drDict = new PdfDictionary ();
			PdfDictionary fonts = new PdfDictionary ();
			drDict.put ("Font", fonts); //$NON-NLS-1$

			fonts.addIndirect  ("ZapfDingbats", StandardFont.forName ("zapfdingbats").toDictionary  ()); //$NON-NLS-1$ //$NON-NLS-2$
			fonts.addIndirect  ("Helvetica", StandardFont.forName ("helvetica").toDictionary  ()); //$NON-NLS-1$ //$NON-NLS-2$

			acroForm.put ("DR", drDict); //$NON-NLS-1$
		} catch  (Exception e) {
			// A failure while building DR is printed and swallowed, leaving a form with Fields but
			// possibly without DR. getDefaultResources then returns null, and findOrCreateFont or
			// addFont create DR on demand.
			e.printStackTrace ();
		}

		// The lookup structures start empty; fields enter them only through createField or
		// registerField.
		fieldList = new Vector<FormNode> ();
		fieldsByName = new Hashtable<String, FormNode> ();

		this.document = document;
		this.context = context;
	}

	/**
	 * Create an AcroForm from an existing Form Dictionary
	 * @param document The document to which this AcroForm belongs
	 * @param parser xref parser
	 * @param form PdfDictionary for this acroform
	 * @param context named destinations
	 * @param isXFAOnly
	 * @throws PDFException
	 */
	public AcroForm (PdfDocument document, XrefParser parser, PdfDictionary form, NamedDestinations context, boolean isXFAOnly) throws PDFException
	{
		// FieldFinder.create receives the whole form dictionary, and its result is kept as is. The
		// XFA paths (writeXDP, readXDP, sortedAnnotations, hasXFA) branch on it being non-null.
		xfa = FieldFinder.create (form);
		xfaOnly = isXFAOnly;
		acroForm = form;
		fieldList = new Vector<FormNode> ();
		fieldsByName = new Hashtable<String, FormNode> ();
		this.document = document;
		this.context = context;

		// DA and Q are optional. DA is kept as a string for getDefaultAppearance, and a present Q
		// is converted with CharUtils.toInt and stored as the field state.
		PdfObject da = form.getResolved ("DA"); //$NON-NLS-1$
		if (da != null) {
			defaultAppearance = da.getString ();
		}

		if (form.getResolved ("Q") != null) { //$NON-NLS-1$
			setFieldState (CharUtils.toInt (form.getResolved ("Q"))); //$NON-NLS-1$
		}

		// A missing SigFlags reads as 0 and a missing NeedAppearances as false.
		sigFlags = CharUtils.getInt (form.getResolved ("SigFlags"), 0); //$NON-NLS-1$
		needAppearances = CharUtils.getBoolean (form.getResolved ("NeedAppearances"), false);//$NON-NLS-1$

		// A non-array Fields entry would fail this cast; a null result means no fields are built.
		PdfArray fieldArray = (PdfArray) form.getResolved ("Fields"); //$NON-NLS-1$

		try {
			PdfObject drObj = form.getResolved ("DR"); //$NON-NLS-1$

			PdfDictionary fonts;

			// drObj is the DR dictionary despite the local name fonts. A missing or non-dictionary
			// DR is replaced by an empty one, and a DR without a Font entry gets one holding the
			// two standard fonts. Failures here are logged and loading continues.
			if  (drObj == null || !(drObj instanceof PdfDictionary))  {
				fonts = new PdfDictionary  ();
				acroForm.put  ("DR", fonts); //$NON-NLS-1$
			} else
				fonts = (PdfDictionary) drObj;

			if  (fonts.getResolved  ("Font") == null)  { //$NON-NLS-1$
				PdfDictionary dict = new PdfDictionary  ();

				fonts.put  ("Font", dict); //$NON-NLS-1$

				dict.addIndirect  ("ZapfDingbats", StandardFont.forName ("zapfdingbats").toDictionary  ()); //$NON-NLS-1$ //$NON-NLS-2$
				dict.addIndirect  ("Helvetica", StandardFont.forName ("helvetica").toDictionary  ()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch  (Exception e) {
			Diagnostics.logException (e);
		}

		sequence = 0;

		// Built after DR has been ensured, so res is non-null unless adding DR failed. Every
		// top-level field created below shares this resources object.
		PdfResources res = buildResources (form);

		// Each Fields entry that is an indirect reference becomes one top-level field. Direct
		// dictionaries are skipped, and a reference listed twice is built only once, so fieldList
		// holds no duplicates. A field that cannot be created is skipped, with a message in debug
		// mode only; the index printed is 1-based.
		if (fieldArray != null && fieldArray.size () > 0) {
			Set<Object> seenRefs = new HashSet<Object> ();
			for ( int i = 0; i < fieldArray.size (); i++) {
				// Only indirect references are added, each one once.
				PdfObject obj = fieldArray.get (i);
				if (obj instanceof PdfRef && !seenRefs.contains (obj)) {
					seenRefs.add (obj);
					PdfRef ref = (PdfRef) obj;
					FormField field = createField (res, ref, context);

					if (field == null && Diagnostics.isDebug ()) {
						System.out.println ("Couldn't Add AcroForm Field " + (i+1));
					}
				}
			}
		}

		// CO lists fields in calculation order. Each entry is resolved, turned into its full name
		// with FormField.buildFullName, and looked up in fieldsByName. Entries that are not
		// dictionaries, or that name no registered field, are dropped, so calcOrder can be shorter
		// than CO. calcOrder stays null when CO is absent or empty.
		fieldArray = (PdfArray) acroForm.getResolved ("CO"); //$NON-NLS-1$

		if (fieldArray != null && fieldArray.size () > 0) {
			calcOrder = new Vector<FormNode> ();
			for (int i = 0; i < fieldArray.size (); i++) {
				PdfObject obj = fieldArray.getResolved (i);
				if (!(obj instanceof PdfDictionary)) {
					continue;
				}

				String fieldName = FormField.buildFullName ((PdfDictionary) obj);
				if (fieldsByName.get (fieldName) != null) {
					calcOrder.add (fieldsByName.get (fieldName));
				}
			}
		}

		// The appearances the document leaves to the viewer are built, so pages and saves show the values;
		// a signature field's appearance comes from signing.
		for (FormNode field : listFields (false)) {
			// Runs last because it needs the complete field set; listFields(false) flattens
			// groups, and signature fields are skipped.
			if (field instanceof SignatureField)
				continue;
			try {
				// A field is refreshed when the form sets NeedAppearances or when any one of its
				// widgets lacks an AP entry. For example, with NeedAppearances false and two
				// widgets of which only one has AP, missing becomes true and refreshWidgets runs
				// once for the whole field. A failure on one field is logged and the loop goes on.
				boolean missing = needAppearances;
				for (Object widget : field.getWidgets ())
					missing |= ((WidgetAnnotation) widget).getDictionary ().getResolved ("AP") == null; //$NON-NLS-1$
				if (missing)
					((FormField) field).refreshWidgets ();
			} catch (Exception e) {
				// one field without a drawable appearance does not keep the document closed
				Diagnostics.logException (e);
			}
		}
	}

	/**
	 * Builds a new resources object on each call from the current DR; returns null when DR is
	 * missing or is not a dictionary.
	 */
	public PdfResources getResourceContext () throws PDFException {
		return buildResources (acroForm);
	}

	/**
	 * Get the base resources for this document.
	 * Resources added here will be referenced by the annotations on this document.
	 * @param form Any PdfDictionary (currently only used by Acroform)
	 * @return PdfResources object
	 * @throws PDFException
	 */
	public static PdfResources buildResources (PdfDictionary form) throws PDFException {
        // A null form, a missing DR, or a DR that is not a dictionary all give null. Otherwise the
        // resources object is built from the form dictionary and the key name, not from the
        // resolved DR itself.
        if (form == null) {
			return null;
		}

		PdfObject dr = form.getResolved ("DR"); //$NON-NLS-1$

		if (dr != null && dr instanceof PdfDictionary) {
			return new PdfResources (form, "DR", null); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * Returns the document's layer context cast to FontLoader, or null when the document is not a
	 * BaseDocument; mergeField passes this value when it creates widgets.
	 */
	public FontLoader getAcroFormHandler () {
		if (document instanceof BaseDocument)
			return (FontLoader) ((BaseDocument) document).getLayerContext ();

		return null;
	}

	/**
	 * Adds a field to the form from a field AcroForm Ref - will add all children too.
	 * @param fieldRef ref of new field
	 * @param namedDestinations context
	 * @return FormField of the new Field
	 * @throws PDFException
	 */
	public FormField addField (PdfRef fieldRef, NamedDestinations namedDestinations) throws PDFException
	{
		// Resources are rebuilt from the current DR on every call. As in the constructor, a null
		// result is reported in debug mode only.
		FormField field = createField (buildResources (acroForm), fieldRef, namedDestinations);

		if (field == null && Diagnostics.isDebug ()) {
			System.out.println ("Couldn't Add AcroForm Field.");
		}

		return field;
	}

	/**
	 * Resolves the reference, builds the field tree below it with no parent, and registers the
	 * field in fieldList plus every name from its field map in fieldsByName. A reference that does
	 * not resolve to a dictionary, or a null from FormField.create, leaves both untouched and
	 * returns null. The Fields array is not changed here, so callers add the reference themselves,
	 * as importFields does.
	 */
	public FormField createField (PdfResources resources, PdfRef fieldRef, NamedDestinations ctx) throws PDFException {
		PdfObject fieldDict = fieldRef.resolveLoaded ();

		if (fieldDict == null || !(fieldDict instanceof PdfDictionary)) {
			return null;
		}

		FormField field = FormField.create (this, null, (PdfDictionary) fieldDict,
				resources, fieldRef.getObjectNumber  (), fieldRef.getGeneration  (), ctx);

		if (field != null) {
			fieldList.add (field);
			fieldsByName.putAll (field.getFieldMap ());
		}

		return field;
	}

	/**
	 * Save form data as XFDF to the specified path
	 * @param file Filename
	 * @throws PDFException If save failure
	 */
	@Override
	public void exportXFDF (String file, boolean bIgnoreNoExport) throws PDFException
	{
		// The f element written by writeXFDF gets the output file's path relative to the document
		// source, computed from the canonical file. An IOException becomes a PDFException naming
		// the file, and an error while closing is ignored.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream (file);
			writeXFDF (out, StreamUtils.getRelativePath (new File (file).getCanonicalFile (),document.getSource ()), bIgnoreNoExport);
		} catch (IOException e) {
			throw new PDFException ("Error writing to file " + file + " (" + e.getMessage () + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if  (out != null)
				try {
					out.close  ();
				} catch  (Throwable t) {
				}
		}
	}

	/**
	 * Save form data as FDF to the specified path
	 * @param filePath Filename
	 * @throws PDFException, IOException If save failure
	 */
	@Override
	public void exportFDF (String filePath, boolean bIgnoreNoExport) throws PDFException, IOException
	{
		// The stream is opened before the try, so a failure to open propagates as the raw
		// IOException. Once opened, the stream is always closed, even when writeFDF throws.
		FileOutputStream out = new FileOutputStream (filePath);

		try {
			writeFDF (out,
					StreamUtils.getRelativePath (new File (filePath).getCanonicalFile (), document.getSource ()),
					bIgnoreNoExport);
		} finally {
			out.close  ();
		}
	}

	/**
	 * Save form data as XDP to the specified path
	 * @param filePath Filename
	 * @throws PDFException, IOException If save failure
	 */
	@Override
	public void exportXDP (String filePath, boolean bIgnoreNoExport) throws PDFException, IOException
	{
		// Same pattern as exportFDF. writeXDP throws before writing anything when the form has no
		// XFA part, so the file is left created but empty.
		FileOutputStream out = new FileOutputStream (filePath);

		try {
			writeXDP (out,
					StreamUtils.getRelativePath (new File (filePath).getCanonicalFile (), document.getSource ()),
					bIgnoreNoExport);
		} finally {
			out.close  ();
		}
	}

	/**
	 * Export field data as XDP in a stream
	 * @param out stream to write XDP to
	 * @param file Filename (optional)
	 * @throws PDFException, IOException If save failure
	 */
	@Override
	public void writeXDP (OutputStream out, String file, boolean bIgnoreNoExport) throws PDFException, IOException
	{
		// XDP output is built from the XFA tree, so a form without it cannot be written.
		if (xfa == null) {
			throw new PDFException ("No XFA form present."); //$NON-NLS-1$
		}

		// Resets the shared sequence counter, then lets each text field, including those inside
		// groups, apply enforceDemoLimit before the XFA tree is serialized.
		setSequence (0);
		updateXfaFields (fieldList);

    	// The output wraps the XFA root in an xdp:xdp element. When a file path is given, a
    	// trailing pdf element with an href to that path is appended.
    	RenderState renderState = new RenderState  ("xdp:xdp"); //$NON-NLS-1$
    	renderState.setAttribute  ("xmlns:xdp", "http://ns.adobe.com/xdp/");  //$NON-NLS-1$ //$NON-NLS-2$

    	renderState.addChild  (xfa.getXdpRoot ());

    	if  (file != null)  {
        	RenderState pdfRenderState = new RenderState  ("pdf");  //$NON-NLS-1$
        	pdfRenderState.setAttribute  ("href",  file); //$NON-NLS-1$
        	pdfRenderState.setAttribute  ("xmlns", "http://ns.adobe.com/xdp/pdf/"); //$NON-NLS-1$ //$NON-NLS-2$
        	renderState.addChild  (pdfRenderState);
    	}

		renderState.write  (out);
	}

	/**
	 * Walks the tree depth first. Only TextFormField and FieldGroup nodes are acted on; other
	 * field kinds are passed over.
	 */
	private void updateXfaFields (Vector<FormNode> children) {
		for  (FormNode child : children)  {
			if  (child instanceof TextFormField)  {
				((TextFormField) child).enforceDemoLimit ();
			} else if  (child instanceof FieldGroup)  {
				updateXfaFields  (((FieldGroup) child).getChildren ());
			}
		}
	}

	/**
	 * Export field data as tab delimited text in a stream
	 * @param out stream to write the text to
	 */
	@Override
	public void writeTabDelimited (OutputStream out, boolean bIgnoreNoExport) throws IOException {
		// Tab-separated variant; it writes a byte order mark and no header line.
		writeDelimitedFields  (out, bIgnoreNoExport, "\t", true, null); //$NON-NLS-1$
	}

	/**
	 * Exports field data to a text file
	 * @param filename filename
	 */
	@Override
	public void exportTabDelimited (String filename, boolean bIgnoreNoExport) throws IOException {
		// The stream is closed in finally. On success, writeDelimitedFields has already closed it
		// through its writer, so close runs twice on the same stream.
		FileOutputStream out = null;

		try {
			out = new FileOutputStream (filename);
			writeTabDelimited (out, bIgnoreNoExport);
		} finally {
			if (out != null)
				out.close ();
		}
	}

	/**
	 * Exports field data to a CSV stream
	 * @param out stream to write CSV to
	 */
	@Override
	public void writeCSV (OutputStream out, boolean bIgnoreNoExport) throws IOException {
		// Comma-separated variant; like the tab variant, it writes a byte order mark and no
		// header.
		writeDelimitedFields (out, bIgnoreNoExport, ",", true, null); //$NON-NLS-1$
	}

	/**
	 * Exports field data to a csv file
	 * @param filename filename
	 */
	@Override
	public void exportCSV (String filename, boolean bIgnoreNoExport) throws IOException	{
		FileOutputStream out = null;

		try {
			out = new FileOutputStream (filename);
			writeCSV (out, bIgnoreNoExport);
		} finally {
			if (out != null)
				out.close ();
		}
	}

	/**
	 * Writes two lines: the full names of the shown fields joined by delimeter, then their export
	 * values in the same order. Groups are expanded by appending their children to the working
	 * list while it is being walked, so nested fields come after all top-level ones, breadth
	 * first.
	 */
	public void writeDelimitedFields (OutputStream out, boolean bIgnoreNoExport, String delimeter, boolean writeBom,
									  String header) throws IOException {
		// The writer encodes UTF-8, so writing 0xfeff emits the byte order mark as the first
		// character. Closing the writer at the end also closes out.
		Writer writer = new OutputStreamWriter (out, "UTF8"); //$NON-NLS-1$

		if (writeBom) {
			writer.write (0xfeff);
		}

		if (header != null) {
			writer.write (header + "\n"); //$NON-NLS-1$
		}

		// fields starts as a copy of fieldList and grows during the loop. For example, top-level
		// [A, G(B, C), D] is visited as A, G, D, B, C, so with a comma delimiter the header reads
		// A,D,B,C.
		boolean first = true;
		List fields = new ArrayList ();
		fields.addAll (fieldList);
		for (int i = 0; i < fields.size (); i++) {
			FormNode field = (FormNode) fields.get (i);
			if (field instanceof FieldGroup) {
				fields.addAll (field.getChildren ());
			} else {
				if (!((FormField) field).isShown (bIgnoreNoExport))
					continue;
				writer.write  ((first ? "" :delimeter) + field.getFullName ()); //$NON-NLS-1$
				first = false;
			}
		}

		writer.write  ("\n"); //$NON-NLS-1$
		first = true;
		// The value pass walks the already-expanded list and skips groups and hidden fields with
		// the same isShown test, so each value lines up under its name. The sequence counter is
		// reset just before values are read.
		setSequence (0);

		for (Iterator iter = fields.iterator (); iter.hasNext (); ) {
			FormNode field = (FormNode) iter.next ();
			if (field instanceof FieldGroup || !((FormField) field).isShown (bIgnoreNoExport))
				continue;

			// A value holding a comma, tab, CR or LF is quoted whatever delimeter is in use, and
			// inner quotes are doubled: the value a,"b" is written as "a,""b""". A null value
			// writes an empty cell.
			String value = ((FormField) field).getExportValue ();

			if (value != null && (value.contains (",") || //$NON-NLS-1$
					  value.contains ("\t") || //$NON-NLS-1$
					  value.contains ("\n") || //$NON-NLS-1$
					  value.contains ("\r"))) { //$NON-NLS-1$
				// Field values must be escaped to prevent delimeters embedded in the values from disturbing the
				// readability of the file.
				String outValue = value.replace ("\"", "\"\""); //$NON-NLS-1$ //$NON-NLS-2$
				value = "\"" + outValue + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			}

			writer.write  ((first ? "" :delimeter) + (value == null ? "" : value));//$NON-NLS-1$ //$NON-NLS-2$
			first = false;
		}

		// The trailing newline ends the value line; closing the writer flushes and closes the
		// caller's stream.
		writer.write("\n"); //$NON-NLS-1$
		writer.flush  ();
		writer.close ();
	}

	/**
	 * Exports field data as XML to the specified path
	 * @param filePath Filename
	 * @throws IOException If save failure
	 */
	@Override
	public void exportXML (String filePath, boolean bIgnoreNoExport, boolean bHeirarchical) throws IOException
	{
		FileOutputStream out = null;

		try {
			out = new FileOutputStream (filePath);
			writeXML (out, bIgnoreNoExport, bHeirarchical);
		} finally {
			if (out != null)
				out.close ();
		}
	}

	/**
	 * Exports field data as XML to a OutputStream
	 * @param out stream
	 * @throws IOException If save failure
	 */
	@Override
	public void writeXML (OutputStream out, boolean bIgnoreNoExport, boolean bHierarchical) throws IOException
	{
		// Passes only the top-level list, so writeXMLFields sees groups rather than the flattened
		// fields.
		writeXMLFields (out, bIgnoreNoExport, bHierarchical, fieldList);
	}

	/**
	 * Save form as XML to the specified stream.
	 * @param out
	 * @param bOnlyExport
	 * @param bHierarchical
	 * @param fields
	 * @throws IOException
	 */
	public void writeXMLFields (OutputStream out, boolean bOnlyExport, boolean bHierarchical, List<FormNode> fields) throws IOException {
		// Set up Root node
		RenderState root = buildXmlRoot (bOnlyExport, bHierarchical, fields, null);

		// With exactly one child under the synthetic Root, that child is written as the document
		// element and Root is dropped. With zero or several children, Root itself is written.
		if (root.getChildren ().size () == 1) {
			((RenderState) root.getChildren ().get (0)).write (out);
		} else {
			root.write (out);
		}
	}

	/**
	 * Write form out as XML structure.
	 * @param bOnlyExport
	 * @param bHierachical
	 * @param fields
	 * @return
	 */
	public RenderState buildXmlRoot (boolean bOnlyExport, boolean bHierachical, List<FormNode> fields, String docName) {
		// Set up Root node
		RenderState root = new RenderState  ("Root");  //$NON-NLS-1$

		// If docName is set, write the original PDF document's name.
		if (!CharUtils.isEmpty (docName)) {
			// docName is added only when non-empty. writeXMLFields passes null, so its output
			// never carries the attribute.
			root.setAttribute ("documentName", docName); //$NON-NLS-1$
		}

		// Resets the sequence before fields render. Every entry in fields is cast to FormField, so
		// a node of another type would throw here.
		setSequence (0);

		// With no fields, the XFA data is used instead: root becomes the first child of the
		// xfa:data element. When that element is missing, the empty Root is returned.
		if (fields != null && fields.size () > 0) {
			// Append Field Data to Root
			for (int i = 0; i < fields.size (); i++) {
				FormField field = (FormField) fields.get (i);
				if (field.isShown (bOnlyExport)) {
					field.applyRenderFlags (root, bHierachical);
				}
			}
		} else if  (xfa != null)  {
			RenderState dataElement = xfa.getXdpRoot ().findChild ("xfa:data"); //$NON-NLS-1$

			if  (dataElement != null)
				root = (RenderState) dataElement.getChildren ().get (0);
		}

		return root;
	}

	/**
	 * Save form as XFDF document to the specified stream.
	 * @param out
	 * @param file
	 * @param bOnlyExport
	 * @throws PDFException
	 */
	@Override
	public void writeXFDF (OutputStream out, String file, boolean bOnlyExport) throws PDFException {
		// Writes all top-level fields; each shown field adds its own nodes under the fields
		// element.
		writeXfdfDocument (out, file, bOnlyExport, fieldList);
	}

	public void writeXfdfDocument (OutputStream out, String file, boolean bOnlyExport, List<FormNode> fields) throws PDFException {
		try {
			// Set up Root node
			RenderState root = new RenderState  ("xfdf");  //$NON-NLS-1$

			// Element order is fixed: an optional f with the file href, then an optional ids
			// element, then fields.
			root.setAttribute  ("xmlns", "http://ns.adobe.com/xfdf/"); //$NON-NLS-1$ //$NON-NLS-2$
			root.setAttribute  ("xml:space", "preserve");  //$NON-NLS-1$ //$NON-NLS-2$

			// Add File path
			if (!CharUtils.isEmpty (file))  {
				RenderState fileElt = new RenderState  ("f"); //$NON-NLS-1$
				fileElt.setAttribute  ("href", file); //$NON-NLS-1$
				root.addChild (fileElt);
			}

			// The ids element is added only when at least one id is non-null, and it carries only
			// the attributes that are present.
			if (document != null) {
				// Add document id info
				RenderState ids = new RenderState  ("ids"); //$NON-NLS-1$
				String orig   = document.getOriginalId ();
				String modify = document.getModifiedId ();
				if (orig != null)  {
					ids.setAttribute  ("original", orig); //$NON-NLS-1$
				}
				if (modify != null)  {
					ids.setAttribute  ("modified", modify); //$NON-NLS-1$
				}

				if (orig != null  || modify != null) {
					root.addChild (ids);
				}
			}

			// Append field nodes
			RenderState fieldsRenderState = new RenderState  ("fields"); //$NON-NLS-1$
			root.addChild (fieldsRenderState);

			// Each shown field fills its nodes through fillNodeFields. An IOException from writing
			// becomes a PDFException carrying the cause's message.
			setSequence (0);
			for (int i = 0; i < fields.size (); i++) {
				FormField field = (FormField) fields.get (i);
				if (field.isShown (bOnlyExport))
					field.fillNodeFields (fieldsRenderState);
			}

			root.write (out);
		} catch (IOException e) {
			throw new PDFException ("Error writing to outputstream (" + e.getMessage () + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Save form as FDF to the specified stream.
	 * @param out output stream
	 * @param file Filename (optional)
	 * @param bOnlyExport
	 * @throws IOException
	 */
	@Override
	public void writeFDF (OutputStream out, String file, boolean bOnlyExport) throws PDFException, IOException {
		writeFdfDocument (out, file, bOnlyExport, fieldList);
	}

	/**
	 * Writes a fixed-layout FDF by hand. Object 1 is the catalog pointing at object 2. Object 2
	 * holds the Fields array plus optional F and ID entries, and each shown field becomes its own
	 * object, numbered from 3.
	 */
	public void writeFdfDocument (OutputStream out, String file, boolean bOnlyExport, List<FormNode> fields) throws PDFException, IOException {
		PdfOutputStream pdfOut = new PdfOutputStream (out);

		pdfOut.writeString ("%FDF-1.2\n"); //$NON-NLS-1$

		pdfOut.writeString ("1 0 obj\n"); //$NON-NLS-1$
		pdfOut.writeString ("<</FDF 2 0 R>>\n"); //$NON-NLS-1$
		pdfOut.writeString ("endobj\n"); //$NON-NLS-1$

		pdfOut.writeString ("2 0 obj\n"); //$NON-NLS-1$
		pdfOut.writeString ("<</Fields["); //$NON-NLS-1$

		setSequence (0);
		// The reference pass and the object pass both start j at 3 and apply the same isShown
		// test, which keeps the references in object 2 matching the objects written later. With
		// four fields where the second is hidden, the refs are 3 0 R, 4 0 R and 5 0 R, for the
		// first, third and fourth fields.
		int j = 3;
		for (int i = 0; i < fields.size (); i++) {
			FormField field = (FormField) fields.get (i);
			if (field.isShown (bOnlyExport)) {
				pdfOut.writeString (j + " 0 R ");//$NON-NLS-1$
				j++;
			}
		}

		pdfOut.writeString ("]"); //$NON-NLS-1$

		// F is written only for a non-empty file name, placed between parentheses as given.
		if (!CharUtils.isEmpty (file)) {
			pdfOut.writeString ("/F(" + file + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (document != null) {
			String orig   = document.getOriginalId ();
			String modify = document.getModifiedId ();

			// Unlike the XFDF output, ID is written only when both ids exist; each is placed
			// between angle brackets unchanged.
			if (orig != null && modify != null) {
				pdfOut.writeString ("/ID["); //$NON-NLS-1$
				pdfOut.writeString ("<");  //$NON-NLS-1$
				pdfOut.writeString (orig);
				pdfOut.writeString (">"); //$NON-NLS-1$
				pdfOut.writeString ("<"); //$NON-NLS-1$
				pdfOut.writeString (modify);
				pdfOut.writeString (">"); //$NON-NLS-1$
				pdfOut.writeString ("]"); //$NON-NLS-1$
			}
		}

		pdfOut.writeString (">>\n"); //$NON-NLS-1$
		pdfOut.writeString ("endobj\n");   //$NON-NLS-1$

		// Each field object's body comes from writeTitle, between the dictionary delimiters.
		j = 3;
		for (int i = 0; i < fields.size (); i++) {
		    FormField field = (FormField) fields.get (i);
			if (field.isShown (bOnlyExport)) {
				pdfOut.writeString (j + " 0 obj\n"); //$NON-NLS-1$
				pdfOut.writeString ("<<\n"); //$NON-NLS-1$
				field.writeTitle (pdfOut);
				pdfOut.writeString (">>\n"); //$NON-NLS-1$
				pdfOut.writeString ("endobj\n"); //$NON-NLS-1$
				j++;
			}
		}

		// No cross-reference table is written; the trailer names object 1 as Root. The output is
		// flushed, but the caller's stream is left open.
		pdfOut.writeString ("trailer\n"); //$NON-NLS-1$
		pdfOut.writeString ("<</Root 1 0 R>>\n"); //$NON-NLS-1$
		pdfOut.writeString ("%%EOF\n");

		pdfOut.flush ();
	}

	/**
	 * Returns the top level fields
	 * @return Vector of the top level form fields
	 */
	public Vector<FormNode> getFields () {
		// Returns the live top-level list, not a copy, so callers that modify it bypass
		// fieldsByName and the Fields array.
		return fieldList;
	}

	/**
	 * Returns a list of the fields in the PDF, without the groups
	 * @return Vector of all form fields
	 */
	@Override
	public Vector<FormNode> getFieldList ()
	{
		return listFields (false);
	}

	/**
	 * Returns a list of the form fields, optionally including the field groups.
	 * @param bIncludeGroups whether to include the field groups.
	 * @return Vector of all form fields
	 */
	public Vector<FormNode> listFields (boolean bIncludeGroups) {
		// Builds a fresh vector on each call, depth first. Each group's children appear in place
		// of the group, and when asked the group itself comes just before them. Every entry of
		// fieldList is cast to FormField.
		if (fieldList == null)
			return null;

		Vector<FormNode> nodes = new Vector<FormNode> ();

		for (int i = 0; i < fieldList.size (); i++) {
			FormField field = (FormField) fieldList.get (i);

			if (field instanceof FieldGroup) {
				collectFields ((FieldGroup) field, nodes, bIncludeGroups);
			} else {
				nodes.add (field);
			}
		}

		return nodes;
	}

	/**
	 * Recursive helper; a group with null children contributes only itself, and only when
	 * bIncludeGroups is set.
	 */
	private void collectFields (FieldGroup fieldGroup, Vector<FormNode> nodes, boolean bIncludeGroups) {
		Vector children = fieldGroup.getChildren ();

		if (bIncludeGroups) {
			nodes.add (fieldGroup);
		}

		if (children != null) {
			for (int i = 0; i < children.size (); i++) {
				FormField child = (FormField) children.get (i);

				if (child instanceof FieldGroup) {
					collectFields ((FieldGroup)child, nodes, bIncludeGroups);
				} else {
					nodes.add (child);
				}
			}
		}
	}

	/**
	 * Lookup fields by name
	 * @param	name String name of form field in PDF
	 * @return	FormNode of the PDF field with the given name
	 */
	@Override
	public FormNode getField (String name) {
		// Looks up full names in fieldsByName, which also holds the entries from each field's
		// field map; a null name gives null.
		if ((name != null) && (fieldsByName != null))
			return (FormField) fieldsByName.get (name);

		return null;
	}

	/**
	 * Import field data from an FDF file
	 * @param filename String filename of FDF with field data
	 * @throws PDFException
	 */
	@Override
	public void importFDF (String filename) throws PDFException {
		// FileNotFoundException and other IOExceptions are turned into PDFExceptions naming the
		// file.
		try {
			BufferedInputStream in = new BufferedInputStream (new FileInputStream (filename));

			readFDF (in);

			in.close ();
		} catch (FileNotFoundException e) {
			throw new PDFException ("File not found: " + filename);
		} catch (IOException e) {
			throw new PDFException ("Error reading FDF file: " + filename);
		}
	}

	/**
	 * Import field data from FDF data in an InputStream object.
	 * @param in InputStream
	 * @throws PDFException
	 */
	@Override
	public void readFDF (InputStream in) throws PDFException  {
		// Script events are switched off for the whole import and restored in finally to their
		// earlier state. When they had been on, one dispatchFieldEvent with a null field follows
		// all loaded values, instead of one event per field.
		boolean isScriptEventsEnabled = ((BaseDocument) getDocument ()).isScriptEventsEnabled ();

		((BaseDocument) getDocument ()).setScriptEventsEnabled (false);

		try {
			int importedFieldIndex = 0;
			// Expects the chain trailer, Root, FDF. A missing trailer or FDF dictionary aborts
			// with a PDFException before any field changes.
			FdfDocument fdf = new FdfDocument (in);

			PdfDictionary trailer = fdf.getTrailer ();

			if (trailer == null)
				throw new PDFException ("Unable to parse document");

			PdfDictionary root = (PdfDictionary) trailer.getResolved ("Root"); //$NON-NLS-1$

			PdfDictionary fdfDict = ((PdfDictionary)root.getResolved ("FDF")); //$NON-NLS-1$

			if (fdfDict == null)
				throw new PDFException ("Invalid FDF File");
			// A Before entry in the FDF JavaScript dictionary runs once, before fields load. It
			// runs only when it is a string (not a stream) and the document has a script engine,
			// and its text is also printed to standard output.
			PdfDictionary js = (PdfDictionary) fdfDict.getResolved ("JavaScript"); //$NON-NLS-1$
			if (js != null) {
				PdfObject jsScript = js.getResolved ("Before"); //$NON-NLS-1$

				if (jsScript != null && !(jsScript instanceof PdfStream) && jsScript instanceof PdfByteString) {
					JavaScriptEngine javaScriptEngine = ((BaseDocument) getDocument ()).getJavaScriptEngine ();
					if (javaScriptEngine != null) {
						javaScriptEngine.runScript (new JavaScriptAction ((jsScript).getString ()), javaScriptEngine.createEvent (new Hashtable<String, Object> ()), "Before"); //$NON-NLS-1$
					}
					System.out.println ("jsPDFString " + (jsScript).getString ()); //$NON-NLS-1$
				}
			}

			// An absent or empty Fields array ends the import without changes; script events are
			// still restored by finally.
			PdfArray fields = (PdfArray) fdfDict.getResolved ("Fields"); //$NON-NLS-1$

			if (fields == null || fields.size () <= 0)
				return;

			PdfDictionary fieldDict;

			// Each entry is matched to a form field by its T text, taken as a full name. Entries
			// with no T or no matching field are logged as warnings and skipped; a matched field
			// loads its value with loadFromDict.
			for (int i = 0; i < fields.size (); i++) {
				fieldDict = (PdfDictionary) fields.getResolved (i);

				PdfByteString fieldName = (PdfByteString) fieldDict.getResolved ("T"); //$NON-NLS-1$

				if  (fieldName == null || fieldName.getText () == null)  {
					Diagnostics.logWarning ("Empty Name for Field " + (i + 1)); //$NON-NLS-1$
					continue;
				}

				FormField field = (FormField) getField (fieldName.getText ());

				if (field == null) {
					Diagnostics.logWarning ("Field not found: " + fieldName.getText ()); //$NON-NLS-1$
					continue;
				} else {
					field.loadFromDict (fieldDict);
				}

				// In demo mode, each imported text field passes through applyDemoLimit, which
				// threads importedFieldIndex from one field to the next.
				if  (DocumentUtil.isDemo ((BaseDocument) document)) {
					if (field instanceof TextFormField)
						importedFieldIndex = applyDemoLimit (importedFieldIndex, (TextFormField) field);
				}
			}
		} catch (IOException e) {
			// IOExceptions while parsing become a generic PDFException; the stack trace is printed
			// in debug mode only.
			if (Diagnostics.isDebug ()) {
				e.printStackTrace ();
			}
			throw new PDFException ("Error reading FDF document."); //$NON-NLS-1$
		} finally {
			((BaseDocument)getDocument ()).setScriptEventsEnabled (isScriptEventsEnabled);

			if (isScriptEventsEnabled)
				((BaseDocument)getDocument ()).dispatchFieldEvent ((FormNode) null);
		}
	}

	/**
	 * @param importedFieldIndex
	 * @param textField
	 *
	 * @throws PDFException
	 */
	private int applyDemoLimit (int importedFieldIndex, TextFormField textField) throws PDFException {
		// Below DEMO_THRESHOLD, or when the field has a formatter, the count just rises. At 5 or
		// more, an unformatted field whose value has 12 or more characters is set to Demo Version,
		// and one with 4 to 11 characters is set to Demo; both reset the count to 0. A shorter or
		// null value leaves the count as is, so the next qualifying field is replaced. For
		// example, the sixth text field, holding the 9-character value Alexander, becomes Demo.
		if (importedFieldIndex >= DEMO_THRESHOLD && textField.getFormatter () == null) {
			String value = textField.getValue ();

			if (value != null) {
				if (value.length () >= 12) {
				    importedFieldIndex = 0;
				    textField.setUserValue ("Demo Version"); //$NON-NLS-1$
				} else if (value.length () >= 4) {
				    importedFieldIndex = 0;
				    textField.setUserValue ("Demo"); //$NON-NLS-1$
				}
			}
		} else {
			importedFieldIndex++;
		}
		return importedFieldIndex;
	}

	/**
	 * Import fields from XDP
	 * @param filepath XDP filename
	 * @throws PDFException
	 */
	@Override
	public void importXDP (String filepath) throws PDFException, IOException {
		// Exceptions from opening or reading the file pass through unchanged.
		FileInputStream in = new FileInputStream (filepath);
		readXDP (in);
		in.close ();
	}

	/**
	 * Import fields from an XDP input stream
	 * @param in
	 * @throws PDFException
	 */
	@Override
	public void readXDP (InputStream in) throws PDFException, IOException 	{
		// XDP import needs the XFA tree. The input is parsed, and its xfa:datasets element is
		// handed to importDatasets. Then every entry in fieldsByName is cast to FormField and
		// bound to the XFA tree again with bindTo. A missing datasets element or a parse error
		// becomes a PDFException.
		if(xfa != null) {
			RenderState form = new RenderState ();
			try {
				form.parse (in);
			} catch (XmlParseException e) {
				throw new PDFException (e.getMessage ());
			}

			RenderState data = form.findChild ("xfa:datasets"); //$NON-NLS-1$

			if (data == null) {
				throw new PDFException ("Invalid XDP data.");
			}

			xfa.importDatasets (data);

			Enumeration<FormNode> enumeration = fieldsByName.elements ();
			while (enumeration.hasMoreElements ()) {
				FormField field = (FormField) enumeration.nextElement();

				field.bindTo (xfa);
			}
		} else
			throw new PDFException ("No XFA Form Present."); //$NON-NLS-1$
	}

	/**
	 * Import fields from XFDF
	 * @param filepath XFDF filename
	 * @throws PDFException
	 */
	@Override
	public void importXFDF (String filepath) throws PDFException	{
		// Parses the file into a RenderState tree and delegates; I/O and XML errors both become
		// PDFExceptions.
		try {
			RenderState form = new RenderState  ();
			form.parseFile (new File (filepath));
			importXFDFData (form);
		} catch (IOException e) {
			throw new PDFException ("Error reading " + filepath + "(" + e.getMessage () + ")");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		} catch (XmlParseException e) {
			throw new PDFException (e.getMessage ());
		}
	}

	/**
	 * Imports fields from XFDF, see importXFDFData (RenderState form)
	 * @param in InputStream of XML data with field data
	 * @throws PDFException
	 */
	@Override
	public void readXFDF (InputStream in)	throws PDFException 	{
		// Stream form of importXFDF with the same error mapping.
		try {
			RenderState form = new RenderState  ();

			form.parse (in);

			importXFDFData (form);
		} catch (XmlParseException e) {
			throw new PDFException (e.getMessage ());
		} catch (IOException e) {
			throw new PDFException ("Error reading from InputStream (" + e.getMessage () + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Batch import field data from an XML data set
	 * @param form XML data set represening form data to be imported
	 * @throws PDFException
	 */
	@Override
	public void importXFDFData (RenderState form) throws PDFException 	{
		// Script events are switched off while values load and restored to their earlier state
		// after the loop. When they had been on, a single field event with a null field is
		// dispatched.
		boolean isScriptEventsEnabled = ((BaseDocument) getDocument ()).isScriptEventsEnabled ();

		((BaseDocument) getDocument ()).setScriptEventsEnabled (false);

		int importedFieldIndex = 0;

		if (form != null) {
			// Only field children of a fields child of the root are read. Each name attribute is
			// decoded with CharUtils.decodeName and looked up as a full name, and a known field
			// takes its value from the element through exportNode. Unknown names are skipped
			// silently, unlike readFDF, which logs them.
			RenderState fields = form.findChild (FIELDS_TAG);
			FormField field = null;
			RenderState element = null;

			if (fields != null) {
				Vector fieldElts = fields.getChildrenNamed (FIELD_TAG);

				if (fieldElts != null) {
					for (int i = 0; i < fieldElts.size (); i++) {
						element = (RenderState) fieldElts.get (i);

						String name = CharUtils.decodeName (
								element.getAttribute (NAME_ATTR)
								);

						if (name != null) {
							field = (FormField) getField (name);

							if (field != null)
								field.exportNode (element);

							// The demo check runs for every named element, but applyDemoLimit is
							// reached only for text fields, so unknown names do not move the
							// count.
							if  (DocumentUtil.isDemo ((BaseDocument) document)) {
								if (field instanceof TextFormField)
									importedFieldIndex = applyDemoLimit (importedFieldIndex, (TextFormField) field);
							}
						}
					}
				}
			}
		}

		((BaseDocument)getDocument ()).setScriptEventsEnabled (isScriptEventsEnabled);

		if (isScriptEventsEnabled) {
			((BaseDocument)getDocument ()).dispatchFieldEvent ((FormNode) null);
		}
	}

	/**
	 * @return the document
	 */
	public PdfDocument getDocument () {
		return document;
	}

	// ------------------------------------------------------------------------
	// Accessor methods for fields
	// ------------------------------------------------------------------------

	public PdfDictionary getAcroForm () {
		return acroForm;
	}

	public String getDefaultAppearance () {
		return defaultAppearance;
	}

	/**
	 * Keeps the cached string and the DA entry in step; a null value removes DA from the
	 * dictionary.
	 */
	public void setDefaultAppearance (String defaultAppearance) {
		this.defaultAppearance = defaultAppearance;

		if (acroForm != null) {
			if (defaultAppearance != null) {
				acroForm.put ("DA", new PdfByteString (defaultAppearance)); //$NON-NLS-1$
			} else {
				acroForm.removeIgnoreCase ("DA"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns the DR dictionary itself, or null when the form or DR is missing or DR is not a
	 * dictionary.
	 */
	public PdfDictionary getDefaultResources () throws PDFException {
		PdfDictionary dr = null;

		if (acroForm != null) {
			PdfObject o = acroForm.getResolved ("DR"); //$NON-NLS-1$

			if (o != null && o instanceof PdfDictionary)
				dr = (PdfDictionary)o;
		}

		return dr;
	}

	/**
	 * A non-null value is stored with addIndirect, as the constructors do for the standard fonts;
	 * null removes the entry.
	 */
	public void setDefaultResources (PdfObject defaultResources) throws PDFException {
		if (acroForm != null) {
			if (defaultResources != null) {
				acroForm.addIndirect ("DR", defaultResources); //$NON-NLS-1$
			} else {
				acroForm.removeIgnoreCase ("DR"); //$NON-NLS-1$
			}
		}
	}

	public int getFieldState () {
		return fieldState;
	}

	// ------------------------------------------------------------------------
	// Action Methods
	// ------------------------------------------------------------------------

	/**
	 * Reset all fields
	 * @throws PDFException
	 */
	@Override
	public void resetAllFields () throws PDFException {
		// Calls reset on every top-level field, then dispatches one field event with a null field.
		for (int idx = 0; idx < fieldList.size (); idx++) {
			((FormField) fieldList.get (idx)).reset ();
		}

		((BaseDocument)document).dispatchFieldEvent ((FormNode) null);
	}

	/**
	 * Reset specified field list
	 * @param fields List of field names or references to fields to reset
	 * @throws PDFException
	 */
	public void resetFields (PdfArray fields, boolean bHierarchical) throws PDFException {
		// ActionUtil.filterAnnotations picks the fields to reset from fields (names or references)
		// and the top-level list; bHierarchical is passed through to it. One null-field event
		// follows the resets.
		List fieldsToReset = ActionUtil.filterAnnotations (bHierarchical, fields, fieldList);

		for (int idx = 0; idx < fieldsToReset.size (); idx++) {
			((FormField) fieldsToReset.get (idx)).reset ();
		}

		((BaseDocument)document).dispatchFieldEvent ((FormNode) null);
	}

	/**
	 * Removes the FormField object from the field list, if this is a top-level field it will also
	 * be removed from the underlying PDF structures.
	 * @param field FormField to remove
	 * @throws PDFException
	 */
	public void removeField (FormField field) throws PDFException	{
		// A field not found at top level is searched for below each top-level field with
		// removeDescendant, stopping at the first that reports success. A field found nowhere is
		// still unregistered and removed from Fields below.
		if (fieldList.remove (field) == false) {
			boolean removed = false;
			for  (int i = 0; i < fieldList.size ()  && !removed; i++) { //Have to actually find the parent.
				FormField field2 = (FormField) fieldList.get (i);
				removed = field2.removeDescendant ((FormNode) field);
			}
		}

		// Removing a signature field recomputes SigFlags from the remaining fields.
		if (field instanceof SignatureField) {
			updateSignatureFlags ();
		}

		// Drops the field's full name from the name index and, recursively, every key of its field
		// map.
		unregisterField (field.getFullName ());

		// removeFromKids works on the top-level Fields array with the field's dictionary.
		if (acroForm != null) {
			PdfArray arr = (PdfArray) acroForm.getResolved ("Fields"); //$NON-NLS-1$
			if (arr != null) {
				FormField.removeFromKids (arr, field.getDict ());
			}
		}
	}

	/**
	 * Removes the entry before recursing, so a field map that contains the field's own name cannot
	 * recurse forever; keys already gone are skipped by the containsKey check.
	 */
	private void unregisterField (Object fieldKey) {
		if (fieldsByName.containsKey (fieldKey)) {
			FormField field = (FormField)fieldsByName.remove (fieldKey);

			if (field.getFieldMap () != null) {
				Enumeration<?> e = field.getFieldMap ().keys ();
				while (e.hasMoreElements ()) {
					// Remove widgets.
					unregisterField (e.nextElement ());
				}
			}
		}
	}

	/**
	 * Attempts to remove the widget annotation from the underlying PDF, this can be
	 * accomplished by deleting a widget dictionary from the Kids array or the entire
	 * form field if it has no other child widget dictionaries.
	 * @param widget WidgetAnnotation to remove
	 * @throws PDFException
	 */
	public void removeWidget (WidgetAnnotation widget) throws PDFException {
		// A widget whose dictionary is the field dictionary itself (a merged field and widget)
		// takes the whole field with it. Otherwise the widget is taken out of the field's Kids by
		// identity of the resolved dictionary. When it is the only kid, the field is removed
		// instead, and a field without a Kids array is left unchanged.
		if (widget.getDictionary () == ((FormField)widget.getAnnotation ()).getDict ()) {
			removeField ((FormField)widget.getAnnotation ());
		} else {
			PdfArray kids = (PdfArray) ((FormField)widget.getAnnotation ()).getDict ().getResolved ("Kids"); //$NON-NLS-1$

			if (kids != null) {
				if (kids.size () > 1) {
					for (int i=0; i < kids.size (); i++) {
						if (kids.getResolved (i) == widget.getDictionary ()) {
							kids.remove2 (i);
							break;
						}
					}
				} else {
					removeField ((FormField)widget.getAnnotation ());
				}
			}
		}
	}

	/**
	 * Stores the value only; the Q entry in the dictionary is not rewritten.
	 */
	public void setFieldState (int state) {
		fieldState = state;
	}

	public int getSigFlags () {
		return sigFlags;
	}

	/** Sets the locked state of the fields covered by the signature's lock action.
	 * 	@param sig Signature to update fields for.
	 * 	@param state	The locked state to set for each field.
	 * */
	public void setFieldVisibility (SignatureField sig, boolean state) {
		// Without a lock action nothing changes. With Include, only the fields named in the lock
		// list are set; with any other action, every field not in the list is set. For example,
		// with lock list [A] and fields A, B, C, Include sets A, and any other action sets B and
		// C.
		if (sig.getLockAction () != null) { // If there is no lock action than dont do anything to the underlying fields.
			boolean b = true;
			boolean include = false;

			Vector<FormNode> fields = listFields (false);
			if (CharUtils.stringEquals (sig.getLockAction (),"Include")) { //$NON-NLS-1$
				include = true;
			}

			Vector lockFields = sig.getLockFields ();
			for (int i = 0; i < fields.size (); i++) {
				b = lockFields.contains (((FormField)fields.get (i)).getFullName ());
				if (b == include) { //If field in the list and this is an include, or field not in list and this is an exclude.
					FormField field = (FormField)fields.get (i);

					// setReadOnly receives state, and each widget whose component is a
					// WidgetComponent redraws so the change shows at once.
					field.setReadOnly (state);

					for (int j = 0; j < field.getWidgets ().size (); j++) {
						JComponent c = ((WidgetAnnotation) field.getWidgets ().get (j)).getComponent ();
						if (c instanceof WidgetComponent) {
							// Update rendering, if applicable.
							((WidgetComponent) c).updateRendering ();
						}
					}
				}
			}
		}
	}

	public FieldFinder getXfa () {
		return xfa;
	}

	/**
	 * Writes the XFA tree back through FieldFinder.save; a form without XFA is left as is.
	 */
	public void saveXfaData () throws PDFException {
		if (xfa != null) {
			xfa.save ();
		}
	}

	/** Re-draws all Fields with NormalAppearance nodes */
	public void refreshAppearances () {
		// Only fields that have both an appearance node and a node, and that report isPending, are
		// read again: readXfaValue when a script reference is set, readNodeValue otherwise. A
		// PDFException on one field is printed, and the remaining fields still refresh.
		Vector<FormNode> fields = getFieldList ();
		for (int i = 0; i < fields.size (); i++) {
			FormField field = (FormField)fields.get (i);
			if ((field.appearanceNode != null) && (field.node != null)) {
				if  (field.isPending ())  {
					try  {
						if (field.scriptRef != null) {
							field.readXfaValue (field.appearanceNode, field.node, field.scriptRef);
						} else {
							field.readNodeValue (field.appearanceNode, field.node);
						}
					} catch  (PDFException p)  {
						p.printStackTrace  ();
					}
				}
			}
		}
	}

	/** Checks the Form for a field */
	public boolean containsField (FormField field) throws PDFException {
		// True only when the field's dictionary is, by identity, one of the resolved entries of
		// the top-level Fields array; nested fields are not found here.
		if (acroForm == null)
			return false;

		PdfArray fields = (PdfArray) acroForm.getResolved ("Fields"); //$NON-NLS-1$
		if (fields == null || fields.size () <= 0) {
			return false;
		}

		for (int i = 0; i < fields.size (); i++) {
			PdfDictionary fieldDict = (PdfDictionary) fields.getResolved (i);

			if (fieldDict == field.getDict ()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Registers a field with this Acroform by ensuring it is in the fieldlist, needs to add it to the Fields array if necessary, it also needs
	 * to register the field's descendants.
	 * @param parser
	 * @param fieldRef
	 * @param field
	 * @throws PDFException
	 */
	public void registerField (XrefParser parser, PdfRef fieldRef, FormField field) throws PDFException {
		/** Ensure there is no name conflict */
		String baseName = field.getName ();
		// Renames until the full name is free, always starting from the original short name. With
		// Text taken, the field becomes Text_1, then Text_2 if Text_1 is also taken. The check
		// uses the full name, so a parent prefix takes part in the comparison.
		int count = 1;
		while  (fieldsByName.containsKey  (field.getFullName ()))  {
			field.setName (baseName + "_"  + count);  //$NON-NLS-1$
			count++;
		}

		// A null fieldRef marks a field that is appended to the top-level list here and to the
		// Fields array in linkFieldToParent.
		if (fieldRef == null) {
			fieldList.add (field);
		}

		// A field with a parent is added to the parent's children only if it is not already there,
		// so calling this twice does not duplicate it.
		if (field.getParent () != null) {
			if (!field.getParent ().getChildren ().contains (field)) {
				field.getParent ().addChild (field);
			}
		}

		// The field's whole name map joins the index, and doc points the field back at this form.
		fieldsByName.putAll (field.getFieldMap ());
		field.doc = this;

		// Register the field with the acroform.
		if (acroForm == null) {
			return;
		}

		// A missing Fields array is created before linking.
		PdfArray arr = (PdfArray) acroForm.getResolved ("Fields"); //$NON-NLS-1$
		if (arr == null) {
			arr = new PdfArray ();
			acroForm.put ("Fields", arr); //$NON-NLS-1$
		}

		linkFieldToParent  (fieldRef, arr, field.getDict ());

		// Adding a signature field sets SIGNATURES_EXIST_FLAG and keeps the other bits.
		if (field instanceof SignatureField) {
			setSigFlags (getSigFlags () | SIGNATURES_EXIST_FLAG);
		}
	}

	/**
	 * Create the necessary links to ensure a field is linked to its parent.
	 * @param fieldRef FieldRef
	 * @param arr Fields array
	 * @param fieldDict PdfDictionary of Field.
	 * @throws PDFException
	 */
	private void linkFieldToParent (PdfRef fieldRef, PdfArray arr, PdfDictionary fieldDict) throws PDFException {
		// An existing Parent entry is overwritten with fieldRef; a dictionary without one is left
		// alone. The dictionary is added to Fields as a new reference only when fieldRef is null.
		if (fieldDict.getRaw ("Parent") != null) { //$NON-NLS-1$
			fieldDict.put ("Parent", fieldRef); //$NON-NLS-1$
		}
		if (fieldRef == null) {
			arr.addRef (fieldDict);
		}
	}

	/**
	 * @return Whether there is a signed signature field.
	 */
	public boolean hasSignatures () {
		// True as soon as one flattened field is a signed signature field.
		Vector<FormNode> fields = getFieldList ();

		if (fields != null) {
			for (int i = 0; i < fields.size (); i++) {
				if (fields.get (i) instanceof SignatureField && ((SignatureField) fields.get (i)).isSigned ()) {
					return true;
				}
			}
		}

		return false;
	}

	/** Returns the signature fields */
	@Override
	public Vector<SignatureInterface> getSignatureFields () {
		// Returns null rather than an empty vector when the form has no signature fields.
		return getFieldsOfType (SignatureField.class);
	}

	/**
	 * Filters the flattened field list by runtime class with isAssignableFrom, so subclasses
	 * match. The cast to T is unchecked, and an empty result is returned as null.
	 */
	public <T> Vector<T> getFieldsOfType (Class<? extends T> cClass) {
		Vector<FormNode> formFields = getFieldList ();

		Vector<T> oTypeFields = new Vector<T> ();

		for (int i = 0; i < formFields.size (); i++) {
			if (cClass.isAssignableFrom (formFields.get (i).getClass ())) {
				oTypeFields.add ((T) formFields.get (i));
			}
		}

		if (oTypeFields.size () > 0) {
			return oTypeFields;
		}

		return null;
	}

	/**
	 * Does a quick verification that all signatures signed in the document have valid integrity.
	 * @throws PDFException
	 */
	public void verifySignatures (PeekableInputStream in) throws IOException, PDFException {
		// Works in three stages over the signed signatures whose handler initializes without a
		// validity exception. First the whole input is fed to every handler; then revisions and
		// byte ranges are checked against the raw file; then complete is called on each. When no
		// signature qualifies, the input is not read.
		Vector<FormNode> fields = getFieldList ();

		Vector<SignatureField> sigs = new Vector<SignatureField> ();

		for (int i = 0; i < fields.size (); i++) {
			if (fields.get (i) instanceof SignatureField) {
				SignatureField sig = (SignatureField) fields.get (i);
				if (sig.isSigned ()) {
					SignatureHandler handler = sig.getSignatureHandler ();
					handler.initialize ();
					if  (handler.getValidity ().getException ()  == null)  {
						sigs.add (sig);
					}
				}
			}
		}

		if (sigs.size () == 0) {
			return;
		}

		// state is the running file offset. Each 1024-byte chunk goes to every handler's update
		// with the offset of its first byte, so reads of 1024, 1024 and 300 bytes pass offsets 0,
		// 1024 and 2048.
		int state = 0;
		byte[] buffer = new byte[1024];
		int read = in.read (buffer);

		while (read >= 0) {
			for (int i = 0; i < sigs.size (); i++) {
				SignatureField sig = ((SignatureField)sigs.get (i));
				sig.getSignatureHandler ().update (buffer, state, read);
			}
			state += read;
			read = in.read (buffer);
		}

		// Check signature for changes to the document.
		IncrementalXRefReader checkerXrefParser = new IncrementalXRefReader (getDocument ().getSource ());

		for (int i = 0; i < sigs.size (); i++) {
			SignatureField sig = ((SignatureField)sigs.get (i));

			XrefParser xrefParser = DocumentUtil.getXrefParser ((BaseDocument) sig.getForm ().getDocument ());

			// A content-appended flag is cleared when the cross-reference table was not rebuilt
			// and the reader reports the signature as not in the latest revision. A rebuilt table
			// marks the document as reconstructed.
			if (sig.getValidity ().isContentAppended ()) {
				if (!xrefParser.isRebuilt () && !checkerXrefParser.isLatestRevision (sig)) {
					sig.getValidity ().setContentAppended (false);
				}
			}

			if (xrefParser.isRebuilt ()) {
				sig.getValidity ().setDocReconstructed (true);
			}

			// The first range must start at offset 0, and exactly two ranges are needed; any other
			// count marks the range invalid. A signature with no ranges skips these checks.
			if (sig.getByteRanges ().size () > 0) {
				if (((ByteRange)sig.getByteRanges ().get (0)).getOffset () != 0) {
					sig.getValidity ().setValidByteRange (false);
				}

				if  (sig.getByteRanges ().size () == 2)  {
					// contentsEndGap is the distance from the end of the first range to the start
					// of the second. With ranges (0, 840) and (8842, 1200) it is 8842 - 840 =
					// 8002, and it bounds the GT_BYTES search below.
					long contentsEndGap = ((ByteRange) sig.getByteRanges ().get (1)).getOffset () - ((ByteRange) sig.getByteRanges ().get (0)).getLength ();

					long byteRangeEnd = ((ByteRange) sig.getByteRanges ().get (1)).getEnd ();

					PdfObject vObject = sig.getDict ().getRaw ("V"); //$NON-NLS-1$
					// The raw V entry, still a reference, is looked up in the parser's entry
					// table. Only an indirect object entry gives a file offset to search from;
					// otherwise the layout checks are skipped.
					ObjectEntry2 sigEntry = xrefParser.getEntryTable ().get (vObject);

					if   (sigEntry instanceof IndirectObjectEntry)  {
						IndirectObjectEntry sigDict = (IndirectObjectEntry) sigEntry;
						long objectLength = sigDict.measureLength (xrefParser);
						// The searches chain, each starting where the previous one matched: the
						// Contents key within the object's measured length, then LT_BYTES within
						// 10 bytes, GT_BYTES within contentsEndGap bytes, the end-of-file marker
						// up to the end of content, and a line ending within 7 bytes of that
						// marker.
						long contentsBegin = findBytes (CONTENTS_BYTES, xrefParser.getContent (), sigDict.offset, objectLength);

						//Should find the last <
						long contentsClose = findBytes (LT_BYTES, xrefParser.getContent (), contentsBegin, 10);

						//Should find the last >
						long contentsEnd = findBytes (GT_BYTES, xrefParser.getContent (), contentsClose, contentsEndGap);

						// Find end of file
						long eofPos = findBytes (EOF_BYTES, xrefParser.getContent (), contentsEnd, xrefParser.getContent ().length () - contentsEnd);

						// Find the line ending after the EOF marker.
						long eof2Pos = findBytes (LF_BYTES, xrefParser.getContent (), eofPos, 7) + 1;

						// findBytes returns -1 when nothing is found, so eof2Pos is 0 exactly when
						// no LF_BYTES match was seen; the CR_BYTES pattern is then tried the same
						// way.
						if  (eof2Pos == 0)  {
							eof2Pos = findBytes (CR_BYTES, xrefParser.getContent (), eofPos, 7) + 1;
						}

						// The first range must end exactly at the LT_BYTES match, and the second
						// must begin one byte after the GT_BYTES match. For the example ranges,
						// the LT_BYTES match must be at 840 and the GT_BYTES match at 8841.
						if (((ByteRange) sig.getByteRanges ().get (0)).getOffset () + ((ByteRange)sig.getByteRanges ().get (0)).getLength () != contentsClose ||
								((ByteRange) sig.getByteRanges ().get (1)).getOffset () != contentsEnd+1) {
							sig.getValidity ().setValidByteRange (false);
						}

						// The second range must end exactly one byte past the line ending found
						// after the end-of-file marker; any difference marks the range invalid.
						if (Math.abs (eof2Pos - byteRangeEnd) > 0) {
							sig.getValidity ().setValidByteRange (false);
						}
					}
				} else {
					sig.getValidity ().setValidByteRange (false);
				}
			}
		}

		// complete runs for every checked signature, only after all validity flags have been set.
		for (int i = 0; i < sigs.size (); i++) {
			((SignatureField)sigs.get (i)).getSignatureHandler ().complete ();
		}
	}

	/**
	 * Scans length bytes of content from start for the exact pattern and returns the absolute
	 * offset of its first byte, or -1. A negative start, such as a -1 passed on from an earlier
	 * failed search, widens the window to the whole content. The window is read into one array
	 * whose size is length cast to int.
	 */
	private long findBytes (byte[] b,  PDFContent content, long start, long length) throws IOException, PDFException {
		int found = 0;

		if (start < 0) {
			start = 0;
			length = (int) content.length ();
		}

		byte working[] = new byte[(int)length];

		content.read (start, working, 0, working.length);

		for (int i = 0; i < working.length; i++) {
			if (working[i] == b[found]) {
				found++;

				// i is the index of the last matching byte, so the match starts b.length - 1 bytes
				// before it. With start 100 and a 3-byte pattern ending at i = 9, the result is
				// 100 + 9 - 3 + 1 = 107.
				if (found == b.length)
					return ((long)start+(long)i) - (long)b.length +1; //We are counting up through the array... so go back the right number of bytes.
			} else {
				found = 0;
			}
		}

		return -1;
	}

	/**
	 * Feeds the document data to the signature handler of the field and checks whether content was
	 * appended after the signature.
	 * @param field Field to update
	 * @throws IOException
	 */
	public void updateSignatureDigest (SignatureField field, PeekableInputStream in) throws IOException, PDFException {
		// For a signed field, the handler is initialized, and a validity exception stops here
		// before any reading. An unsigned field's handler is fed the input without this step.
		if (field.isSigned ()) {
			SignatureHandler handler = field.getSignatureHandler ();
			handler.initialize ();
			if  (handler.getValidity ().getException () != null)  {
				return;
			}
		}

		// Feeds the input in 1024-byte chunks with the running offset, as verifySignatures does.
		int state = 0;
		byte[] buffer = new byte[1024];
		int read = in.read (buffer);
		while (read >= 0) {
			field.getSignatureHandler ().update (buffer, state, read);
			state += read;
			read = in.read (buffer);
		}

		IncrementalXRefReader xrefParser = new IncrementalXRefReader (getDocument ().getSource ());

		// An appended-content flag is cleared when a fresh IncrementalXRefReader reports the field
		// as not in the latest revision. The byte-range layout checks of verifySignatures are not
		// repeated here.
		if (field.getValidity ().isContentAppended ()) {
			if (!xrefParser.isLatestRevision (field)) {
				field.getValidity ().setContentAppended (false);
			}
		}

		field.getSignatureHandler ().complete ();
	}

	/**
	 * Sorts the annotations according to the field order if forms is in xfa mode, otherwise orders as provided by the defaultSortMethod.
	 * @param annotations list to order.
	 * @param defaultSortMethod Sort method to be used if not in xfa mode.
	 * @return sorted in the correct order.
	 */
	public Vector<AnnotationPaintable> sortedAnnotations (Vector<AnnotationPaintable> annotations, String defaultSortMethod, int defaultSortDirection) {
		// In XFA mode the order follows the field tree: each top-level field, then whatever
		// collectTraversalOrder appends for it. Widgets of those fields are kept in that order
		// when they appear in annotations. Anything else in the input, including annotations that
		// are not form widgets, is left out of the result.
		if (xfa != null) {
			Vector<FormNode> allFields = new Vector<FormNode> ();

			for (int i = 0; i < fieldList.size (); i++) {
				FormField field = (FormField) fieldList.get (i);
				allFields.add (field);
				field.collectTraversalOrder (allFields);
			}

			Vector<WidgetAnnotation> retVal = new Vector<WidgetAnnotation> ();

			// The hash set makes each membership test a lookup instead of a scan of annotations.
			HashSet<AnnotationPaintable> componentSet = new HashSet<AnnotationPaintable> (annotations);
			for (int i = 0; i < allFields.size (); i++) {
				FormField field = (FormField) allFields.get (i);

				if (field.hasWidgets ()) {
					for (int j = 0; j < field.getWidgets ().size (); j++) {
						WidgetAnnotation annot = (WidgetAnnotation) field.getWidgets ().get (j);

						if (componentSet.contains (annot)) {
							retVal.add (annot);
						}
					}
				}
			}

			return (Vector) retVal;
		} else { //Otherwise sort by the default sort method.
			// Outside XFA, the input is copied and, when AnnotationSorter supports the method
			// name, sorted stably with Collections.sort. An unsupported name returns the copy in
			// input order.
			Vector<AnnotationPaintable> retVal = new Vector<AnnotationPaintable> ();
			retVal.addAll (annotations);
			if (AnnotationSorter.supports (defaultSortMethod)) {
				Collections.sort (retVal, new AnnotationSorter (defaultSortMethod, defaultSortDirection));
			}
			return retVal;
		}
	}

	/**
	 * @return the need appearances flag
	 */
	public boolean getNeedAppearances () {
		return needAppearances;
	}

	/**
	 * Set the need appearance flag and persist to acroform
	 * @param needAppearances the flag to set
	 */
	public void setNeedAppearances (boolean needAppearances) {
		// The dictionary is touched only when the value changes; true stores a boolean entry and
		// false removes it.
		if (this.needAppearances != needAppearances) {
			this.needAppearances = needAppearances;

			if (needAppearances) {
				this.getAcroForm ().put ("NeedAppearances", //$NON-NLS-1$
						new PdfBoolean (true));
			} else {
				this.getAcroForm ().removeIgnoreCase ("NeedAppearances"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Prints each top-level field's subtree of full names to standard output, one per line,
	 * parents before children; no appearance is changed.
	 */
	public void redrawFields () {

		for (int i=0; i<fieldList.size (); i++) {
			printFieldTree (fieldList.get (i));
		}
	}

	/**
	 * Recursive; every child is cast to FormField before printing.
	 */
	public void printFieldTree (FormNode node) {
		System.out.println (node.getFullName ());

		for (int i=0; i<node.getChildren ().size (); i++) {
			printFieldTree ((FormNode) (FormField) node.getChildren ().get (i));
		}
	}

	/**
	 * @param form AcroForm to import fields from
	 * @param parser
	 * @param namedDestinations
	 * @param objMap
	 * @param importAsChild
	 * @throws PDFException
	 */
	public void importFields (AcroForm form,
			XrefParser parser,
			NamedDestinations namedDestinations,
			Hashtable<PdfObject, PdfRef> objMap,
			boolean importAsChild) throws PDFException	{

		// objMap maps the other form's objects to references already imported into this document;
		// a field missing from it is imported through parser.importObject from its own reference.
		// The named destinations given become this form's context.
		this.context = namedDestinations;

		PdfArray fields = (PdfArray)form.acroForm.getResolved  ("Fields"); //$NON-NLS-1$

		// A source form with no Fields leaves this form, including its DR and DA, unchanged.
		if (fields == null || fields.size () == 0)
			return;

		PdfArray currentFields = (PdfArray) this.acroForm.getResolved ("Fields"); //$NON-NLS-1$

		if (currentFields == null) {
			currentFields = new PdfArray ();

			this.acroForm.put ("Fields", currentFields); //$NON-NLS-1$
		}

		// When importAsChild is set and this form already has fields, all imported fields go under
		// a new parent whose T is a freshly generated name such as form1[0]. The parent is added
		// to Fields, each imported field gets a Parent pointing to it, and every script and action
		// name is prefixed with form1[0]. so that references stay within the imported subtree.
		if (importAsChild && fieldList.size () > 0) {
			String formName = generateFieldName("form", null); //$NON-NLS-1$

			PdfDictionary parentDict = new PdfDictionary ();
			currentFields.addRef (parentDict);

			parentDict.put ("T", new PdfByteString (formName)); //$NON-NLS-1$

			PdfArray arr = new PdfArray();
			parentDict.put ("Kids", arr); //$NON-NLS-1$

			for (int i=0;i<fields.size (); i++) {
				PdfRef fieldRef = (PdfRef) objMap.get (fields.get (i));

				// This may come up if this was originally part of a two level
				// import
				if (fieldRef == null) {
					PdfObject obj = fields.getResolved (i);
					if (obj instanceof PdfDictionary) {
						PdfRef parentRef = ((PdfDictionary)obj).getReference ();
						if (parentRef != null) {
							fieldRef = parser.importObject (parentRef, obj, objMap);
						}
					}
				}

				if (fieldRef != null) {
					PdfDictionary newField = (PdfDictionary) fieldRef.resolve ();
					arr.add (fieldRef);
					newField.put ("Parent", parentDict.getReference ()); //$NON-NLS-1$
				}
			}

			// The parent is registered through addField only after its Kids are filled, so the
			// whole subtree is built and indexed before references are renamed.
			renameReferences (addField (parentDict.getReference (), namedDestinations), formName + ".", null); //$NON-NLS-1$

			addFieldsToCalcOrder (form, formName + "."); //$NON-NLS-1$
		} else {
			// Otherwise names are kept. When merging into a non-empty form, the source form first
			// records which of its names clash with this form; this happens only once, and a map
			// already present is reused.
			if (!importAsChild && getFields () != null && getFields ().size () > 0)
				if (form.getRenamedFields () == null)
					form.collectRenamedFields (this);

			for (int i=0;i<fields.size (); i++) {
				PdfRef fieldRef = (PdfRef) objMap.get (fields.get (i));

				// This may come up if this was originally part of a two level
				// import
				if (fieldRef == null) {
					PdfObject obj = fields.getResolved (i);
					if (obj instanceof PdfDictionary) {
						PdfRef parentRef = ((PdfDictionary)obj).getReference ();
						if (parentRef != null) {
							fieldRef = parser.importObject (parentRef, obj, objMap);
						}
					}
				}

				if (fieldRef != null) {
					PdfDictionary newField = (PdfDictionary) fieldRef.resolve ();
					// A name not yet in this form is added as a new top-level field, and its
					// action references are renamed through the source's map. A name that already
					// exists goes to mergeField.
					String fieldName = newField.getResolved("T").getString(); //$NON-NLS-1$

					if (getField (fieldName) == null) {
						currentFields.add (fieldRef);

						FormField field = addField (fieldRef, namedDestinations);

						if (form.getRenamedFields () != null)
							renameReferences (field, "", form.getRenamedFields ()); //$NON-NLS-1$
					} else {
						mergeField (fieldName, newField, currentFields, namedDestinations, fieldRef, form);
					}
				}
			}

			// Calculation entries from the source form are appended after the fields exist, with
			// no prefix in this branch.
			addFieldsToCalcOrder (form, ""); //$NON-NLS-1$
		}

		// Update the DR and DA
		PdfDictionary curDr = getDefaultResources ();
		PdfDictionary newDr = form.getDefaultResources ();

		if (newDr != null) {
			if (curDr == null) {
				acroForm.addIndirect ("DR", newDr); //$NON-NLS-1$
			} else  {
				curDr.mergeFrom (newDr, objMap);
			}
		}

		if (getDefaultAppearance () == null && form.getDefaultAppearance () != null)  {
			acroForm.put ("DA", new PdfByteString (form.getDefaultAppearance ())); //$NON-NLS-1$
		}
	}

	private void mergeField (String fieldName, PdfDictionary newField,
			PdfArray acroFormFields, NamedDestinations ds,
			PdfRef newFieldRef,
			AcroForm form) throws PDFException {
		// Handles an imported field whose full name already exists here, in one of three ways
		// chosen below.
		FormField curField = (FormField) getField (fieldName);

		// A name listed in the source's rename map is renamed rather than merged. T is set to the
		// last dot-separated part of the new name (for a.b_Text0, that is b_Text0). The field is
		// then added next to the existing one: at top level when the Fields array is given,
		// otherwise as a sibling under the existing field's parent.
		if  (form.getRenamedFields () != null && form.getRenamedFields ().containsKey (fieldName))   {
			// Means we have to merge this field to the imported field.
			String newKey = form.getRenamedFields ().get (fieldName).toString ();

			newField.put ("T", new PdfByteString(newKey.substring(newKey.lastIndexOf (".") + 1 ))); //$NON-NLS-1$ //$NON-NLS-2$

			if (acroFormFields != null) {
				acroFormFields.add (newFieldRef);
				renameReferences (addField(newFieldRef, ds),"",form.getRenamedFields ()); //$NON-NLS-1$
			} else {
				FormField field = FormField.create (this, curField.getParent (), newField, getResourceContext (), newField.getReference ().getObjectNumber (), newField.getReference ().getGeneration (), ds);

				if (field != null) {
					curField.getParent ().addChild (field);
					newField.put ("Parent", curField.getParent ().getDict ().getReference ()); //$NON-NLS-1$
					renameReferences (field,"",form.getRenamedFields ()); //$NON-NLS-1$
				}
			}
		} else {
			// A group with no FT and with Kids is merged kid by kid. A kid whose full name
			// (fieldName.T) is new is created under the existing group and linked to it through
			// Parent. One that exists is merged recursively with a null Fields array, so any
			// rename there lands under the parent.
			if ((curField instanceof FieldGroup) && newField.getResolved ("FT") == null && newField.getResolved ("Kids") != null) { //$NON-NLS-1$ //$NON-NLS-2$
				// This is a group and should be treated separately, we should just pass the kids to it
				PdfArray newKids = (PdfArray) newField.getResolved ("Kids"); //$NON-NLS-1$
				for (int i=0;i < newKids.size (); i++) {
					PdfDictionary kidDict = (PdfDictionary) newKids.getResolved (i);

					String kidName = fieldName + "." //$NON-NLS-1$
							+ kidDict.getResolved ("T").getString (); //$NON-NLS-1$

					if (getField (kidName) == null) {
						FormField kid = FormField.create (this, curField, kidDict, getResourceContext (), kidDict.getReference ().getObjectNumber (), kidDict.getReference ().getGeneration (), ds);

						if (kid != null) {
							curField.addChild (kid);

							if (form.getRenamedFields () != null)
								renameReferences (kid, "", form.getRenamedFields ()); //$NON-NLS-1$

							kidDict.put ("Parent", curField.getDict ().getReference ()); //$NON-NLS-1$
						}
					} else {
						// Recursively call mergeField
						mergeField (kidName, kidDict, null, ds, kidDict.getReference (), form);
					}
				}
			} else if (!CharUtils.nameEquals (newField.getResolved ("Subtype"), "Widget")) { //$NON-NLS-1$ //$NON-NLS-2$
				// The new field is not itself a widget, so its Kids are merged as widgets of the existing field
				PdfArray kids = (PdfArray) newField.getResolved ("Kids"); //$NON-NLS-1$

				for (int i=0;i<kids.size ();i++) {
					PdfDictionary kid = (PdfDictionary) kids.getResolved (i);
					WidgetAnnotation widgetAnnot = WidgetAnnotation.create (curField, kid,
							getAcroFormHandler (), context, getResourceContext (), kid.getReference ().getObjectNumber (), kid.getReference ().getGeneration ());

					if (null != widgetAnnot) {
						curField.addWidget (widgetAnnot);
						if (form.getRenamedFields () != null)
							renameWidgetReferences (widgetAnnot,"", form.getRenamedFields ()); //$NON-NLS-1$

						// Need to synch the widgets appearance with any renaming.
						widgetAnnot.updateAppearance2 ();
					}
				}
			} else {
				// A new field that is itself a widget becomes one more widget of the existing
				// field; moveFieldAttributes is called with null before it is added.
				WidgetAnnotation widgetAnnot = WidgetAnnotation.create (curField, newField,
						getAcroFormHandler (), context, getResourceContext (), newField.getReference ().getObjectNumber (), newField.getReference ().getGeneration ());

				if (null != widgetAnnot) {
					widgetAnnot.moveFieldAttributes ((PdfDictionary)null);
					curField.addWidget (widgetAnnot);
					if (form.getRenamedFields () != null)
						renameWidgetReferences (widgetAnnot, "", form.getRenamedFields ()); //$NON-NLS-1$

					widgetAnnot.updateAppearance2 ();
				}
			}
		}
	}

	@Override
	public boolean hasXFA () {
		// xfa is set only by the loading constructor, so a form made with the blank-form
		// constructor always reports false.
		if(xfa != null)
			return true;

		return false;
	}

	@Override
	public boolean hasAcroFormAndXFA () {
		// hasAcroFormAndXFA and isXFAOnly both report false for a form without XFA, whatever flag
		// was passed at load.
		if (hasXFA ()) {
			return !isXFAOnly ();
		}

		return false;
	}

	@Override
	public boolean isXFAOnly () {
		if (hasXFA ()) {
			return xfaOnly;
		}

		return false;
	}

	@Override
	public void removeXFA () {
		// Removes only the XFA entry from the dictionary; the xfa object stays, so hasXFA still
		// returns true afterwards.
		if (hasXFA ()) {
			if (acroForm != null) {
				acroForm.removeIgnoreCase ("XFA");//$NON-NLS-1$
			}
		}
	}

	/**
	 * @param groupNameQualifier May be null or the first name in the field to be considered
	 * @return A string that contains a unique field name for this acroform.
	 */
	public String generateFieldName (String baseName, String groupNameQualifier) {
		// Tries baseName1[0], baseName2[0] and so on until a name is free. With a qualifier, a
		// name held by a FieldGroup whose group qualifier equals it is also returned, so that
		// group is reused. importFields passes form with no qualifier, which gives form1[0] when
		// that name is free.
		int counter = 1;

		while (true) {
			String testName = baseName + counter + "[0]"; //$NON-NLS-1$
			FormNode existingField = getField (testName);
			if (existingField == null) {
				return testName;
			} else if (
					groupNameQualifier != null &&
					existingField instanceof FieldGroup &&
					CharUtils.stringEquals (((FieldGroup) existingField).getGroupQualifier (), groupNameQualifier)) {
				return testName;
			}
			counter++;
		}
	}

	@Override
	public Vector<FormNode> getCalcOrder () {
		return calcOrder;
	}

    /** Retrieves a specific font from the acroform resources that has the basefont name of the font definition,
     * creates it and adds it to the resources if it doesnt exist.
     *
     * @param fontDefinition - font we are looking for.
     * @param addToResources - Whether to add this to the acro form resources... or just create and return.
     * @return
     * @throws PDFException
     */
    public PdfDictionary findOrCreateFont (FontDefinition fontDefinition, boolean addToResources) throws PDFException {
    	// DR and its Font dictionary are created when missing, even when addToResources is false.
    	// The first font, direct or behind a reference, whose BaseFont string equals the
    	// definition's base font is returned. Only when none matches is a new dictionary built
    	// from the definition; it is stored under the definition's resource name only if
    	// addToResources is set, otherwise the caller gets a dictionary outside the resources.
    	PdfDictionary res = getDefaultResources ();
        if(res == null) {
            res = new PdfDictionary();
            setDefaultResources (res);
        }
        PdfDictionary fontRes = (PdfDictionary)res.getResolved ("Font"); //$NON-NLS-1$
        if (fontRes == null) {
            fontRes = new PdfDictionary ();
            res.put ("Font", fontRes); //$NON-NLS-1$
        }

            // First try and get the font object.
            Enumeration<?> e = fontRes.elements ();
            while (e.hasMoreElements ()) {
                PdfObject font = (PdfObject) e.nextElement ();

                if (font != null && font instanceof PdfRef) {
                    PdfObject fontDict = font.resolve ();

                    if (fontDict instanceof PdfDictionary && CharUtils.objectEquals (fontDefinition.getBaseFont (), ((PdfDictionary) fontDict).getResolved ("BaseFont").getString ())) { //$NON-NLS-1$
                        return (PdfDictionary) fontDict;
                    }
                } else if (font != null && font instanceof PdfDictionary && CharUtils.objectEquals (fontDefinition.getBaseFont (), ((PdfDictionary) font).getResolved ("BaseFont").getString ())) { //$NON-NLS-1$
                    return (PdfDictionary) font;
                }
            }

            // If we have reached here, the font has not been found in the resources.
            PdfDictionary newFont = fontDefinition.toDictionary ();

            if (addToResources) {
            	fontRes.addIndirect (fontDefinition.getResourceName (), newFont);
            }

            return newFont;
    }

    /**Add a font PdfDictionary to the acroform resources */
    public void addFont (PdfDictionary font, String key) throws PDFException    {
    	// Same setup as findOrCreateFont. The font is added under key only when no existing Font
    	// entry, direct or referenced, equals it by CharUtils.objectEquals, so adding the same
    	// dictionary twice leaves one entry.
    	PdfDictionary res = getDefaultResources ();
        if(res == null) {
            res = new PdfDictionary();
            setDefaultResources (res);
        }
        PdfDictionary fontRes = (PdfDictionary)res.getResolved ("Font"); //$NON-NLS-1$
        if (fontRes == null) {
            fontRes = new PdfDictionary ();
            res.put ("Font", fontRes); //$NON-NLS-1$
        }

            // Font object.
            Enumeration<?> e = fontRes.elements ();
            while (e.hasMoreElements ()) {
                PdfObject fontRef = (PdfObject) e.nextElement ();

                if (fontRef != null && fontRef instanceof PdfRef)   {
                    PdfObject fontDict = fontRef.resolve ();
                    if (font instanceof PdfDictionary && CharUtils.objectEquals (fontDict, font)) {
                        return;
                    }
                } else if (fontRef != null && fontRef instanceof PdfDictionary && CharUtils.objectEquals (fontRef, font))  {
                    return;
                }
            }

            // We have not found the fontDict
            fontRes.addIndirect  (key, font);
    }

    /**
     * Checks names case-insensitively against the top-level fields only, so a nested field with
     * the same short name is no clash. With base foo and fields Foo1 and Foo2, the names tested
     * are foo1, foo1, foo2 and foo3, and foo3 is returned.
     */
    public String nextUniqueName (String base) {
    	// foo1, foo2, foo3.
    	String unique = base+"1"; //$NON-NLS-1$
    	int i = 1;

    	Vector fields = getFields ();
    	if (fields != null)  {
    		while  (containsName  (unique, fields))  {
    			unique = base + i++;
    		}
    	}

    	return unique;
    }

    /**
     * Starts from prefix and, while it clashes case-insensitively with a signature field's name,
     * tries Signature2, Signature3 and so on. With no signature fields, getSignatureFields returns
     * null and prefix is returned unchanged.
     */
    public String nextSignatureName (String prefix) {
    	// prefix, Signature2, Signature3.
    	String unique = prefix;
    	int i = 1;

    	Vector fields = getSignatureFields ();
    	if (fields != null)  {
    		while  (containsName  (unique, fields))  {
    			unique = "Signature" + ++i; //$NON-NLS-1$
    		}
    	}

    	return unique;
    }

    private boolean containsName (String name, Vector<? extends FormNode> fields) {
    	for (int i=0;i<fields.size ();i++) {
    		if (name.equalsIgnoreCase (fields.get (i).getName ()))  {
    			return true;
    		}
    	}

    	return false;
    }

    /**
     * Need to call this function to ensure this AcroForm is aware of the name change and can update fieldsByName accordingly.
     *
     * @param name the previous full name of the field
     */
	public void renameField (String name) {
		// Call this after the node's full name has changed: the node is fetched under the old key,
		// stored again under its current full name, and then the old key is dropped.
		if (fieldsByName != null && fieldsByName.containsKey (name)) {
			FormNode node = getField (name);
			fieldsByName.put (node.getFullName (), node);
			fieldsByName.remove(name);
		}
	}

	/**
	 * Call this every time you move a field, delete a field or create a field.
	 * Resets the calculationOrder to reflect this change. This method accepts -1 for
	 * the adjustingIndex only when adding. It also returns the index that the field
	 * was at before, or -1 if it wasnt known to begin with.
	 *
	 * @param adjustingField
	 * @param remove
	 * @param adjustingIndex
	 * @return oldIndex.
	 */
	public int updateCalcOrder (FormField adjustingField, boolean remove, int adjustingIndex) {
		// Keeps calcOrder and CO index-aligned and relies on them already sharing positions, since
		// the same index is removed from both. Unless remove is set, the field is put back at the
		// end for -1, or at adjustingIndex clamped to the size: with three entries and index 5, it
		// goes to index 3. Removing the last entry drops CO. Exceptions are swallowed, and the
		// earlier index (or -1) is returned.
		if (calcOrder == null) {
			calcOrder = new Vector<FormNode> ();
		}

		// Ensure both the pdf dict, and the calc order are adjusted.
		int oldIndex = calcOrder.indexOf (adjustingField);
		try {
			PdfArray calculationOrder = (PdfArray) acroForm.getResolved ("CO"); //$NON-NLS-1$
			if (calculationOrder == null) {
				calculationOrder = new PdfArray ();
				acroForm.put ("CO", calculationOrder); //$NON-NLS-1$
			}

			if (oldIndex != -1) {
				// Remove it from the vector and the underlying object... we can easily add it back as necessary.
				calcOrder.remove (oldIndex);
				calculationOrder.remove2 (oldIndex);
			}

			if (!remove) {
				if (adjustingIndex == -1) {
					calcOrder.add (adjustingField);
					calculationOrder.addRef (adjustingField.getDict ());
				} else {
					adjustingIndex = Math.min (adjustingIndex, calcOrder.size ());
					calcOrder.insertElementAt (adjustingField, adjustingIndex);
					calculationOrder.insertRefAt (adjustingField.getDict (), adjustingIndex);
				}
			} else {
				if (calculationOrder.size () == 0) {
					acroForm.removeIgnoreCase ("CO"); //$NON-NLS-1$
				}
			}

		} catch (Exception e) {
		}

		return oldIndex;
	}

	/**
	 * Replaces the whole order. CO is rebuilt from the given vector, whose entries must be
	 * FormFields, and the vector itself is kept, not copied.
	 */
	public void setCalcOrder (Vector<FormNode> calcOrder2) throws PDFException {
		this.calcOrder = calcOrder2;

		PdfArray calculationOrder = new PdfArray ();
		acroForm.put ("CO", calculationOrder); //$NON-NLS-1$
		for (int i=0;i<calcOrder.size ();i++) {
			FormField field = (FormField)calcOrder.get (i);
			calculationOrder.addRef (field.getDict ());
		}
	}

	/**
	 * ADDS a field if necessary creating parents if necessary. This is only different from addField in the case where
	 * not all of the nodes in the field path already exist.
	 * @param name field name
	 * @return FormField the field object
	 * @throws PDFException
	 */
	public FormField getOrCreateField (String name) throws PDFException {
		// For a dotted name, the parent path is created first by recursion, and each missing level
		// becomes a FieldGroup linked through Parent. For a.b.c with nothing existing, a is
		// created and registered at top level, then b under a, then c under b. Only a top-level
		// group goes through registerField; deeper levels are attached with addChild.
		if (getField (name) != null) {
			return (FormField) getField (name);
		}
		if (name.indexOf (".") != -1) { //$NON-NLS-1$
			FormField parent = getOrCreateField (name.substring (0, name.lastIndexOf ("."))); //$NON-NLS-1$

			FormField child = FieldGroup.create (this, parent, name.substring (name.lastIndexOf (".") + 1)); //$NON-NLS-1$

			parent.addChild (child);
			child.getDict ().put ("Parent", parent.getDict ().getReference ()); //$NON-NLS-1$
			return child;
		}

		FieldGroup child = FieldGroup.create (this, null, name);

		registerField (null, null, child);
        return child;
	}

	/**
	 * Adds a field's current name map to the index; existing keys are overwritten and none are
	 * removed.
	 */
	public void registerWidgets (FormField field) {
		fieldsByName.putAll (field.getFieldMap ());
	}

	public NamedDestinations getContext () {
		return context;
	}

	public void setContext (NamedDestinations ds) {
		this.context = ds;
	}

	public void setPrefix (String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix () {
		return prefix;
	}

	public Hashtable<String, String> getRenamedFields () {
		return renamedFields;
	}

	public void collectRenamedFields (AcroForm other) {
		// Called on the form being imported, with the receiving form as other. Checks this form's
		// top-level fields and recurses into groups that will be merged.
		collectRenamedFieldsFrom (getFields (), other);
	}

	private void collectRenamedFieldsFrom (Vector<FormNode> fields, AcroForm other) {
		for  (int i=0;i<fields.size ();i++) {
			FormField field = (FormField) fields.get (i);
			// Fields of the same type with the same name are merged; groups are checked
			// down to their subfields.
			if  (other.getField (field.getFullName ()) != null)  {
				// A same-named field of the same class that is not a signature is left to merge,
				// and a group is walked for clashes below it. Anything else, such as two
				// same-named fields of different classes, gets an entry mapping its full name to
				// that name plus the suffix from suffixFor.
				if  (!(field instanceof SignatureField) &&
						field.getClass () == other.getField (field.getFullName ()).getClass ())  {

					if  (field instanceof FieldGroup)
						collectRenamedFieldsFrom (field.getChildren (), other);
					continue;
				}

				// If we get here it needs to be renamed.
				if (renamedFields == null) {
					renamedFields = new Hashtable<String, String> ();
				}

				renamedFields.put (field.getFullName (), new StringBuilder (field.getFullName ())
				.append(suffixFor (other, field.getFullName (), field.getTypeName ())).toString ());
			}
		}
	}

	/**
	 * Find the suffix to append to a name in order for it to be considered unique from the names in another AcroForm
	 * @param other
	 * @param name
	 * @param kind
	 * @return
	 */
	public String suffixFor (AcroForm other, String name, String kind) {
		// Returns an underscore, the kind, and the first counter from 0 that makes name plus
		// suffix unknown in other. For name City and kind Text, with City_Text0 taken, the result
		// is _Text1. A null kind gives _0, _1 and so on.
		String hint = "_" + (kind == null ? "" : kind); //$NON-NLS-1$ //$NON-NLS-2$
		int i=0;
		while (other.getField (name + hint + i) != null) {
			i++;
		}

		return hint + i;
	}

	public void addFieldsToCalcOrder (AcroForm newCoForm, String prefix) throws PDFException {
		// Appends the source form's calculation order to this form's, mapping each name through
		// the source's renames and then adding prefix. Fields not found here are dropped, and
		// fields already in the order are not added twice. Each field found runs its actions with
		// a null node, including fields that were already present.
		if (newCoForm.getCalcOrder () == null || newCoForm.getCalcOrder ().size () == 0)
			return;

		PdfArray calcOrder = (PdfArray) acroForm.getResolved ("CO"); //$NON-NLS-1$

		if (calcOrder == null) {
			calcOrder = new PdfArray ();
			acroForm.put ("CO", calcOrder); //$NON-NLS-1$
		}

		if (this.calcOrder == null)
			this.calcOrder = new Vector<FormNode> ();

		// Right now we will have merged any relevant fields, so we must add
		// everything in the calculation order of newCoForm to calcOrder.
		for  (int i=0;i<newCoForm.getCalcOrder ().size ();i++) {
			String fieldName = ((FormField) newCoForm.getCalcOrder ().get (i)).getFullName ();
			// Apply a rename if there was one:
			if (newCoForm.getRenamedFields () != null && newCoForm.getRenamedFields ().containsKey (fieldName))
				fieldName = newCoForm.getRenamedFields ().get (fieldName).toString ();

			FormField field = (FormField) getField (prefix + fieldName);

			if (field != null) {
				if  (!this.calcOrder.contains  (field))  {
					this.calcOrder.add  (field);
					calcOrder.addRef (field.getDict ());
				}

                field.runFieldActions ((FormNode) null);
			}
		}
	}

	/**
	 * @param field
	 * @throws PDFException
	 */
	public void renameReferences (FormField field, String prefix, Hashtable<String,String> fieldList) throws PDFException {
		// Depth first: children, then this field's widgets, then the field's own actions, all with
		// the same prefix and rename map.
		for (int i=0;i<field.getChildren ().size ();i++) {
			renameReferences ((FormField) field.getChildren ().get (i), prefix, fieldList);
		}
		for (int i=0;i<field.getWidgets ().size ();i++) {
			renameWidgetReferences ((WidgetAnnotation) field.getWidgets ().get (i), prefix, fieldList);
		}
		renameActionReferences (null, field.getActions (), prefix, field, fieldList);
	}

	public void renameWidgetReferences (WidgetAnnotation widget, String prefix, Hashtable<String,String> fieldList) throws PDFException {
		// Rewrites the widget's action list and additional actions, then writes them back with
		// writeActions, passing the page found through the P entry or null. Failures in the page
		// lookup or the write are printed in verbose mode only and otherwise ignored.
		renameActionReferences ((ActionList) (widget.getActions ()), widget.getAdditionalActions (), prefix, null, fieldList);
		try {
			PdfDictionary page = null;
			PdfDictionary pageRef = (PdfDictionary) widget.getDictionary ().getResolved ("P");//$NON-NLS-1$

			try {
				if (pageRef != null)
					page = PageTreeWalker.findPage ((PdfDictionary) widget.getDictionary ().getResolved ("P"));//$NON-NLS-1$
			} catch (Exception e) {
				if (Diagnostics.isVerbose ())
					e.printStackTrace ();
			}

			widget.writeActions (page);
		} catch (Exception e) {
			if (Diagnostics.isVerbose ())
				e.printStackTrace ();
		}
	}

	/**
	 * Every action in the list is rewritten, and the list is marked modified. For field actions,
	 * only values that are Vectors are walked; when a field is given, applyAction is rerun for
	 * that trigger key.
	 */
	private void renameActionReferences (ActionList actionList, FieldActions actions, String prefix, FormField field, Hashtable<String, String> fieldList) throws PDFException {
		if (actionList != null) {
			for  (int i=0;i<actionList.size ();i++) {
				renameScripts (actionList.get (i), prefix, fieldList);
			}
			actionList.setModified (true);
		}

        if (actions != null) {
            Enumeration e = actions.keys ();
            while (e.hasMoreElements ()) {
                Object key = e.nextElement ();
                if (actions.get (key) != null) {
                    if (actions.get (key) instanceof Vector) {
                        for (int i = 0; i < actions.get (key).size (); i++) {
                            renameScripts (actions.get (key).get (i), prefix, fieldList);
                        }

                        // reset field actions if applicable.
                        if  (field != null)
                            field.applyAction (key.toString ());
                    }
                }
            }
        }
	}

	/**
	 * Rewrites field names inside one action. JavaScript gets up to two passes: a calculation form
	 * (AFSimple_Calculate or a BVCALC block) has its listed names mapped and prefixed, and then
	 * every getField call in the result is updated. Submit, reset and hide actions have each
	 * listed name mapped through fieldList when present, then prefixed.
	 */
	private void renameScripts (Action obj, String prefix, Hashtable<String, String> fieldList) throws PDFException {
		if (obj instanceof JavaScriptAction) {
			JavaScriptAction js = (JavaScriptAction) obj;
			String script = js.getScript ();

			if  (!CharUtils.isEmpty (script)) {

				// AFSimple_Calculate (): the array of field names gets the prefix.
				if  (script.startsWith ("AFSimple_Calculate(")) //$NON-NLS-1$
				{
					// The text after the first Array ( is split on double quotes. The tokens
					// comma-space and the closing )); are kept, and every other token is treated
					// as a field name. For example, with prefix p., the tail "a", "b")); becomes
					// "p.a", "p.b"));.
					String scripts = script.substring (script.indexOf ("Array (") + 7); //$NON-NLS-1$
					script = script.substring (0, script.indexOf ("Array (") + 7); //$NON-NLS-1$

					StringTokenizer tokenizer = new StringTokenizer (scripts, "\"");  //$NON-NLS-1$
					while (tokenizer.hasMoreElements ()) {
						String token = tokenizer.nextToken ();

						if (CharUtils.stringEquals (token, ", ") || CharUtils.stringEquals (token , "));")) { //$NON-NLS-1$ //$NON-NLS-2$
							script += "\"" + token; //$NON-NLS-1$
						} else if (fieldList != null && fieldList.containsKey (token)) {
							script += "\"" + prefix + fieldList.get (token); //$NON-NLS-1$
						} else {
							script += "\"" + prefix + token; //$NON-NLS-1$
						}
					}
				} else if (script.indexOf ("/** BVCALC") > -1) { //$NON-NLS-1$
					// The text between the 11-character opening marker and the closing marker is
					// split on spaces. Tokens that are substrings of the operator list (including
					// 0), or that parse to a nonzero number, stay as they are; all others are
					// prefixed as field names. With prefix p., a + b * 2 becomes p.a + p.b * 2
					// plus a space, followed by the unchanged closing marker.
					String scripts = script.substring (script.indexOf ("/** BVCALC ") + 11, script.indexOf (" EVCALC **/")); //$NON-NLS-1$ //$NON-NLS-2$

					String terminator = script.substring (script.indexOf (" EVCALC **/")); //$NON-NLS-1$

					StringTokenizer tokenizer = new StringTokenizer (scripts, " "); //$NON-NLS-1$

					script = "/** BVCALC "; //$NON-NLS-1$

					while (tokenizer.hasMoreElements ()) {
						String token = tokenizer.nextToken ();

						if ("%^*+-/!==()[]':0<>?,.".contains (token) //Math and other symbols plus JS 0 //$NON-NLS-1$
								|| CharUtils.parseNumber (token) != 0) { //numbers
							script += token + " "; //$NON-NLS-1$
						} else {
							if (fieldList != null && fieldList.containsKey (token)) {
								script += prefix + fieldList.get (token) + " "; //$NON-NLS-1$
							} else {
								script += prefix + token + " "; //$NON-NLS-1$
							}
						}
					}

					script += terminator;
				}

				// Replace getField so that it uses the correct value.
				if (fieldList != null) {
					// With a rename map, each getField("name") call is visited in turn: the name
					// is mapped and prefixed in place, and the scan resumes at the closing quote
					// and parenthesis after it, so a name is never prefixed twice. Without a map,
					// a regular expression inserts the prefix after every getField(" opening.
					int start = 0;

					while  (script.indexOf  ("getField(\"",  start)  != -1)  { //$NON-NLS-1$
						int fieldStart = script.indexOf ("getField(\"", start) + 10; //$NON-NLS-1$
						String fieldEnd = script.substring (fieldStart, script.indexOf  ("\")", fieldStart)); //$NON-NLS-1$

						if (fieldList != null && fieldList.containsKey (fieldEnd)) {
							fieldEnd = fieldList.get (fieldEnd).toString ();
						}

						String str = prefix + fieldEnd;

						script = script.substring (0, fieldStart) + str + script.substring (script.indexOf  ("\")", fieldStart)); //$NON-NLS-1$

						start = script.indexOf  ("\")", fieldStart); //$NON-NLS-1$
					}
				} else {
					script = script.replaceAll  ("getField\\(\"",  "getField(\"" + prefix); //$NON-NLS-1$ //$NON-NLS-2$
				}

				js.setScript (script);
			}
		} else if (obj instanceof SubmitFormAction) {
			// Submit and reset actions get new lists of mapped, prefixed names set back on the
			// action, while a hide action's list is edited in place.
			SubmitFormAction runAction = (SubmitFormAction) obj;
			List opts = runAction.getFieldNames ();
			if (opts != null) {
				List opts2 = new Vector ();
				for (int i=0;i<opts.size ();i++) {
					String name = (String) opts.get (i);
					if (fieldList != null && fieldList.containsKey (name))
						name = (String) fieldList.get (name);
					opts2.add (prefix + name);
				}

				runAction.setFieldNames (opts2);
			}
		} else if (obj instanceof ResetFormAction) {
			ResetFormAction reset = (ResetFormAction) obj;
			List opts = reset.getFieldNames ();
			if (opts != null) {
				List opts2 = new Vector ();
				for (int i=0;i<opts.size ();i++) {
					String name = (String) opts.get (i);
					if (fieldList != null && fieldList.containsKey (name)) {
						name = (String) fieldList.get (name);
					}
					opts2.add (prefix + name);
				}

				reset.setFieldNames (opts2);
			}
		} else if (obj instanceof HideAction) { //Hide
			HideAction hide = (HideAction) obj;
			Vector<String> opts = hide.getFieldNames ();
			if (opts != null) {
				for (int i = 0; i < opts.size (); i++) {
					if (fieldList != null && fieldList.containsKey (opts.get (i))) {
						opts.set (i, prefix + fieldList.get (opts.get (i)));
					} else {
						opts.set (i, prefix + opts.get (i));
					}
				}
			}
		}
	}

	/**
	 * Finds a font dictionary in the default resources by its resource name.
	 */
	public PdfDictionary findFontResource (String fullName) throws PDFException {
        // Compares each Font key with fullName through CharUtils.stringEquals and returns the
        // first match that resolves to a dictionary; a missing DR or Font gives null.
        PdfDictionary defaultResources = getDefaultResources ();

        if  (defaultResources != null)  {
            PdfDictionary fonts = (PdfDictionary) defaultResources.getResolved ("Font"); //$NON-NLS-1$

            if  (fonts != null)  {
                Enumeration<?> e = fonts.keys ();

                while (e.hasMoreElements ()) {
                    String fontName = (String) e.nextElement ();
                    if (CharUtils.stringEquals (fontName, fullName)) {
                        PdfObject fontObj = fonts.getResolved (fontName).resolve ();

                        if (fontObj instanceof PdfDictionary)
                            return (PdfDictionary) fontObj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Package access to the counter that the export paths reset to 0; getValueCount and
     * setValueCount read and write the same field.
     */
    int getSequence () {
		return sequence;
	}

	void setSequence (int sequence) {
		this.sequence = sequence;
	}

	public RenderState buildFieldsXml () throws PDFException {
		// Serializes each top-level field with toXml under one fields element.
		RenderState state = new RenderState (FIELDS_TAG);

		for  (int i = 0; i < fieldList.size (); i++) {
			state.addChild  (((FormField) fieldList.get (i)).toXml  ());
		}

		return state;
	}

	public void importFieldsXml (RenderState root) throws PDFException {
		// Same lookup as importXFDFData, but on field elements directly under root, with no
		// script-event handling and no demo limit.
		Vector fieldElts = root.getChildrenNamed (FIELD_TAG);

		if (fieldElts != null) {
			for (int i = 0; i < fieldElts.size (); i++) {
				RenderState element = (RenderState) fieldElts.get (i);

				String name = CharUtils.decodeName (
						element.getAttribute (NAME_ATTR)
				);

				if (name != null) {
					FormField field = (FormField) getField (name);

					if (field != null)
						field.exportNode (element);
				}
			}
		}
	}

	public void updateSignatureFlags () {
		// If any signature field is signed, the flags are left as they are, so an existing
		// append-only bit survives. Otherwise SigFlags becomes SIGNATURES_EXIST_FLAG when a
		// signature field exists, and 0 (entry removed) when none does.
		boolean sigsExist = false;
		boolean appendOnly = false;

		Vector<FormNode> fields = getFieldList ();

		if (fields != null) {
			for (int i = 0; i < fields.size (); i++) {
				if  (fields.get (i) instanceof SignatureField)  {
					sigsExist = true;

					if  (((SignatureField) fields.get (i)).isSigned ())  {
						appendOnly = true;
						break;
					}
				}
			}
		}

		// A signed field exists: leave the flags as they are.
		if  (appendOnly)
			return;

		if  (sigsExist)  {
			setSigFlags (SIGNATURES_EXIST_FLAG);
		} else {
			setSigFlags (0);
		}
	}

	public void setSigFlags (int sigFlags) {
		// Any positive value is written as an integer entry; 0 or a negative value removes
		// SigFlags.
		this.sigFlags = sigFlags;

		if (acroForm != null) {
			if  (sigFlags > 0)
				acroForm.put  ("SigFlags", new PdfInteger  (sigFlags)); //$NON-NLS-1$
			else
				acroForm.removeIgnoreCase  ("SigFlags"); //$NON-NLS-1$
		}
	}

	/** Text values passed through the current export since the last demo marker: the sequence. */
	int getValueCount () {
		return sequence;
	}

	void setValueCount (int valueCount) {
		sequence = valueCount;
	}

	@Override
	public boolean isDynamicXFA () {
		// True for an XFA form loaded as XFA-only, or for one whose AcroForm part has no top-level
		// fields.
		return xfa != null && (xfaOnly || fieldList.isEmpty ());
	}

	public boolean hasXfaData () {
		return hasXFA ();
	}

	/**
	 * The accessors below are alternate names for members above. getFieldMap and getResources both
	 * build a fresh resources object from DR, and getNameMap returns the rename map, which can be
	 * null.
	 */
	public PdfDictionary getDictionary () {
		return acroForm;
	}

	public FormNode findField (String name) {
		return getField (name);
	}

	public FormNode findRegisteredField (String name) {
		return getField (name);
	}

	public Vector<FormNode> getFieldNodes () {
		return getFieldList ();
	}

	public Hashtable<String, FormNode> getFieldsByName () {
		return fieldsByName;
	}

	public RenderState getFieldData () throws PDFException {
		return buildFieldsXml ();
	}

	public PdfResources getFieldMap () throws PDFException {
		return getResourceContext ();
	}

	public PdfResources getResources () throws PDFException {
		return getResourceContext ();
	}

	public NamedDestinations getNamedDestinations () {
		return context;
	}

	public boolean needsAppearances () {
		return needAppearances;
	}

	public Hashtable<String, String> getNameMap () {
		return renamedFields;
	}

	/** Collects the names of this form's fields that clash with fields of the other form. */
	public void setFieldState (AcroForm other) {
		// Despite the name, sets no state: it fills this form's rename map against other, as
		// collectRenamedFields does.
		collectRenamedFields (other);
	}

	/** Registers a field unless checkExisting is set and the form already holds it. */
	public void registerField (FormField field, boolean checkExisting) throws PDFException {
		// Without checkExisting, the field is always registered. With it, registration is skipped
		// only when the index maps the field's full name to this very object, so a different field
		// of the same name is still registered and renamed by registerField.
		if (!checkExisting || getField (field.getFullName ()) != field) {
			registerField (null, null, field);
		}
	}
}
