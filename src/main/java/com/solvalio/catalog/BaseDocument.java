package com.solvalio.catalog;

import com.solvalio.core.outline.nodes.BookmarkNode;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.DocumentViewPrefs;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintListener;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.support.PdfLayer;
import com.solvalio.pdf.support.PrintServiceUtil;
import com.solvalio.pdf.support.PermissionUtil;
import com.solvalio.pdf.support.PageLabels;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.document.support.RenderContextImpl;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.forms.FormModel;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.parser.PDFContentInputStream;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.permissions.UsageRights;
import com.solvalio.pdf.permissions.DocMDPPermissions;
import com.solvalio.pdf.permissions.RuntimePermissions;
import com.solvalio.pdf.permissions.CatalogPermissions;
import com.solvalio.pdf.permissions.EncryptionMethod;
import com.solvalio.pdf.permissions.PermissionInfo;
import com.solvalio.pdf.javascript.IJavaScriptListener;
import com.solvalio.pdf.javascript.JavaScriptEngine;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.FieldActions;
import com.solvalio.pdf.actions.GoToAction;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.text.TextUtil;
import com.solvalio.pdf.document.PdfDocument;
import com.solvalio.pdf.document.ContentInfo;
import com.solvalio.pdf.document.DocumentPage;
import com.solvalio.model.catalog.TemplateRegistry;
import com.solvalio.pdf.font.cache.LayerManager;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.util.Diagnostics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Base implementation of a PDF document.
 */
public abstract class BaseDocument implements PdfDocument {
	
	private int demoState = -1;
	/**
	 * Upper bound on altered entries per page in demo mode.
	 */
	private static final int DEMO_SEGMENT_COUNT = 5;
	/**
	 * Minimum spacing between altered entries, so short pages are not altered densely.
	 */
	private static final int MIN_DEMO_INTERVAL = 6;

	/**
	 * Collection of PDF pages for this document
	 */
	protected Vector<DocumentPage> pages;
	
	/**
	 * Source of the document
	 */
	protected PDFSource source;

	/**
	 * Print settings for this document
	 */
	private PrintSettings printSettings;
	
	/**
	 * Root of the bookmark forest in this document
	 */
	protected Bookmark rootBookmark;
	
	/**
	 * The document's embedded file tree.
	 */
	protected EmbeddedFileTree embeddedFiles;
	
	/**
	 * If form fields are present, this will be set. Otherwise it is null
	 */
	protected AcroForm acroForm;
	
	/**
	 * Page mode
	 */
	protected String pageMode;

	/**
	 * Page layout
	 */
	protected String pageLayout;

	/**
	 * The action to be executed when the document is opened or null if none exists
	 */
	protected Action openAction;

	/**
	 * Parser used to parse the document
	 */
	protected XrefParser parser;
	
	/**
	 * Document trailer
	 */
	protected PdfDictionary trailer;
	
	/**
	 * Resolves destinations in this document
	 */
	protected NamedDestinations actionHandler;
	
	/**
	 * Named destinations of the document catalog.
	 */
	protected DestinationNameTree namedDestinations;
	
	/**
	 * Handles resolution of the document-level JavaScript names dictionary.
	 */
	protected JavaScriptNameTree javaScriptNames;
	
	/**
	 * Currently registered print listeners
	 */
	private Vector<PrintListener> printListeners = new Vector<PrintListener>();
	
	/**
	 * Currently registered javascript listeners
	 */
	private Vector<IJavaScriptListener> javaScriptListeners = new Vector<IJavaScriptListener>();
	
	/**
	 * Information about this document
	 */
	protected DocumentInfo documentInfo;
	
	/**
	 * Viewer preferences for this document
	 */
	protected DocumentViewPrefs viewPrefs;
	
	/**
	 * Cross-page resource cache for layers and fonts
	 */
	private FontLoader layerContext;
	
	/**
	 * Render context shared across pages.
	 */
	private RenderContextImpl renderContext;
	
	/**
	 * The watermark object to be applied to this document
	 */
	private IWatermark watermark = null;
	
	/** JavaScript engine for this document */
	private JavaScriptEngine javaScriptEngine = null;
	
	/**
	 * Stores actions from the "AA" entry of the document catalog. 
	 */
	private FieldActions documentActions;
	
	/**
	 *  Indicates if JavaScript is allowed for this document
	 */
	private boolean javaScriptAllowed;

	/** Whether the last setJavaScriptEnabled call switched JavaScript off. */
	private boolean javaScriptSwitchedOff;
	
	/**
	 * Indicates if JavaScript field events are currently enabled.
	 */
	private boolean scriptEventsEnabled = true;

	/**
	 * DocMDP permissions of this document.
	 */
	protected DocMDPPermissions certPermissions;

	/**
	 * Usage rights (UR or UR3) of this document.
	 */
	protected UsageRights usageRights;

	/**
	 * Custom PageLabels, if any
	 */
	protected PageLabels pageLabels;

	/**
	 * Page templates of the document (Names Pages and Templates trees).
	 */
	protected TemplateRegistry templateRegistry;

	/**
	 * Constructs a new document based on the given PDF source.
	 * @param src PDF source
	 * @throws PDFException
	 */
	protected BaseDocument(PDFSource src) throws PDFException {
		pages = new Vector<DocumentPage>();
		printSettings = new PrintSettings(true, true, false, true);
		
		source = src;
		
		// Enable JavaScript if allowed
		if (JavaScriptSettings.shouldEnableJS(this) && isRhinoAvailable()) {
			setJavaScriptEnabled(true);
			applyJavaScriptActions();
		}
		
	}

	/**
	 * Constructs a new document by parsing the given PDF source.
	 */
	protected BaseDocument(PDFSource src, IPassword password) throws PDFException 
	{
		pages = new Vector<DocumentPage>();
		printSettings = new PrintSettings(true, true, false, true);
		
		source = src;
		
		try {
			XrefParser parser = openParser(source, password);
			loadDocument(parser);
		}
		catch (IOException x) {
			// The IOException is wrapped with its message; its stack trace is not kept.
			throw new PDFException("Error reading input stream: " + x.getMessage());
		}		
		
		// Must follow loadDocument, since getForm() is only set once the catalog has been read.
		if (PDFErrorHandling.isThrowXFADynamicException() && getForm() != null && getForm().isDynamicXFA()) {
			throw new PDFException(Localizer.INSTANCE.getString("DynamicXFAWarning"));
		}
		
		// Runs only if loading created an engine through setScriptsAllowed; otherwise
		// applyJavaScriptActions returns at once.
		applyJavaScriptActions();
	}

	/** 
	 * Enables or disables the use of JavaScript in this document. Only
	 * set if Rhino can be instantiated.
	 */
	public void setJavaScriptEnabled(boolean b) {
		// Disabling drops the engine. Enabling keeps an existing engine and creates one only if
		// Rhino loads.
		if (!b) {
			javaScriptEngine = null;
		} else if (javaScriptEngine == null && isRhinoAvailable()) {
			javaScriptEngine = new JavaScriptEngine(this);
		}
		javaScriptSwitchedOff = !b;
		
		// Listeners are told the requested state even when no engine could be created.
		for (IJavaScriptListener l : javaScriptListeners) {
			l.javaScriptEnabled(b);
		}
	}
	
	public boolean isJavaScriptSwitchedOff() {
		return javaScriptSwitchedOff;
	}

	/**
	 * If JS has not been enabled, check to be sure if it allowed (maybe it was initially not allowed,
	 * so it was not enabled), but now it might be allowed.
	 * 
	 * @throws PDFException
	 */
	public void enableJavaScriptIfAllowed() throws PDFException {
		if (JavaScriptSettings.shouldEnableJS(this) && isRhinoAvailable()) {
			setJavaScriptEnabled(true);
			applyJavaScriptActions();
		}
	}
	
	/**
	 * Determine if Rhino can be instantiated. If it can, then allow JavaScript. Otherwise, skip JavaScript.
	 */
	private boolean isRhinoAvailable() {
		try {
			Class<?> rhinoClass = Class.forName("org.mozilla.javascript.RhinoException");
			if (rhinoClass != null) {
				return true;
			} else {
				return false;
			}
		} catch (ClassNotFoundException e) {
			Diagnostics.warn("Rhino not found");
			return false;
		}
	}
	
	@Override
	public void addDocumentListener(IDocumentListener lsnr) {
		// Not implemented
	}

	/**
	 * returns the forms for this  PDF
	 */
	@Override
	public FormModel getForm() {
		return acroForm;
	}

	/**
	 * The form of the document, or null.
	 */
	@Override
	public FormModel getAcroForm() {
		return acroForm;
	}
	
	public RenderContextImpl getRenderContext() {
		// Created on first call and reused after that.
		if (renderContext == null) {
			renderContext = new RenderContextImpl(this);
		}
		return renderContext;
	}

	/**
	 * returns useful information about the document
	 */
	@Override
	public DocumentInfo getDocumentInfo() {
		return documentInfo;
	}

	/**
	 * Returns the Viewer Preferences dictionary for this document, if one has been provided.
	 */
	@Override
	public DocumentViewPrefs getViewerPreferences() {
		return viewPrefs;
	}
	
	/**
	 * Extracts document info from the provided stream
	 * @param stream
	 * @return
	 * @throws PDFException 
	 */
	public static DocumentInfo readDocumentInfo(InputStream stream, IPassword password) throws PDFException {
		// Reads only the trailer, catalog and page count, without building pages. The page count
		// comes from the root Pages Count entry.
		try {
			XrefParser crParser = new XrefParser(new InputStreamPDFSource(stream), password);
			PdfDictionary trailer = crParser.getTrailer();
			PdfDictionary rootCatalog = (PdfDictionary)trailer.getResolved("Root");
			PdfDictionary rootPages = (PdfDictionary)rootCatalog.getResolved("Pages");
			int count = CharUtils.toInt(rootPages.getResolved("Count"));
			// the document's own info class resolves indirect values and reads custom properties
			PdfDocumentInfo docInfo = new com.solvalio.document.support.PdfDocumentInfo(count, trailer, crParser);
			return docInfo;
		}
		catch (IOException x) {
			throw new PDFException("Error reading PDF document.");
		}
	}
	
	/**
	 * Returns scanned embedded file list
	 * @return
	 */
	@Override
	public Vector<IEmbeddedFile> getEmbeddedFiles() {
		if (embeddedFiles != null) {
			return embeddedFiles.getEmbeddedFiles();
		}
		return null;
	}
	
	public File getFile() {
		if (this.source instanceof FilePDFSource) 
			return ((FilePDFSource)this.source).getFile();
		return null;
	}
	
	@Override
	public String getDocumentId() {
		try {
			
			PdfObject docId = this.trailer.getResolved("ID");
			if (docId == null)
				return null;
			else {
				if (!(docId instanceof PdfArray))
					return null;
				PdfArray idArr = (PdfArray)docId;
				// The ID array's second entry is returned. Null is returned when ID is absent, not
				// an array, shorter than two entries, not a byte string, or fails to resolve.
				if (idArr.size() > 1 && idArr.getResolved(1) != null && idArr.getResolved(1) instanceof PdfByteString) {
					PdfByteString bsId = (PdfByteString)idArr.getResolved(1);
					return CharUtils.toHex(bsId.getBytes());
				}
				return null; // The document ID is not present
			}
			
		} catch (PDFException e) {
			return null; 
		}
		
	}
	
	public PdfByteString getSecondFileId() {
		try {
			
			PdfObject docId = this.trailer.getResolved("ID");
			if (docId == null)
				return null;
			else {
				if (!(docId instanceof PdfArray))
					return null;
				PdfArray idArr = (PdfArray)docId;
				if (idArr.size() > 1 && idArr.getResolved(1) != null && idArr.getResolved(1) instanceof PdfByteString) {
					PdfByteString bsId = (PdfByteString)idArr.getResolved(1);
					return bsId;
				}
				return null; // The document ID is not present
			}
			
		} catch (PDFException e) {
			return null; 
		}
		
	}
	
	@Override
	public String getFileName() {
		try {
			
			PdfObject docId = this.trailer.getResolved("ID");
			if (docId == null)
				return null;
			else {
				if (!(docId instanceof PdfArray))
					return null;
				PdfArray idArr = (PdfArray)docId;
				// Same as the second-ID lookup, but for the first entry of ID.
				if (idArr.size() > 0 && idArr.getResolved(0) != null && idArr.getResolved(0) instanceof PdfByteString) {
					PdfByteString bsId = (PdfByteString)idArr.getResolved(0);
					return CharUtils.toHex(bsId.getBytes());
				}
				return null; // The document ID is not present
			}
			
		} catch (PDFException e) {
			return null; 
		}
		
	}
	
	public PdfByteString getFirstFileId() {
		try {
			
			PdfObject docId = this.trailer.getResolved("ID");
			if (docId == null)
				return null;
			else {
				if (!(docId instanceof PdfArray))
					return null;
				PdfArray idArr = (PdfArray)docId;
				if (idArr.size() > 0 && idArr.getResolved(0) != null && idArr.getResolved(0) instanceof PdfByteString) {
					PdfByteString bsId = (PdfByteString)idArr.getResolved(0);
					return bsId;
				}
				return null; // The document ID is not present
			}
			
		} catch (PDFException e) {
			return null; 
		}
		
	}
	
	
	@Override
	public String getOriginalId() {
		PdfByteString id = getFirstFileId();
		return id == null ? null : CharUtils.toHex(id.getBytes());
	}

	@Override
	public String getModifiedId() {
		PdfByteString id = getSecondFileId();
		return id == null ? null : CharUtils.toHex(id.getBytes());
	}

	@Override
	public ContentInfo getContentInfo() {
		return new ContentInfo(acroForm);
	}

	/**
	 * Called when a form field value changed: the document is then modified, and the field
	 * events (calculations) of the form run.
	 */
	public void fieldModified(FormField field) {
		parser.setModified(true);
		dispatchFieldEvent(field);
	}

	/**
	 * Returns the action run when the document is opened.
	 */
	@Override
	public Action getOpenAction(){
		// Returns the open action read from the catalog, or null.
		return openAction;
	}

	@Override
	public DocumentPage getPage(int i){
		return pages.get(i);
	}
	
	@Override
	public Layer getLayer(int i) {
		return ((FontLoader)getLayerContext()).getLayerManager().getLayer(i);
	}
	
	/**
	 * Returns the number of layers in the document
	 */
	@Override
	public int getCurrentPageIndex() {
		// Returns the layer count, not a page index.
		return ((FontLoader)getLayerContext()).getLayerManager().getLayerCount();
	}
	
	/**
	 * Get all layers defined in the document
	 */
	public Collection<Layer> getLayers() {
		return ((FontLoader)getLayerContext()).getLayerManager().getAllLayers();
	}
	
	/**
	 * Returns the text positions on the given page
	 */
	public Vector<TextPosition> getPageTextPositions(int pageIndex) throws PDFException
	{
		Vector<TextPosition> textPositions = ((PageInfo) getPage(pageIndex)).getTextPositions();
		AffineTransform scale = ((PageInfo) getPage(pageIndex)).getPageTransform();
		
		if (isDemoMode()){
			if (textPositions != null){
				
				// Insert "DEMO" 
				int interval = Math.max(textPositions.size() / DEMO_SEGMENT_COUNT, MIN_DEMO_INTERVAL);
				// The bound check stops the loop before any index reaches size(), so short pages
				// get fewer than DEMO_SEGMENT_COUNT replacements.
				for (int i=0; i<DEMO_SEGMENT_COUNT && i*interval + interval/2 < textPositions.size(); i++) {
					TextPosition tp = (TextPosition)textPositions.get(i*interval + interval/2);
					String s = tp.getText();
					StringBuffer buff = new StringBuffer(s);
					// insertLocation is in [0, length), and StringBuffer.replace clamps the end to
					// the length. A short text keeps its head and ends in DEMO: "ab" at 1 gives
					// "aDEMO". Empty text becomes "DEMO".
					int insertLocation = (int)(Math.random() * s.length());
					buff.replace(insertLocation, insertLocation + 4, "DEMO");
					s = buff.toString();
					// Keeps the original shape, angle and quadrilaterals, so only the text
					// differs. The page number passed on is 1-based.
					textPositions.set(i*interval+interval/2, new TextPosition(s, 
							tp.getPDFSelectionShape(), tp.getAngle(), scale,
							pageIndex + 1, tp.getPDFQuadrilaterals()));
				}
			}
		}
		
		return textPositions;
	}

	/**
	 * Returns the zoom mode of the open action if it is a GoTo action, or null.
	 */
	@Override
	public String getProducer() {
 		// Fit types 1, 2 and 3 map to Fit, FitH and FitV. Type 4 gives the zoom as a percentage,
 		// so a zoom of 1.5 gives "150.0". Other types, or an open action that is not a GoTo, give
 		// null.
 		if(getOpenAction() instanceof GoToAction) {
			GoToAction da = (GoToAction)getOpenAction();
			int  jumpType = da.getFitMode();
			if (jumpType == 1) {
  			 	 String s = "Fit";
  			   return s;
			}
			else if (jumpType == 2) {
 				 String s = "FitH";
 				 return s;
			}
			else if (jumpType == 3) {
 				 String s = "FitV";
 				 return s;
			}
			else if (jumpType == 0) {
 			 return null;
			}
			else if(jumpType == 4) {
			    String s = Double.toString((da.getZoom()) * 100);				  
			    return s;
			}	
		}
		
		return null;
	}
	
	/**
	 * creates a page-able object used for printing
	 */
	@Override
	public Pageable getPageable(PrinterJob printerjob) {
		return new DocumentPageable(printerjob, this);
	}

	/**
	 * returns the number of pages in the current pdfDocument
	 */
	@Override
	public int getPageCount() {
		return pages.size();
	}

	@Override
	public String getKeywords(){
		return pageLayout;
	}

	@Override
	public String getFileTitle(){
		return pageMode;
	}

	@Override
	public PDFSource getSource(){
		return source;		
	}
	
	/**
	 * Returns the printSettings
	 */
	@Override
	public PrintSettings getPrintSettings(){
		return printSettings;
	}
	
	public FontLoader getLayerContext() {
		// Created on first use with the current parser. It is built before the parser is set only
		// if called before loadDocument.
		if (layerContext == null)
			layerContext = new FontLoader(this, parser);
		return layerContext;
	}

	/**
	 * returns the root bookmark for the document
	 */
	@Override
	public Bookmark getRootBookmark(){
		return rootBookmark;
	}

	/**
	 * Returns the text of all pages.
	 */
	@Override
	public String getBaseUrl() throws PDFException {
		PermissionUtil.checkExtractPermission(this);
		StringBuffer strBld = new StringBuffer();
		// Page texts are joined with PAGE_SEPARATOR between pages, not after the last. A document
		// with no pages gives "".
		for(int i=0; i < this.getPageCount(); i++) {
			strBld.append(this.getPageLabel(i));
			if(i != this.getPageCount()-1) strBld.append(TextUtil.PAGE_SEPARATOR);
		}
		
		return strBld.toString();
	}
	
	/**
	 * Returns the text of the given page
	 */
	@Override
	public String getPageLabel(int pageIndex) throws PDFException {
		PermissionUtil.checkExtractPermission(this);
		// There is no range check here; an out-of-range index fails in Vector.get. Demo
		// replacement applies to each page separately.
		String label = ((PageInfo)getPage(pageIndex)).getText();
		if (isDemoMode() && label != null){
			String delim = " ,/\";\n><():?&'";
			StringTokenizer tokenizer = new StringTokenizer(label, delim, true);
			StringBuffer buffer = new StringBuffer();
			int interval = 1;
			// Token counts include delimiters, because the tokenizer returns them. decoyIdx is at
			// least 3, so the modulus 2*decoyIdx is never zero. For 100 tokens, decoyIdx = max(20,
			// 6)/2 = 10, so roughly one word in every 20 tokens becomes DEMO. For fewer than 30
			// tokens, decoyIdx = 3 and the period is 6.
			int decoyIdx = Math.max(tokenizer.countTokens() / DEMO_SEGMENT_COUNT, MIN_DEMO_INTERVAL)/2;

			while (tokenizer.hasMoreTokens()){
				String token = tokenizer.nextToken();
				// interval advances on every token except while it sits at decoyIdx mod
				// 2*decoyIdx. While it sits there, delimiters pass through and the next word is
				// replaced. With decoyIdx 3, the words reached at counts 3, 9, 15 and so on are
				// swapped for DEMO.
				if (delim.indexOf(token) != -1 || !(interval%(2*decoyIdx) == decoyIdx)){
					buffer.append(token);
					if (interval%(2*decoyIdx) != decoyIdx)
						interval++;
				}else{
					buffer.append("DEMO");
					interval++;
				}
			}

			return buffer.toString();
		}
		return label;
	}
	
	/**
	 * Determine all words on the given page.
	 * 
	 * @param pageIndex The index of the page to search.
	 * 
	 * @return Vector<String> of all words found on the page.
	 */
	public Vector<String> getWordsOnPage(int pageIndex) throws PDFException {
		PermissionUtil.checkExtractPermission(this);
		
		Vector<String> words = TextUtil.splitWords(getPageText(pageIndex));
		
		if (isDemoMode() && words != null){
				
				// Insert "DEMO" 
				int interval = Math.max(words.size() / DEMO_SEGMENT_COUNT, MIN_DEMO_INTERVAL);
				for (int i=0; i<DEMO_SEGMENT_COUNT && i*interval + interval/2 < words.size(); i++) {
					words.set(i*interval+interval/2, "Demo");
				}
		}
		

		return words;
	}
	
	/**
	 *  Returns a vector of TextPositions corresponding to each word (ignoring punctuation) on the page.
	 * @param pageIndex
	 * @return
	 */
	public Vector<TextPosition> getWordPositions(int pageIndex) throws PDFException {
		//Ignore common punctuation when splitting words
		String wordDelimiters = " ,/;\n><():?&.@*\t";
		
		return getTextPositionsWithDelimiters(pageIndex, wordDelimiters);
	}
	
	
	/**
	 * Will return all Text positions calculated from the delimiters passed in.
	 * 
	 * @param pageIndex
	 * @param delimiters  A string containing the characters to use as delimiters.
	 * @return Vector<TextPosition>  Each TextPosition will correspond to a word on the given page.
	 */
	public Vector<TextPosition> getTextPositionsWithDelimiters(int pageIndex, String delimiters) throws PDFException {
		Vector<TextPosition> wordOccurrences  = getPageTextMatches(pageIndex, delimiters);
		AffineTransform scale = ((PageInfo) getPage(pageIndex)).getPageTransform();
		
		if (isDemoMode() && wordOccurrences != null){
			int interval = Math.max(wordOccurrences.size() / DEMO_SEGMENT_COUNT, MIN_DEMO_INTERVAL);
			for (int i=0; i<DEMO_SEGMENT_COUNT && i*interval + interval/2 < wordOccurrences.size(); i++) {
				TextPosition tp = (TextPosition)wordOccurrences.get(i*interval + interval/2);
				wordOccurrences.set(i*interval+interval/2, new TextPosition("DEMO", 
						tp.getPDFSelectionShape(), tp.getAngle(), scale,
						pageIndex + 1, tp.getPDFQuadrilaterals()));
			}
		}
		
		return wordOccurrences;
	}
	
	/**
	 * Print the page at the given pageIndex to the printer
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
	
		// Permission is checked on every page call, not once per job.
		if (!getCatalog().isPrintAllowed(true))
			throw new PrinterException(PermissionUtil.getPermissionMessage(Localizer.INSTANCE.getString("Printing")));
		
		// Printable contract: PrinterJob keeps asking for pages until NO_SUCH_PAGE, so index count
		// and above end the job.
		if (pageIndex < getPageCount()) {
			for (int i = 0; i < printListeners.size(); i++) 
				printListeners.get(i).pagePrinting(this, pageIndex);
			
			// Errors are cleared first so the check after rendering reports only this page's
			// errors.
			PDFErrorHandling.clearErrors();
			getPage(pageIndex).printPage((Graphics2D)g, pf, printSettings);
			PDFErrorHandling.checkForErrors_UsePrinterException("Error printing page " + (pageIndex+1));
			return PAGE_EXISTS;
		}
		return NO_SUCH_PAGE;
	}
	
	/**
	 * Prints the current document
	 * @param printSettings PrintSettings to apply, or null for default settings.
	 * 
	 * @throws PDFPermissionException
	 * @throws PrinterException
	 */
	@Override
	public void printDocument(PrintSettings printSettings) throws PDFPermissionException, PrinterException {
		PermissionUtil.checkPrintPermission(this);
		
		if(printSettings != null){
			// A non-null argument replaces the stored settings and stays in effect for later
			// prints.
			this.printSettings = printSettings;
		}

		PrinterJob job = PrinterJob.getPrinterJob();
		if (!CharUtils.isEmpty(getSource().getName()))
			job.setJobName(getSource().getName());
		Pageable p = new DocumentPageable(job, this);
		job.setPageable(p);
		
		// A cancelled dialog ends the call without printing.
		if (!job.printDialog())
			return;
		
		job.print();
	}

	/**
	 * Prints the current document to the given printer.
	 * @param printerName The printer name of the printer to which to print.  The default will be used if not supplied.
	 * @param printSettings PrintSettings to apply, or null for default settings.
	 * 
	 * @throws PDFPermissionException
	 * @throws PrinterException
	 */
	public void printToPrinter(String printerName, PrintSettings printSettings, PrintRequestAttributeSet pras) throws PDFPermissionException, PrinterException {

		PermissionUtil.checkPrintPermission(this);

		if(printSettings != null){
			this.printSettings = printSettings;
		}

		PrinterJob printerJob = PrinterJob.getPrinterJob();
		
		if (printerName!=null){
			try{
				PrintServiceUtil.setPrinter(printerJob, printerName);
			}catch (PrinterException ex){
				throw ex;
			}catch (Throwable ex){
				throw new PrinterException("Java 1.4.2 is needed to use this method.");
			}
		}

		Pageable pageable = new DocumentPageable(printerJob, this);
		printerJob.setPageable(pageable);

		// Without attributes the job prints with no dialog, using the default or chosen printer.
		if (pras==null)
			printerJob.print();
		else
			printerJob.print(pras);

	}
		
	/**
	 * Removes a document listener; not implemented.
	 */
	@Override
	public void removeDocumentListener(IDocumentListener listener) {
	}

	/**
	 * Sets the print settings for this document.
	 */
	@Override
	public void setPrintSettings(PrintSettings printSettings) {
		this.printSettings = printSettings;
	}
	
	protected void loadDocument(XrefParser parser) throws PDFException {
		
		this.parser = parser;
		trailer = this.parser.getTrailer();
		if (trailer == null)
			throw new PDFException("Unable to parse document");

		PdfDictionary rootCatalog = (PdfDictionary)trailer.getObject("Root");
		if (rootCatalog == null)
			throw new PDFException("Missing root catalog.");
		
		if (rootCatalog.getResolved("Collection") instanceof PdfDictionary){
			portfolio = new Portfolio((PdfDictionary) rootCatalog.getResolved("Collection"));
		}
		
		embeddedFiles = new EmbeddedFileTree(rootCatalog);
		
		((FontLoader)getLayerContext()).getLayerManager().loadLayers(rootCatalog);

		readPageModeAndLayout(rootCatalog);
		// The destination resolver must be set before readOpenAction, createAcroForm and
		// createOutlines, which all use actionHandler. The form is still null here, so
		// setActionHandler does not push the context into it. createAcroForm receives the handler
		// directly instead.
		setActionHandler(new NamedDestinations(rootCatalog, this));
		
		namedDestinations = new DestinationNameTree(rootCatalog);

		templateRegistry = new TemplateRegistry(rootCatalog);
		
		// Pages must exist before the open action is read, because a destination resolves to a
		// page object. They must also exist before buildDocumentInfo and PageLabels, which both
		// use the page count.
		buildPageTree(rootCatalog);
			
		openAction = readOpenAction(rootCatalog);

		javaScriptNames = loadJavaScriptNames(rootCatalog);
		
		// Parse document level actions from the "AA" entry of the document catalog.
		PdfDictionary aa = (PdfDictionary)rootCatalog.getResolved("AA");
		documentActions = ActionUtil.buildFieldActions(aa, this, getActionHandler(), ((FontLoader)getLayerContext()).getLayerManager());
		
		// Scripts are allowed when the open-action chain holds a JavaScript action or the Names
		// dictionary has at least one JavaScript entry. This may create the engine during loading.
		if (getDocumentLevelScript() != null || (javaScriptNames != null && javaScriptNames.getScripts() != null && javaScriptNames.getScripts().size() > 0)) {
			setScriptsAllowed(true);
		}
		
		acroForm = createAcroForm(this.parser, rootCatalog, actionHandler);

		rootBookmark = createOutlines(rootCatalog, ((FontLoader)getLayerContext()).getLayerManager(), isStreamingParse());

		// Bookmark actions can also switch scripting on, so this check must come after the outline
		// tree is built.
		if (ActionUtil.anyNodeMatches((BookmarkNode) rootBookmark)) {
			setScriptsAllowed(true);
		}

		documentInfo = buildDocumentInfo(rootCatalog);
		viewPrefs = buildViewPrefs(rootCatalog);
		readPermissions(rootCatalog);
		
		// Runs after the form exists, because only a form with signatures triggers verification.
		// It reads the raw content through the parser.
		verifySignatures();
		
		// Custom labels
		PdfObject obj = rootCatalog.getResolved("PageLabels");
		if (obj instanceof PdfDictionary) {
			try {
				// A malformed PageLabels dictionary is logged and ignored. pageLabels then stays
				// null and default 1-based numbering is used.
				pageLabels = new PageLabels((PdfDictionary) obj, getPageCount());
			} catch (PDFException e) {
				Diagnostics.logException(e);
			}
		}
		
		// Done last, so that changes made to objects while loading do not mark the parser as
		// modified.
		this.parser.setModified(false);
	}

	private void buildPageTree(PdfDictionary rootCatalog) throws PDFException {
		PdfDictionary rootPages = (PdfDictionary)rootCatalog.getResolved("Pages");
		if (rootPages == null)
			throw new PDFException("Missing Pages entry in file catalog.");		
		PdfArray kids = (PdfArray)rootPages.getResolved("Kids");
		// A Pages root without Kids is treated as a single page.
		if (kids != null) {
			addPageKids(rootPages, kids, new PageTreeWalker(), (FontLoader)getLayerContext());
		} else {
			// Direct reference to a page
			PageTreeWalker kidWalker = new PageTreeWalker();
			DocumentPage newPage = createPage(this, kidWalker, rootPages, pages.size());
			pages.add(newPage);
		}
	}

	/**
	 * Add the children of a pages node:
	 * @param pages
	 * @param kids
	 * @param parentWalker
	 * @throws PDFException
	 */
	private void addPageKids(PdfDictionary pages, PdfArray kids, PageTreeWalker parentWalker, FontLoader layerContext) throws PDFException {
		// Each Pages level gets its own walker chained to its parent's. Pages are appended
		// depth-first, so a page's index is the count already added.
		PageTreeWalker kidWalker = new PageTreeWalker(pages, parentWalker, layerContext);
		for (int k = 0; k < kids.size(); ++k) {
			PdfObject obj = kids.getResolved(k);
			// Kids that do not resolve to a dictionary are skipped and do not take a page index.
			if (obj instanceof PdfDictionary) {
				PdfDictionary kid = (PdfDictionary)obj;
				
				// Make sure we're not dealing with a direct page reference.
				PdfObject grandKids = kid.getResolved("Kids");
				// A kid with a Kids array is an intermediate node (skipped when it loops back to
				// one of its ancestors); anything else is treated as a page.
				if (grandKids != null && grandKids instanceof PdfArray) {
					if (!kidWalker.isOnPath(kid))
						addPageKids(kid, (PdfArray)grandKids, kidWalker, layerContext);
				} else {
					DocumentPage newPage = createPage(this, kidWalker, kid, this.pages.size());
					this.pages.add(newPage);
				}
			}
		}
	}
	
	/**
	 * Passed to the outline builder; false unless overridden.
	 */
	protected boolean isStreamingParse() {
		return false;
	}

	private Action readOpenAction(PdfDictionary rootCatalog) throws PDFException {
		PdfObject oa = rootCatalog.getResolved("OpenAction");
		// For a dictionary, only the first collected action is kept. For an array, the value is a
		// bare destination, wrapped as a GoTo with its fit. Any other type gives null.
		if (oa instanceof PdfDictionary) {
			Vector<Action> actions = new Vector<Action>();
			ActionUtil.collectActions((PdfDictionary)oa, actions, this.actionHandler, ((FontLoader)getLayerContext()).getLayerManager());
			if (actions.size() == 0)
				return null;
			return (Action)actions.get(0);
		} 
		else if (oa instanceof PdfArray) {
			// If the open action is specified as an array, it is simply a destination:
			Destination dest = actionHandler.toDestination(oa);
			if (dest != null) {
				GoToAction newAction = new GoToAction(dest.getPage());
				ActionUtil.applyDestinationFit(newAction, dest);
				return newAction;
			}
		}
		return null;
	}

	
	protected PdfArray getOpenActionArray(PdfDictionary rootCatalog) throws PDFException {
		PdfObject oa = rootCatalog.getResolved("OpenAction");
		if (oa != null) {
			// Get the open action array
			PdfArray result = null;
			// For a dictionary, this yields the D array of the first GoTo in the chain. A bare
			// array is returned as is.
			if (oa instanceof PdfDictionary) {
				// Get the GoTo action from the specified action
				// chain.
				PdfDictionary _oa = findGoToAction((PdfDictionary) oa);

				if (_oa != null) {
					// Get the GoTo action reference
					// array..
					PdfObject _handle = _oa.getResolved("D");
					if (_handle instanceof PdfArray) {
						result = (PdfArray)_handle;
					} else if ( _handle instanceof PdfDictionary ) {
						 System.out.println("Unsupported - 'D' action is dictionary.");
					} else {
						 System.out.println("Unsupported - 'D' action is invalid object.");
					}
				}
			} else if ( oa instanceof PdfArray ) {
				result = (PdfArray) oa;
			} 
			return result;
		}
		return null;
	}

	/**
	 * The NamedDestinations object that controls the creation of all destinations in this document
	 * @return
	 */
	protected NamedDestinations getActionHandler() {
		return actionHandler;
	}

	/**
	 * Set the NamedDestinations object that controls the creation of all destinations in this document
	 * @param actionHandler
	 */
	protected void setActionHandler(NamedDestinations actionHandler) {
		this.actionHandler = actionHandler;
		if (this.getForm() != null && this.getForm() instanceof AcroForm){
			((AcroForm)this.getForm()).setContext(this.actionHandler);
		}
	}

	/**
	 * Allow subclasses to return their own implementation of page
	 * @param doc
	 * @param new_kidWalker
	 * @param kid
	 * @param pageIndex
	 * @return
	 * @throws PDFException
	 */
	protected DocumentPage createPage(BaseDocument doc, PageTreeWalker new_kidWalker,
			PdfDictionary kid, int pageIndex) throws PDFException {
		return new DefaultPage(doc, new_kidWalker, kid, pageIndex);
	}

	/**
	 * Allow subclasses to return their own document info:
	 * @param rootCatalog
	 * @return
	 * @throws PDFException
	 */
	protected DocumentInfo buildDocumentInfo(PdfDictionary rootCatalog) throws PDFException {
		PdfDictionary info = null;
		try {
			info = (PdfDictionary)trailer.getResolved("Info");
		} catch (PDFException x) {
			// Ignored, info is optional.
		}
		PdfDocumentInfo result = new PdfDocumentInfo(this.pages.size(), info, rootCatalog);
		return result;
	}

	/**
	 * Let subclasses return their own view preferences.
	 * @param rootCatalog
	 * @return
	 * @throws PDFException
	 */
	protected DocumentViewPrefs buildViewPrefs(PdfDictionary rootCatalog) throws PDFException {
		PdfDictionary viewerPrefs = null;
		PdfObject vP = rootCatalog.getResolved("ViewerPreferences");
		if (vP instanceof PdfDictionary)
			viewerPrefs = (PdfDictionary)vP;
		return new PdfViewPrefs(rootCatalog, viewerPrefs);

	}

	/**
	 * Allow subclasses to use their own implementation of the xref parser.
	 * @param source2
	 * @param password
	 * @return
	 * @throws PDFException
	 */
	protected XrefParser openParser(PDFSource source2, IPassword password) throws IOException, PDFException {
		return new XrefParser(source2, password);
	}

	/**
	 * 
	 * @param xrefParser
	 * @param rootCatalog
	 * @param actionHandler
	 * @return
	 * @throws PDFException
	 */
	protected AcroForm createAcroForm(XrefParser xrefParser, PdfDictionary rootCatalog, NamedDestinations actionHandler) throws PDFException {
		PdfObject oForm = rootCatalog.getResolved("AcroForm");
		AcroForm myForm = null;
		if (oForm != null && oForm instanceof PdfDictionary){
			boolean contentNeedsRendering = CharUtils.toBoolean(rootCatalog.getResolved("NeedsRendering"), false);
			myForm = new AcroForm(this, xrefParser, (PdfDictionary) oForm, actionHandler, contentNeedsRendering); 
		}
		
		return myForm;
	}

	/**
	 * 
	 * @param rootCatalog
	 * @param layerContext
	 * @param streamingParse
	 * @return
	 * @throws PDFException
	 */
	protected Bookmark createOutlines( PdfDictionary rootCatalog, LayerManager layerContext,
			boolean streamingParse) throws PDFException {
		Bookmark res = null;
		PdfDictionary oBk = null;
		PdfObject o = rootCatalog.getResolved("Outlines");
		if (o != null && o instanceof PdfDictionary) {
			oBk = (PdfDictionary) o;
			res = new BookmarkNode(null, oBk, rootCatalog, actionHandler, layerContext, streamingParse);
		}
		return res;
	}
	/**
	 * 
	 * @param rootCatalog
	 * @throws PDFException
	 */
	protected void readPageModeAndLayout(PdfDictionary rootCatalog)
			throws PDFException {
		PdfObject oPmde = rootCatalog.getResolved("PageMode");
		if (oPmde != null && oPmde instanceof PdfName) {
			PdfName nPmde = (PdfName) oPmde;
			pageMode = nPmde.getValue();
		}

		PdfObject oPlyt = rootCatalog.getResolved("PageLayout");
		if (oPlyt != null && oPlyt instanceof PdfName) {
			PdfName nPlyt = (PdfName) oPlyt;
			pageLayout = nPlyt.getValue();
		}

	}

	public void verifySignatures() throws PDFException {
		if (acroForm != null && acroForm.hasSignatures()) {
			try {
				PDFContent content = parser.getContent();
				
				acroForm.verifySignatures(new PDFContentInputStream(content));
			} catch (IOException x) {
				throw new PDFException("Error reading content during digital signature verification.");
			}
		}
	}
	
	/**
	 * Finds the first GoTo action in the given action chain.
	 * @param oa
	 * @return
	 * @throws PDFException
	 */
	private PdfDictionary findGoToAction(PdfDictionary oa)
			throws PDFException {
		// Only a chain whose S entry is a name is searched. Next may be one dictionary or an
		// array, searched depth-first, and the first GoTo found wins.
		PdfObject _handle = oa.getResolved("S");
		if (_handle != null && _handle instanceof PdfName) {
			PdfName target = (PdfName) _handle;
			if (target.getValue().equals("GoTo"))
				return oa;
			
			_handle = oa.getDirect("Next");
			if (_handle  != null) {
				if (_handle instanceof PdfDictionary) {
					return findGoToAction((PdfDictionary) _handle);
				} else if (_handle instanceof PdfArray) {
					PdfArray nxt = (PdfArray) _handle;
					for (int i = 0; i < nxt.size(); i++) {
						PdfDictionary act = (PdfDictionary) nxt.getResolved(i);
						_handle = findGoToAction( act );
						if (_handle != null)
							return (PdfDictionary) _handle;
					}
				}
			}
		}

		return null;
	}
		
	private Vector<TextPosition> getPageTextMatches(int pageIndex, String split) throws PDFException {
		// Valid indexes are 0 to count-1. Other indexes raise PDFException rather than a Vector
		// index exception.
		if (pageIndex >=0 &&  pageIndex <= getPageCount()-1)
			return ((PageInfo) getPage(pageIndex)).getWordPositions(split);
		else
			throw new PDFException("Invalid Page Number");
	}
	
	private String getPageText(int pageIndex) throws PDFException {
		if (pageIndex >=0 &&  pageIndex <= getPageCount()-1)
			return getPage(pageIndex).getText();
		else
			throw new PDFException("Invalid Page Number");
	}

	@Override
	public void setWatermark(IWatermark watermark) {
		this.watermark = watermark;
	}

	@Override
	public IWatermark getWatermark() {
		return watermark;
	}

	public JavaScriptEngine getJavaScriptEngine() {
		return javaScriptEngine;
	}
	
	/**
	 * Applies all JavaScript document actions of the PDF file. 
	 */
	private void applyJavaScriptActions() throws PDFException {
		
		if (javaScriptEngine == null)
			return;
		
		if (getJavaScriptNames2() != null) {
			// Named scripts run first, in the order of the LinkedHashMap. The open-action script
			// runs after them.
			for (Object obj : getJavaScriptNames2().values()) {
				if (obj instanceof JavaScriptAction) {
					javaScriptEngine.runScript((JavaScriptAction)obj);
				}
			}
		}
		
		JavaScriptAction docLevelScript = getDocumentLevelScript();
		if (docLevelScript != null) {
			javaScriptEngine.runScript(docLevelScript);
		}
		
	}
	
	private JavaScriptNameTree loadJavaScriptNames(PdfDictionary rootCatalog) throws PDFException {
		PdfObject namesDict = rootCatalog.getResolved("Names");
		if (namesDict != null && namesDict instanceof PdfDictionary) {
			PdfObject jsDict = ((PdfDictionary)namesDict).getResolved("JavaScript");
			if (jsDict != null && jsDict instanceof PdfDictionary) {
				return new JavaScriptNameTree((PdfDictionary)jsDict);
			}
		}
		return null;
	}
	
	/**
	 * Find the first JavaScript action in the open action chain
	 * 
	 * @return
	 */
	public JavaScriptAction getDocumentLevelScript() {
		
		Action obj = openAction;
		// Follows getNext() from the open action and returns the first JavaScript action. A chain
		// without one gives null.
		while (obj != null) {
			if (obj instanceof JavaScriptAction) {
				return (JavaScriptAction)obj;
			}
			obj = obj.getNext();
		}
		return null;
	}
	
	/**
	 *	@return Document level actions read from the "AA" dictionary of the document catalog.
	 */
	public FieldActions getDocumentActions() {
		return documentActions;
	}
	
	/**
	 * Sets the document level actions and writes them to the "AA" dictionary of the document catalog.
	 * @param newDocActions the documentActions to set
	 */
	public void setDocumentActions(FieldActions newDocActions) {

		// The field is replaced before the catalog is written, so if writing fails, the in-memory
		// actions and the file can differ. Failures are logged, not thrown.
		this.documentActions = newDocActions;
		
		try {
			// Update the document catalog dictionary
			PdfDictionary rootCatalog = (PdfDictionary)trailer.getResolved("Root");
			PdfDictionary rootPages = (PdfDictionary)rootCatalog.getResolved("Pages");
			
			// Add the updated document actions
			if (documentActions != null && !documentActions.isEmpty()) {
				
				PdfDictionary aa = (PdfDictionary) rootCatalog.getResolved( "AA" );
				
				if (aa == null){
					aa = new PdfDictionary();
					rootCatalog.put("AA", aa);
				}
				
				// Each trigger list becomes a chain. The first action goes under the trigger key
				// and each later one under the previous action's Next. Three will-save actions A,
				// B, C give WS to A, A Next to B, and B Next to C.
				if(this.documentActions.getWillCloseActions() != null && this.documentActions.getWillCloseActions().size() > 0){
					PdfDictionary prev = null;
					for(int actionCount = 0; actionCount < this.documentActions.getWillCloseActions().size(); actionCount++){
						Action act = (Action) this.documentActions.getWillCloseActions().get(actionCount);
						PdfDictionary newAct = ActionUtil.createActionDict(act, rootPages);
						
						if(prev == null) {
							aa.addIndirect(FieldActions.WILL_CLOSE, newAct);
						} else {
							prev.addIndirect("Next", newAct);
						}
						prev = newAct;

						// isModified() returns the scripts-allowed flag, so this only switches
						// scripting on the first time a JavaScript action is written.
						if(!isModified() && act instanceof JavaScriptAction)
							setScriptsAllowed(true);
									
					}
				} else {
					if ( null != aa.getRaw( FieldActions.WILL_CLOSE ) ) {
						aa.removeExact(FieldActions.WILL_CLOSE);
					}
				}
	
				if(this.documentActions.getWillSaveActions() != null && this.documentActions.getWillSaveActions().size() > 0) {
					PdfDictionary prev = null;
					for(int actionCount = 0; actionCount < this.documentActions.getWillSaveActions().size(); actionCount++){
						Action act = (Action) this.documentActions.getWillSaveActions().get(actionCount);
						PdfDictionary newAct = ActionUtil.createActionDict(act, rootPages);
						
						if(prev == null) {
							aa.addIndirect(FieldActions.WILL_SAVE, newAct);
						} else {
							prev.addIndirect("Next", newAct);
						}
						prev = newAct;
	
						if(!isModified() && act instanceof JavaScriptAction)
							setScriptsAllowed(true);
					
						
					}
				} else {
					if ( null != aa.getRaw( FieldActions.WILL_SAVE ) ) {
						aa.removeExact(FieldActions.WILL_SAVE);
					}
				}
				
				if(this.documentActions.getDidSaveActions() != null && this.documentActions.getDidSaveActions().size() > 0) {
					PdfDictionary prev = null;
					for(int actionCount = 0; actionCount < this.documentActions.getDidSaveActions().size(); actionCount++){
						Action act = (Action) this.documentActions.getDidSaveActions().get(actionCount);
						PdfDictionary newAct = ActionUtil.createActionDict(act, rootPages);
						
						if(prev == null) {
							aa.addIndirect(FieldActions.DID_SAVE, newAct);
						} else {
							prev.addIndirect("Next", newAct);
						}
						prev = newAct;
	
						if(!isModified() && act instanceof JavaScriptAction)
							setScriptsAllowed(true);
					
						
					}
				} else {
					if ( null != aa.getRaw( FieldActions.DID_SAVE ) ) {
						aa.removeExact(FieldActions.DID_SAVE);
					}
				}

				if(this.documentActions.getWillPrintActions() != null && this.documentActions.getWillPrintActions().size() > 0) {
					PdfDictionary prev = null;
					for(int actionCount = 0; actionCount < this.documentActions.getWillPrintActions().size(); actionCount++){
						Action act = (Action) this.documentActions.getWillPrintActions().get(actionCount);
						PdfDictionary newAct = ActionUtil.createActionDict(act, rootPages);
						
						if(prev == null) {
							aa.addIndirect(FieldActions.WILL_PRINT, newAct);
						} else {
							prev.addIndirect("Next", newAct);
						}
						prev = newAct;
						
						if(!isModified() && act instanceof JavaScriptAction)
							setScriptsAllowed(true);
								
					}
				} else {
					if ( null != aa.getRaw( FieldActions.WILL_PRINT ) ) {
						aa.removeExact(FieldActions.WILL_PRINT);
					}
				}

				if(this.documentActions.getDidPrintActions() != null && this.documentActions.getDidPrintActions().size() > 0) {
					PdfDictionary prev = null;
					for(int actionCount = 0; actionCount < this.documentActions.getDidPrintActions().size(); actionCount++){
						Action act = (Action) this.documentActions.getDidPrintActions().get(actionCount);
						PdfDictionary newAct = ActionUtil.createActionDict(act, rootPages);
						
						if(prev == null) {
							aa.addIndirect(FieldActions.DID_PRINT, newAct);
						} else {
							prev.addIndirect("Next", newAct);
						}
						prev = newAct;
	
						if(!isModified() && act instanceof JavaScriptAction)
							setScriptsAllowed(true);
										
					}
				} else {
					if ( null != aa.getRaw( FieldActions.DID_PRINT ) ) {
						aa.removeExact(FieldActions.DID_PRINT);
					}
				}
								
				// Mark the actions as not modified
				this.documentActions.setModified(false);
			} else {
				// If there are no document actions, remove "AA" from the document catalog.
				if ( null != rootCatalog.getRaw( "AA" ) ) {
					rootCatalog.removeExact("AA");
				}
			}
		} catch (Exception ex) {
			Diagnostics.logException(ex);
		}			
	
	}
	
	public LinkedHashMap<String, JavaScriptAction> getJavaScriptNames2() {
		if (javaScriptNames != null)
			return javaScriptNames.getScripts();
		return null;
	}
	
	/**
	 * Adds entries into the usage application array of the default optional content configuration
	 * for the View and Print events of the given layer.
	 * @param layer - The Layer to get the reference from.
	 * @throws PDFException
	 */
	public void addLayerUsageEntries(PdfLayer layer) throws PDFException{
		//Get the root dictionary to check for an OCProperties dictionary (layers)
		PdfDictionary rootDict = (PdfDictionary)trailer.getResolved("Root");
		//Get the default view of the OCProperties
	    PdfDictionary oCProperties = (PdfDictionary)rootDict.getDirectResolved("OCProperties");
	    PdfDictionary dDict = null;
	    // Without OCProperties, nothing is added. Entries are appended without looking for
	    // existing ones.
	    if(oCProperties != null){
	    	dDict = (PdfDictionary) oCProperties.getDirectResolved("D");	
	    	PdfArray as = (PdfArray) dDict.getDirectResolved("AS");
	    	if(as == null){
	    		as = new PdfArray();
	    		dDict.put("AS", as);
	    	}
	    	PdfDictionary uD = new PdfDictionary();
	    	PdfArray category = new PdfArray();
	    	category.add(new PdfName("View"));
	    	uD.put("Category", category);
	    	uD.put("Event", new PdfName("View"));
	    	PdfArray ocgs = new PdfArray();
	    	ocgs.add(layer.getDictionary());
	    	uD.put("OCGs", ocgs);
	    	as.add(uD);
	    	
	    	//Add an entry for print as well
	    	uD = new PdfDictionary();
	    	category = new PdfArray();
	    	category.add(new PdfName("Print"));
	    	uD.put("Category", category);
	    	uD.put("Event", new PdfName("Print"));
	    	ocgs = new PdfArray();
	    	ocgs.add(layer.getDictionary());
	    	uD.put("OCGs", ocgs);
	    	as.add(uD);
	    }
	}
	

	public void setLayerVisibility(Layer layer) throws PDFException {
		//Get the root dictionary to check for an OCProperties dictionary (layers)
		PdfDictionary rootDict = (PdfDictionary)trailer.getResolved("Root");
		//Get the default view of the OCProperties
	    PdfDictionary oCProperties = (PdfDictionary)rootDict.getDirectResolved("OCProperties");
	    PdfDictionary dDict = null;
	    if(oCProperties != null){
	    	dDict = (PdfDictionary) oCProperties.getDirectResolved("D");
	    	PdfRef layerRef = ((PdfLayer)layer).getDictionary();
	    	
			PdfArray on = (PdfArray) dDict.getDirectResolved("ON");
			PdfArray off = (PdfArray) dDict.getDirectResolved("OFF");
			PdfArray other = null;	// Other array
			String otherRemoveName = null;
			
	    	// State 1 puts the layer in ON and state 0 in OFF. Any other state leaves ON and OFF
	    	// untouched, and only the lock handling below applies.
	    	if (layer.getDefaultState() == 1) {
				// Add the layer to the "ON" array (remove from any "OFF" array):
				if(on == null){
					on = new PdfArray();
					dDict.put("ON", on);
				}
				if (!on.contains(layerRef))
					on.add(layerRef);
				other = off;
				otherRemoveName = "OFF";
	    	} else if (layer.getDefaultState() == 0) { 
				// Add the layer to the "OFF" array (remove from any "ON" array):
				if(off == null){
					off = new PdfArray();
					dDict.put("OFF", off);
				}
				if (!off.contains(layerRef))
					off.add(layerRef);
				other = on;
				otherRemoveName = "ON";
	    	}

			// Remove any other occurrences of the layer, off, or on respectively
			if(other != null){
				for (int i=0; i<other.size(); i++) {
					PdfDictionary lr = (PdfDictionary) other.getResolved(i);
					if (layerRef.equals(lr.getReference())) 
						other.remove2(i);
				}
				// Remove any empty arrays
				if(other.size() < 1)
					dDict.removeIgnoreCase(otherRemoveName);
				
			}
	    	
			// Unlock if necessary
			PdfArray locked = (PdfArray) dDict.getResolved("Locked");
			// Locked is created if absent and removed again below when still empty, so an empty
			// Locked array is never left behind.
			if(locked == null){
				locked = new PdfArray();
				dDict.put("Locked", locked);
			}
			if (!layer.isLocked()) {
				// Remove from locked array
				for (int i=0; i<locked.size(); i++) {
					PdfDictionary lr = (PdfDictionary) locked.getResolved(i);
					if (layerRef.equals(lr.getReference())) 
						locked.remove2(i);
				}
			} else if (!locked.contains(layerRef)) {
				locked.add(layerRef);
			}

			if(locked.size() < 1)
				dDict.removeIgnoreCase("Locked");
			
	    }
	}

	public PdfLayer findLayerByName(String layerName, boolean viewVisibility, boolean printVisibility) throws PDFException{
	    PdfDictionary rootDict = (PdfDictionary)trailer.getResolved("Root");
	    
	    PdfDictionary oCProperties = (PdfDictionary)rootDict.getDirectResolved("OCProperties");
	    PdfDictionary resolvedLayerDict = null;
	    PdfLayer returnLayer = null;
	    if(oCProperties != null){
	    	PdfArray oCGs = (PdfArray) oCProperties.getDirectResolved("OCGs");
	    	if(oCGs != null){
	    		for(int i = 0; i < oCGs.size(); i++){
	    			PdfObject pdfObj = oCGs.getResolved(i);
	    			if(pdfObj != null && pdfObj instanceof PdfDictionary){
	    				resolvedLayerDict = (PdfDictionary) pdfObj;
	    				PdfObject o = resolvedLayerDict.getDirect("Name");
	    				if(o != null && CharUtils.isEqual(o.asString(), layerName)){
	    					boolean useThisLayer = false;
	    					// Only layers named Header or Watermark can be returned. Header
	    					// matches on name alone; Watermark must also have View and Print
	    					// states equal to the given flags. Other names give null.
	    					if(CharUtils.isEqual(layerName, "Header")){
	    						useThisLayer = true;
	    					}
	    					if(CharUtils.isEqual(layerName, "Watermark")){
	    			    		//Verify Usage
	    			    		PdfObject uD = resolvedLayerDict.getDirect("Usage");
	    			    		if(uD != null && uD instanceof PdfDictionary){
	    			    			PdfObject view = ((PdfDictionary) uD).getDirect("View");
	    			    			PdfObject print = ((PdfDictionary) uD).getDirect("Print");
	    			    			if(view != null && print != null && view instanceof PdfDictionary 
	    			    					&& print instanceof PdfDictionary){
	    			    				PdfObject viewState = ((PdfDictionary) view).getDirect("ViewState");
	    			    				PdfObject printState = ((PdfDictionary) print).getDirect("PrintState");
	    			    				if(viewState != null && printState != null){
	    			    					boolean viewBl = viewState.nameEquals("ON");
	    			    					boolean printBl = printState.nameEquals("ON");
	    			    					if(viewBl == viewVisibility && printBl == printVisibility){
	    			    						useThisLayer = true;
	    			    					}
	    			    				}
	    			    			}
	    			    		}
	    			    	}
	    					if(useThisLayer){
	    						returnLayer = ((FontLoader)this.getLayerContext()).getLayerManager().getOrParseLayer(resolvedLayerDict);
	    			    		// The first qualifying layer in OCGs order wins.
	    			    		break;
	    			    	}
	    				}
	    			}
	    		}	    		
	    	}
	    }
	    
	    return returnLayer;
	}
	
	public void setScriptsAllowed(boolean b) {
		
		// The engine is created only on a false-to-true change when none exists yet. Setting false
		// keeps any existing engine.
		boolean affected = b && !javaScriptAllowed;

		this.javaScriptAllowed = b;

		// If JS scripting enabled (and wasn't before), then create JS engine.
		if (affected && getJavaScriptEngine() == null) {
			setJavaScriptEnabled(JavaScriptSettings.shouldEnableJS(this));
		}
	}
	
	@Override
	public boolean isModified() {
		// Returns the scripts-allowed flag set by setScriptsAllowed.
		return javaScriptAllowed;
	}
	
	/**
	 * Retrieves whether this document has at least one signed signature field in it.
	 * @return
	 */
	public boolean hasSignatures(){
		boolean result = false;

		if(this.acroForm != null){
			Vector<FormNode> allFields = acroForm.getFieldNodes();

			if (allFields != null) {
				for (int i = 0; i < allFields.size(); i++) {
					FormNode field = (FormNode) allFields.get(i);
					// Only signature fields that are signed count; empty signature fields do not.
					if (field.isSignatureField() && field.isSigned()) {
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Runs the field actions of all form fields for the given field node.
	 * Errors raised by the actions are ignored.
	 * 
	 * @param fieldEventType the AcroForm field for which the event is being dispatched
	 */
	public void dispatchFieldEvent(FormNode fieldEventType) {
		// Only run if we have a JS engine, form, fields, and scripting is enabled:
		if (getJavaScriptEngine() != null
				&& getForm() != null
				&& getForm().getFields() != null
				&& scriptEventsEnabled) {
			
			// Prevent nested JS events from happening:
			scriptEventsEnabled = false;
			
			Vector<?> allFields = getForm().getFields();
			
			for (int i=0; i<allFields.size(); i++) {
				FormField field = (FormField)allFields.get(i);
				try {
					// A PDFException from one field is swallowed, and the remaining fields still
					// run.
					field.runFieldActions(fieldEventType);
				} catch (PDFException x) {
				}
			}
			
			// Enable
			scriptEventsEnabled = true;
		}
	}
	
	/**
	 * Enables or disables the dispatching of script field events.
	 * 
	 * @param b
	 */
	public void setScriptEventsEnabled(boolean b) {
		scriptEventsEnabled = b;
	}
	
	/**
	 * Indicates if script events are enabled.
	 * @return true iff script events are allowed to run.
	 */
	public boolean isScriptEventsEnabled() {
		return scriptEventsEnabled;
	}

	@Override
	public boolean isEncrypted() {
		// Reports the parser's linearized flag.
		return parser.isLinearized();
	}
	
	public void setParserFlag(boolean flag) {
		parser.setLinearized(flag);
	}

	/**
	 * Returns the Linearized version tag of the PDF.
	 * @return
	 */
	@Override
	public String getPageLayout(){
		return parser.getLinearizedVersion();
	}
	
	/**
	 * Find the page by the reference.
	 * @throws PDFException 
	 *
	 */
	public PageInfo findPageByRef(PdfRef r) throws PDFException {
		for(int i=0; i < pages.size(); i++) {
			PageInfo pi = (PageInfo)pages.get(i);
			
			// Linear scan in page order; returns null when no page has this reference.
			if (r.equals(pi.getPageDict().getReference())) {
				return pi;
			}
		}
		return null;
	}

	@Override
	public CatalogPermissions getCatalog() {
		// A new object is built on every call from encryption, DocMDP, usage rights and runtime
		// restrictions. Later changes to those are seen on the next call.
		return new CatalogPermissions(getSecurityHandler(), certPermissions, usageRights,
				new RuntimePermissions(PermissionUtil.getRestrictionFlags(this), PermissionUtil.getRestrictionMode(this)));
	}

	/**
	 * Get the encryption permissions for the document.
	 */
	protected EncryptionMethod getSecurityHandler() {
		try {
			CryptContext cd = parser.getEncryption();
			if (cd != null)
				return cd.getEncryptionMethod();
		} catch (PDFException x) {
			// ignored, no encryption
		}
		// Unencrypted documents, and encryption that fails to load, get a default
		// EncryptionMethod.
		return new EncryptionMethod();
	}
	/**
	 * Reads the DocMDP permissions and the usage rights from the Perms dictionary.
	 */
	private void readPermissions(PdfDictionary rootCatalog) throws PDFException {
		PdfDictionary perms = (PdfDictionary) rootCatalog.getResolved("Perms");
		// The first Reference transform whose method is DocMDP decides. An invalid P is ignored
		// and leaves certPermissions null. The loop stops at that transform even when P is absent.
		if (perms != null && perms.getResolved("DocMDP")!=null) {
			PdfDictionary docMDP = (PdfDictionary) perms.getResolved("DocMDP");
			PdfArray arr = (PdfArray) docMDP.getResolved("Reference");
			if (arr != null) {
				DirectValue.PdfCollectionIterator it=arr.iterator();
				while (it.hasNext()) {
					PdfObject o = it.next().resolve();
					if (o instanceof PdfDictionary) {
						PdfDictionary transform = (PdfDictionary) o;
						if ("DocMDP".equals(transform.getResolved("TransformMethod").asString())) {
							PdfDictionary transformParams = (PdfDictionary) transform.getResolved("TransformParams");
							if (transformParams != null && transformParams.getResolved("P")!=null) {
								PdfInteger p = (PdfInteger) transformParams.getResolved("P");
								try {
									certPermissions = new DocMDPPermissions(p.intValue());
								} catch (Exception e) {
									//ignore this value if it's invalid.
									if (Diagnostics.isDebugEnabled())
										e.printStackTrace();
								}
							}
							break;
						}
					}
				}
			} else {
				Diagnostics.warn("Found DocMDP permissions, but missing Reference array.");
			}
		}
		if (perms != null && (perms.getObject("UR3")!=null || perms.getObject("UR")!=null)) {
			PdfDictionary ur3Dict = null;
			String ur3Name=null;
			// UR3 takes precedence when both UR3 and UR are present.
			if (perms.getResolved("UR3")!=null) {
				ur3Dict = (PdfDictionary) perms.getResolved("UR3");
				ur3Name = "UR3";
			} else {
				ur3Dict = (PdfDictionary) perms.getResolved("UR");
				ur3Name = "UR";
			}
			PdfArray arr = (PdfArray) ur3Dict.getResolved("Reference");
			DirectValue.PdfCollectionIterator it = arr == null ? null : arr.iterator();
			while (it != null && it.hasNext()) {
				PdfDictionary transform = (PdfDictionary) it.next().resolve();
				if (ur3Name.equals(transform.getResolved("TransformMethod").asString())) {
					PdfDictionary transformParams = (PdfDictionary) transform.getResolved("TransformParams");
					// Only the presence of a Form entry is recorded, not its value.
					boolean hasFormRights = transformParams.getResolved("Form")!=null; 
					usageRights = new UsageRights(hasFormRights);
					break;
				}
			}
		}
	}
	
	/**
	 * Forces usage rights enforcement to be disabled and removes the UR and UR3 entries. 
	 */
	public void clearUsageRights() throws PDFException {
		if (usageRights != null) {
			usageRights = null;
			
			// Both keys are removed whichever one was read. Perms itself goes once it is empty.
			removePermissionEntry("UR");
			removePermissionEntry("UR3");
		}
	}
	
	/**
	 * Forces DocMDP permissions enforcement to be disabled and removes the DocMDP entry. 
	 */
	public void clearCertPermissions() throws PDFException {
		if (certPermissions != null) {
			certPermissions = null;
			
			removePermissionEntry("DocMDP");
		}
	}
	
	@Override
	public void close() {
		try {
			if (source != null) {
				// Closes the source content. An IOException is logged, and close() does not throw.
				PDFContent cl = source.getContent();
				if (cl != null)
					cl.close();
			}
		} catch (IOException e) {
			Diagnostics.logException(e);
		}
	}
	/**
	 * Removes the entry with the given key in the 'Perms' dictionary of the PDF.
	 */
	private void removePermissionEntry(String permissionEntry) throws PDFException {
		PdfDictionary trailerDict = trailer;
		PdfDictionary rootCatalog = (PdfDictionary) trailerDict.getResolved("Root");
		PdfDictionary perms = (PdfDictionary) rootCatalog.getResolved("Perms");
		if (perms!=null && perms.getResolved(permissionEntry)!=null) {
			perms.removeExact(permissionEntry);
			// An emptied Perms dictionary is dropped from the catalog rather than left empty.
			if (perms.size()==0) {
				((PdfDictionary) trailer.getResolved("Root")).removeExact("Perms");
			}
		}
		
	}

	/**
	 * Returns the named destination (if exists) with the given name or null.
	 * @param name
	 * @return
	 * @throws PDFException
	 */
	public Destination getNamedDestination(String name) throws PDFException {
		if(actionHandler != null){
			return actionHandler.toDestination(new PdfName(name));
		}else{
			return null;
		}
	}

	public XrefParser getParser() {
		return parser;
	}

	@Override
	public void addPrintListener(PrintListener pl) {
		printListeners.add(pl);
	}

	@Override
	public void removePrintListener(PrintListener pl) {
		printListeners.remove(pl);
	}

	@Override
	public List<PrintListener> getPrintListeners() {
		// The live listener vector is returned, so changes to it affect which listeners are
		// notified.
		return this.printListeners;
	}


	/**
	 * Returns true if the document has a structure tree and is marked as tagged.
	 */
	public boolean isMarkedAsTagged() throws PDFException {
		PdfDictionary trailerDict = trailer;
		PdfDictionary rootCatalog = (PdfDictionary) trailerDict.getResolved("Root");
		if (rootCatalog.getResolved("StructTreeRoot")==null) {
			return false;
		}
		PdfObject markInfo = rootCatalog.getResolved("MarkInfo");
		if (markInfo!=null) {
			PdfObject markInfoMarked = ((PdfDictionary) markInfo).getResolved("Marked");
			if (markInfoMarked!=null) {
				if (markInfoMarked instanceof PdfBoolean) {
					// Marked counts as true if it is a boolean true or a name spelled "true" in
					// any case. A structure tree alone is not enough.
					return ((PdfBoolean) markInfoMarked).booleanValue();
				} else if (markInfoMarked instanceof PdfName && ((PdfName)markInfoMarked).asString().toLowerCase().equals("true")) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Adds the given file specification as an embedded file for this document.
	 * @param ef
	 */
	public IEmbeddedFile embedFile(IEmbeddedFile ef,boolean af) throws IOException, PDFException {
		
		// The change permission is checked before the catalog is touched.
		PermissionUtil.checkChangePermission(this);
		
		PdfDictionary rootCatalog = (PdfDictionary) trailer.getResolved("Root");
		return embeddedFiles.addEmbeddedFile(parser, ef, rootCatalog,af);

	}
	
	/**
	 * Adds a listener that is notified when JavaScript is enabled or disabled.
	 */
	public void addJavaScriptListener(IJavaScriptListener listener) {
		javaScriptListeners.add(listener);
	}
	
	public void removeJavaScriptListener(IJavaScriptListener listener) {
		javaScriptListeners.remove(listener);
	}

	void setDemoState(int demoState) {
		this.demoState = demoState;
	}
	
	boolean isDemoMode(){
		// demoState starts at -1, so demo mode holds until setDemoState stores
		// Diagnostics.LICENSED. All text extraction methods consult this flag.
		if ( Diagnostics.LICENSED != demoState )
			return true;
		else
			return false;
	}

	/**
	 * Returns the label for the page index given. If custom labels
	 * are defined, they are used, otherwise, the default is used.
	 * 
	 * @param index is the desired page index
	 * @return the label for the page index
	 */
	
	public String getPageLabel2(int index) {
		// Indexes are 0-based. Without labels, index 0 gives "1", and index -1 gives "0" even when
		// labels exist.
		if (pageLabels != null && index > -1) {
			return pageLabels.getLabel(index);
		} else {
			return Integer.toString(index + 1);
		}
	}
	
	/**
	 * Returns the page index for the page with the given name
	 * @param pageName is the name of the page
	 * @return the page index for the page
	 */
	public int getPageIndexForLabel(String pageName) {
		// Check for custom labels, otherwise count every page
		if (pageLabels != null) return pageLabels.getPageIndex(pageName);
		// Default labels are 1-based, so "3" maps to index 2.
		return CharUtils.toInt(pageName) - 1;
	}

	/**
	 * @param index is the page index for which to get the label entry
	 * @return the label entry
	 */
	PageLabels.LabelRange getPageLabelEntry(int index) {
		if (pageLabels != null) {
			return pageLabels.getLabelRange(index);
		} else {
			return null;
		}
	}

	public void goToNamedPage(String nameVal, int page) throws PDFException {
	}
	
	protected void goToPageWithOptions(String nameVal, int page, boolean bChangePage, boolean bScrollBars, boolean bScroll) throws PDFException {
		// To be overridden by derived classes
	}
	
	protected void setPageOptions(int options, boolean fitWin, boolean fitH) throws PDFException {
		// To be overridden by derived classes
	}

	@Override
	public Vector<String> getJavaScriptNames() throws PDFException {
		// Returns destination names from the destination resolver.
		return getActionHandler().getDestinationNames();
	}

	public Vector<String> getNamedDestinationNames() throws PDFException {
		return this.namedDestinations.getNames();
	}

	void removeEmbeddedFile(IEmbeddedFile emf) throws IOException, PDFException {
		PdfDictionary rootCatalog = (PdfDictionary) trailer.getResolved("Root");
		embeddedFiles.removeEmbeddedFile(emf, rootCatalog);
	}

	public Portfolio getPortfolio(){
		return portfolio;
	}
	protected Portfolio portfolio;
	
	public boolean hasPortfolio(){
		// A null portfolio fails instanceof, so this is false until the catalog has a Collection
		// dictionary.
		if(portfolio instanceof Portfolio){
			return true;
		}
		return false;
	}


	/**
	 * Flattens the annotations of one page into its content.
	 */
	protected abstract void flattenPage(int pageIndex, boolean visibleOnly, boolean includeWidgets) throws PDFException;

	/**
	 * The names of the page templates.
	 */
	public abstract Vector<String> getTemplateNames() throws PDFException;

	/**
	 * Whether the document holds JavaScript (the scripts-allowed flag).
	 */
	public boolean hasJavaScript() {
		return javaScriptAllowed;
	}

	public void setHasJavaScript(boolean b) {
		setScriptsAllowed(b);
	}

	/**
	 * Whether the cross-reference table was damaged and had to be rebuilt while the document was
	 * read.
	 */
	public boolean isFlagged() {
		return parser.isRebuilt();
	}

	/**
	 * The permissions of the document.
	 */
	public PermissionInfo getPermissionInfo() {
		return getCatalog();
	}

	/**
	 * Writes the pending document-level changes (the document actions) into the catalog.
	 */
	public void commitChanges() throws PDFException {
		if (documentActions != null && documentActions.isModified())
			setDocumentActions(documentActions);
	}

	/**
	 * The names of the document-level JavaScripts.
	 */
	public Vector<String> getNameList() throws PDFException {
		LinkedHashMap<String, JavaScriptAction> scripts = getJavaScriptNames2();
		return scripts == null ? new Vector<String>() : new Vector<String>(scripts.keySet());
	}

	/**
	 * The base URI of the document (the Base entry of the catalog's URI dictionary), or null.
	 */
	public String getBaseUrlString() {
		try {
			PdfObject uri = ((PdfDictionary) trailer.getResolved("Root")).getResolved("URI");
			if (uri instanceof PdfDictionary && ((PdfDictionary) uri).getResolved("Base") != null)
				return ((PdfDictionary) uri).getResolved("Base").asString();
		} catch (PDFException x) {
			// no base URI
		}
		return null;
	}
}
