/*
 * Declares the read side of an opened PDF document for viewers and printers. It covers page count
 * and page access, catalog metadata and the two trailer identifiers, bookmarks, layers, forms,
 * embedded files and JavaScript names. It also covers document and print listener registration,
 * print settings, a watermark and closing. The string constants name page modes, page layouts and
 * fit types as plain strings. Implementations hold the state; the interface fixes only the calls
 * and the checked exceptions they may throw.
 */
package com.solvalio.pdf.document;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.DocumentViewPrefs;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintListener;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.forms.FormModel;
import com.solvalio.pdf.permissions.CatalogPermissions;
import com.solvalio.pdf.source.PDFSource;

import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;
import java.util.Vector;

/**
 * Because it extends java.awt.print.Printable, every implementation must also provide
 * print(Graphics, PageFormat, int), so a document can be handed directly to a PrinterJob.
 */
public interface PdfDocument extends Printable {
	/**
	 * Page mode names as written in a catalog's PageMode entry, except SINGLE_PAGE, which is a
	 * PageLayout name.
	 */
	public final static String USE_NONE = "UseNone";
	public final static String USE_OUTLINES = "UseOutlines";
	public final static String USE_THUMBS = "UseThumbs";
	public final static String FULL_SCREEN = "FullScreen";
	public final static String USE_OC = "UseOC";
	public final static String USE_ATTACHMENTS = "UseAttachments";
	public final static String SINGLE_PAGE = "SinglePage";

	/**
	 * Page layout names come first, then fit names; FIT, FIT_H, FIT_V and FIT_BH match the PDF
	 * destination types of the same names.
	 */
	public final static String ONE_COLUMN = "OneColumn";
	public final static String TWO_COLUMN_LEFT = "TwoColumnLeft";
	public final static String TWO_PAGE_LEFT = "TwoPageLeft";
	public final static String TWO_PAGE_RIGHT = "TwoPageRight";
	public final static String TWO_COLUMN_RIGHT = "TwoColumnRight";
	public final static String FIT = "Fit";
	public final static String FIT_H = "FitH";
	public final static String FIT_V = "FitV";
	public final static String FIT_BH = "FitBH";
	public final static String FIT_ACTUAL = "FitActual";

	public int getPageCount();
	
	public String getFileTitle();
	
	public CatalogPermissions getCatalog();
	
	public String getProducer();
	
	public String getKeywords ();
	
	public PdfPage getPage(int ipage);
	
	public String getPageLayout();
	
	public boolean isEncrypted();

	public int getCurrentPageIndex();

	public Layer getLayer(int ind);

	public void addDocumentListener(IDocumentListener listener);

	public void removeDocumentListener(IDocumentListener listener);

	/**
	 * Callers must handle both the permission exception and the printing system's
	 * PrinterException.
	 */
	public void printDocument(PrintSettings psettings) throws PDFPermissionException, PrinterException;

	public Vector<IEmbeddedFile> getEmbeddedFiles();

	public void addPrintListener(PrintListener listener);	

	public void removePrintListener(PrintListener listener);

	/**
	 * @return	registered print listeners
	 */
	public List<PrintListener> getPrintListeners();

	public PDFSource getSource();

	public String getFileName();

	public String getDocumentId();

	public DocumentInfo getDocumentInfo();

	public DocumentViewPrefs getViewerPreferences();

	public Bookmark getRootBookmark();

	public PrintSettings getPrintSettings();
	public void setPrintSettings(PrintSettings printSettings);

	/**
	 * A java.awt.print.Pageable is what PrinterJob.setPageable expects, as the per-page
	 * alternative to passing the document itself as a Printable.
	 */
	public Pageable getPageable(PrinterJob job);

	public String getBaseUrl() throws PDFException;

	public String getPageLabel(int pageIndex) throws PDFException;

	public FormModel getAcroForm();

	public FormModel getForm();

	public Action getOpenAction();

	/**
	 * The first entry of the trailer ID as hex digits, or null.
	 */
	public String getOriginalId();

	/**
	 * The second entry of the trailer ID as hex digits, or null.
	 */
	public String getModifiedId();

	public ContentInfo getContentInfo();

	public void setWatermark(IWatermark watermark);

	public IWatermark getWatermark();

	public boolean isModified();
	
	public void close();
	
	/**
	 * @return	the names of the all JavaScripts
	 */
	public Vector<String> getJavaScriptNames() throws PDFException;
}
