/*
 * Wraps a PDF object store (a PdfWriter parser plus its trailer) as an editable document: it
 * creates or opens files, adds pages from images, text, templates or other documents, merges
 * forms, tag trees, layers, destinations and bookmarks, and writes full, incremental, linearized,
 * FDF, XFDF or TIFF output. Edits go through the catalog under the trailer's Root, and the pages
 * wrapper list is kept in step with the page tree. Cross-document copies share one mergedRefs
 * table, so pages are imported before destinations, templates, structure and bookmarks are merged.
 * Changes reach listeners through fireDocumentEvent; the dirty, fullRewriteNeeded and signer
 * fields steer the next save.
 */
package com.solvalio.document;

import com.solvalio.addons.AddonLicense;
import com.solvalio.common.CommonLicense;
import com.solvalio.core.CoreLicense;
import com.solvalio.document.groups.Group;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.document.sign.SignatureHandler;
import com.solvalio.document.support.PageUpdater;
import com.solvalio.document.support.PdfDocumentInfo;
import com.solvalio.document.support.PlainPageUpdater;
import com.solvalio.document.support.RenderContextImpl;
import com.solvalio.document.support.TaggedPageUpdater;
import com.solvalio.document.support.TextPdfBuilder;
import com.solvalio.document.support.TiffSupport;
import com.solvalio.extras.ExtrasLicense;
import com.solvalio.catalog.BaseDocument;
import com.solvalio.model.catalog.DocumentRegistry;
import com.solvalio.catalog.DestinationNameTree;
import com.solvalio.catalog.EmbeddedFileSpec;
import com.solvalio.catalog.EmbeddedFileTree;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.catalog.OptionalContentMembership;
import com.solvalio.catalog.PageTreeWalker;
import com.solvalio.catalog.PdfViewPrefs;
import com.solvalio.core.outline.nodes.BookmarkNode;
import com.solvalio.model.catalog.PrintableDocument;
import com.solvalio.model.catalog.TemplateRegistry;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.DocumentViewPrefs;
import com.solvalio.pdf.EmbedFileOptions;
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
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.TextToPDFSettings;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GoToAction;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.annotation.FileAttachmentAnnotation;
import com.solvalio.pdf.annotation.RichMediaAnnotation;
import com.solvalio.pdf.annot.impl.AnnotationExporter;
import com.solvalio.pdf.annotation.PdfAnnotation;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.annotation.support.ByteDataSource;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.forms.FormModel;
import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.font.FieldGroup;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.SignatureField;
import com.solvalio.pdf.compression.ImageParams;
import com.solvalio.pdf.objects.DictionaryPlaceholder;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.page.BasePage;
import com.solvalio.pdf.parser.FdfDocument;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.permissions.PermissionInfo;
import com.solvalio.pdf.permissions.PermissionSettings;
import com.solvalio.pdf.font.cache.EmbeddedImage;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.LayerManager;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.source.EmptyPDFSource;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.source.URLPDFSource;
import com.solvalio.pdf.support.AcroFormRemover;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.DefaultJavaScriptEnabler;
import com.solvalio.pdf.support.DocumentPermissionGuard;
import com.solvalio.pdf.support.FileExtensions;
import com.solvalio.pdf.support.ImageData;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.ObjectTypeException;
import com.solvalio.pdf.support.PageLabels;
import com.solvalio.pdf.support.PageSize;
import com.solvalio.pdf.support.PdfLayer;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.PrintServiceUtil;
import com.solvalio.pdf.support.StreamUtils;
import com.solvalio.pdf.support.SupportedFormats;
import com.solvalio.pdf.version.VersionInfo;
import com.solvalio.pdfImages.ImageLicenseHandler;
import com.solvalio.shared.SharedLicense;
import com.solvalio.util.ActivatorBase;
import com.solvalio.util.Diagnostics;
import com.solvalio.writer.LinearizedPdfWriter;
import com.solvalio.writer.WriterContext;
import com.solvalio.xml.RenderState;
import com.solvalio.xml.XmlParseException;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.text.BadLocationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PDF document produced or consumed by jPDFProcess.
 */
public class PdfDocument extends BaseDocument {
	/**
	 * Name under which this SDK is known to the user.
	 */
	private static final String productName = "jPDFProcess"; //$NON-NLS-1$

	/**
	 * Full product name under which this SDK is known to the user.
	 */
	private static final String fullVersionName = productName + " " + VersionInfo.version; //$NON-NLS-1$

	/**
	 * Demo version name.
	 */
	private static final String demoVersionName = fullVersionName + " - Demo Version"; //$NON-NLS-1$

	static final String annotsKey = "annots";

	/**
	 * List of active document listeners.
	 */
	private Vector<IDocumentListener> listeners = new Vector<>();

	/**
	 * Images already written to the document, to avoid duplication.
	 */
	private Hashtable<Image, PdfRef> imageCache = new Hashtable<>();

	/**
	 * Embedded fonts and their PDF refs.
	 */
	private Hashtable<String, PdfRef> embeddedFonts = new Hashtable<>();

	/**
	 * Graphics states made by createGraphicsState, by their values.
	 */
	private Hashtable<String, PdfRef> graphicsStates = new Hashtable<>();

	/**
	 * Embedding mode read and written through getFontEmbedding and setFontEmbedding; as an int
	 * field it is 0 until setFontEmbedding is called.
	 */
	private int fontEmbedding;

	/**
	 * Page sizes used within this document.
	 */
	private Vector<PageSize> pageSizes;

	/**
	 * Signature field chosen by setSigner. While it is set together with signingInfo, the next
	 * save or saveLinearized adds signature objects for it. save resets it to null afterwards, so
	 * a signer applies to one save only.
	 */
	private SignatureField signer;

	/**
	 * Signing parameters paired with signer: they supply the appearance, the certifying flag and
	 * the lock setting. save clears this together with signer.
	 */
	private SigningInformation signingInfo;

	/**
	 * Set when objects may have become unreachable: page removal with reference scrubbing,
	 * decryption, embedded file removal, form clearing and markDirty. A full save then calls prune
	 * before writing and resets the flag; an incremental save leaves it untouched.
	 */
	private boolean dirty = false;

	/**
	 * Set by markFullRewrite so the next save writes the whole file even when the document is
	 * signed or has usage rights; the full write clears it again.
	 */
	private boolean fullRewriteNeeded = false;

	/**
	 * Created lazily by getRenderContext, so each document keeps a single render context for its
	 * lifetime.
	 */
	private RenderContextImpl annotationManager;

	/**
	 * Shared by all documents in the JVM: -1 until activate accepts a key or setLicenseMode sets
	 * it. getVersion compares it with the licensed code, and every constructor passes it to
	 * DocumentRegistry.register.
	 */
	private static int licenseMode = -1;

	/**
	 * Creates a new, empty document.
	 */
	public PdfDocument() throws PDFException {
		// The base class receives an empty source; the real object store is the PdfWriter created
		// next, and the trailer must be taken from it before getCatalog2 can read Root.
		super(new EmptyPDFSource());

		parser = new PdfWriter(createDocumentId());
		trailer = parser.getTrailer();

		PdfDictionary rootDict = getCatalog2();

		// The name trees and helpers are all built on the freshly created catalog, so the new
		// document starts with no embedded files, destinations or templates.
		embeddedFiles = new EmbeddedFileTree(rootDict);

		setActionHandler(new NamedDestinations(rootDict, this));

		namedDestinations = new DestinationNameTree(rootDict);

		templateRegistry = new TemplateRegistry(rootDict);

		// Document info is built for zero pages, since none exist yet; the creation date and
		// producer are filled in right away.
		documentInfo = new PdfDocumentInfo(0, trailer, parser);

		documentInfo.setCreationDate(new Date());
		documentInfo.setProducer("Examplesoft PDF SDK " + getVersion());

		viewPrefs = new PdfViewPrefs(rootDict, null);

		// Ensure this document is saved
		parser.setModified(true);

		// Each new document is registered with the license mode current at construction time;
		// prepareAnnotationsForAll creates a page updater only for registered documents.
		DocumentRegistry.register(this, licenseMode);
	}

	public PdfDocument(InputStream stream, IPassword passwordHandler) throws PDFException {
		// The stream is wrapped in a source and the source constructor does the parsing and
		// registration.
		this(new InputStreamPDFSource(stream), passwordHandler);
	}

	public PdfDocument(PDFSource source, IPassword passwordHandler) throws PDFException {
		// Registration happens after the base class has opened the source, using the license mode
		// current at that moment.
		super(source, passwordHandler);

		DocumentRegistry.register(this, licenseMode);
	}

	public PdfDocument(String fileName, IPassword passwordHandler) throws PDFException {
		this(new FilePDFSource(fileName), passwordHandler);
	}

	public PdfDocument(URL url, IPassword passwordHandler) throws PDFException {
		this(new URLPDFSource(url), passwordHandler);
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Gets the product name and version.
	 * 
	 * @return name of the product and version
	 */
	public static String getVersion() {
		// Any mode other than the licensed code, including the initial -1, yields the demo name,
		// which is the full name with a demo suffix appended.
		if (licenseMode != Diagnostics.LICENSED_CODE) {
			return demoVersionName;
		}

		return fullVersionName;
	}

	/**
	 * Builds a new document from the given text.
	 */
	public static PdfDocument fromText(String text, PageFormat marginSettings) throws PDFException, IOException,
			BadLocationException {
		// The new empty document is filled by TextPdfBuilder, using the page format for page size
		// and margins, and returned unsaved.
		PdfDocument doc = new PdfDocument();

		new TextPdfBuilder(doc, text, marginSettings).build();

		return doc;
	}

	/**
	 * Activates the components based on the key provided.
	 */
	public static boolean activate(String key) {
		// Only when the key verifies is the static mode switched and pushed to each component
		// license holder, in this order; a rejected key leaves the current mode as it was and
		// returns false.
		if (Diagnostics.verify(key, (byte) 18)) {
			licenseMode = Diagnostics.LICENSED_CODE;

			CoreLicense.apply(licenseMode);
			CommonLicense.apply(licenseMode);
			SharedLicense.apply(licenseMode);
			ExtrasLicense.apply(licenseMode);
			ImageLicenseHandler.apply(licenseMode);
			AddonLicense.apply(licenseMode);

			return true;
		}
		return false;
	}

	static void setLicenseMode(int mode) {
		// Package-level hook that sets the shared mode directly, without key verification and
		// without the component updates that activate performs.
		licenseMode = mode;
	}

	/**
	 * Adds the given annotations to their respective pages.
	 */
	public void applyOptionalContent(Map<Integer, Vector<AnnotationPaintable>> annots) throws PDFException {
		// Keys are zero-based page indices. Each annotation is added with the flag false, and one
		// event carrying the whole map is fired after all pages are done rather than one per
		// annotation.
		for (Integer pageIndex : annots.keySet()) {
			Vector<AnnotationPaintable> list = annots.get(pageIndex);
			Page page = getPageAt(pageIndex.intValue());
			for (int l = 0; l < list.size(); l++) {
				page.addAnnotation(list.get(l), false);
			}
		}

		fireDocumentEvent(new DocumentEvent(this, 5, -1, annots));
	}

	@Override
	public void addDocumentListener(IDocumentListener listener) {
		// Listeners are kept in registration order and a listener added twice is called twice by
		// fireDocumentEvent.
		listeners.add(listener);
	}

	/**
	 * Adds a new layer to this document with the specified name and visibility.
	 */
	public Layer addLayer(String layerName, int visibility) throws PDFException {
		// Delegates with inDisplayOrder true, so the layer also joins the Order array.
		return addLayer(layerName, visibility, true);
	}

	/**
	 * @param inDisplayOrder
	 *            if <code>true</code> the layer is also added to the display order of the layers
	 * @see #addLayer(String, int)
	 */
	public Layer addLayer(String layerName, int visibility, boolean inDisplayOrder) throws PDFException {
		// Fails before any change when editing is not permitted.
		DocumentPermissionGuard.checkEditable(this);

		PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");

		// OCProperties is created on first use and stored in the catalog as an indirect object.
		PdfDictionary ocProperties = (PdfDictionary) catalog.getDirectResolved("OCProperties");

		if (ocProperties == null) {
			ocProperties = new PdfDictionary();
			catalog.put("OCProperties", parser.addObject(ocProperties));
		}

		// The new OCG dictionary carries the layer name and type; its indirect ref is what the
		// PdfLayer wraps and what the layer manager registers.
		PdfDictionary ocgDictionary = new PdfDictionary();
		ocgDictionary.put("Name", new PdfByteString(layerName));
		ocgDictionary.put("Type", new PdfName("OCG"));

		PdfRef ocgDictRef = parser.addObject(ocgDictionary);

		PdfLayer layer = new PdfLayer(ocgDictRef, layerName, visibility, false);

		((FontLoader) getLayerContext()).getLayerManager().registerLayer(ocgDictionary, layer, inDisplayOrder);

		// The layer's dictionary is added to OCGs, to the default configuration D and to either
		// its ON or its OFF list; any of these arrays, and D itself, is created when missing.
		PdfArray ocgs = (PdfArray) ocProperties.getDirectResolved("OCGs");

		if (ocgs == null) {
			ocgs = new PdfArray();
			ocProperties.put("OCGs", ocgs);
		}

		ocgs.add(layer.getDictionary());

		PdfDictionary defaultDict = (PdfDictionary) ocProperties.getDirectResolved("D");

		if (defaultDict == null) {
			defaultDict = new PdfDictionary();

			defaultDict.put("Name", new PdfByteString("Default Config"));
			defaultDict.put("Creator", new PdfByteString("Examplesoft - jPDFProcess"));

			ocProperties.put("D", defaultDict);
		}

		// With inDisplayOrder false the layer is still listed in OCGs and in ON or OFF, but not in
		// Order.
		if (inDisplayOrder) {
			PdfArray orderArray = (PdfArray) defaultDict.getDirectResolved("Order");
			if (orderArray == null) {
				orderArray = new PdfArray();
				defaultDict.put("Order", orderArray);
			}

			orderArray.add(layer.getDictionary());
		}

		String keyForPurpose = "ON";

		// Only visibility 0 selects OFF; every other value, for example 1 or 2, puts the layer in
		// ON.
		if (visibility == 0) {
			keyForPurpose = "OFF";
		}

		PdfArray onArray = (PdfArray) defaultDict.getDirectResolved(keyForPurpose);
		if (onArray == null) {
			onArray = new PdfArray();
			defaultDict.put(keyForPurpose, onArray);
		}

		onArray.add(layer.getDictionary());

		// Listeners receive an event carrying the new layer, fired after all catalog entries are
		// in place.
		fireDocumentEvent(new DocumentEvent(this, 2, -1, layer));

		return layer;
	}

	/**
	 * Applies the given layers to every page and removes the annotations that belong to a hidden one of them.
	 */
	void removeLayersFromPages(List<Layer> hideLayers) throws PDFException {
		// getPageCount is read on each pass; this loop only changes annotations and visible
		// layers, so the count stays fixed.
		for (int i = 0; i < getPageCount(); i++) {
			// Every page receives the same list through setVisibleLayers before its annotations
			// are examined.
			getPageAt(i).setVisibleLayers(hideLayers);

			List<AnnotationPaintable> pageAnnotaions = getPageAt(i).getAnnotationList();

			List<AnnotationPaintable> annotationRemovalList = new Vector<AnnotationPaintable>();
			// An annotation is marked for removal when its optional-content membership contains
			// one of the given layers and reports itself not visible; an annotation matching
			// several layers is added once per matching layer.
			for (AnnotationPaintable pageAnnotation : pageAnnotaions) {
				for (Layer layer : hideLayers) {
					OptionalContentMembership ocm = ((PdfAnnotation) pageAnnotation).getOptionalContent();

					if (ocm != null && ocm.containsLayer((PdfLayer) layer) && !ocm.isVisible()) {
						annotationRemovalList.add((PdfAnnotation) pageAnnotation);
					}
				}
			}

			// Removal happens after the scan, so the list being iterated is not changed mid-loop.
			getPageAt(i).removeAnnotations(annotationRemovalList);
		}
	}

	/**
	 * Appends the pages of the given document to this document.
	 */
	public void appendDocument(PdfDocument srcDoc) throws PDFException {
		// The public entry point always merges the source form fields.
		appendDocument(srcDoc, true);
	}

	void appendDocument(PdfDocument srcDoc, boolean mergeForms) throws PDFException {
		// Appending a document to itself is rejected before anything changes.
		if (srcDoc == this) {
			throw new PDFException("Cannot append the same document."); //$NON-NLS-1$
		}

		// Both documents must allow assembly; then the later PDF version of the two is kept and
		// mixing an AcroForm with XFA is rejected, all before any object is added.
		checkAppendable(this);

		checkAppendable(srcDoc);

		int oldCount = getPageCount();

		int pageCount = srcDoc.getPageCount();

		mergeVersion(srcDoc);

		checkFormCompatibility(srcDoc);

		// Fonts of this document keyed by base font and its image streams grouped by length; both
		// tables are passed to mergePageResources for every source page, together with mergedRefs.
		Hashtable<String, Object> pageStructs = collectPageStructs(this);
		Hashtable<Integer, Set<PdfRef>> allPageRefs = collectPageRefs(this);

		// Hashtable to hold imported refs
		Hashtable<PdfObject, PdfRef> mergedRefs = new Hashtable<PdfObject, PdfRef>();

		// A new intermediate Pages node holds all appended pages; its Count is set up front to the
		// source page count.
		PdfDictionary pagesDict = new PdfDictionary();
		pagesDict.put("Type", new PdfName("Pages"));

		PdfArray kidsArray = new PdfArray();
		pagesDict.put("Kids", kidsArray);
		pagesDict.put("Count", new PdfInteger(pageCount));

		PdfRef pagesRef = parser.addObject(pagesDict);

		Hashtable<PdfRef, PdfDictionary> pageDicts = new Hashtable<PdfRef, PdfDictionary>();
		for (int p = 0; p < pageCount; p++) {
			Page srcPage = srcDoc.getPageAt(p);
			// The page dictionary is duplicated and inheritResources is applied to the copy before
			// its Parent is pointed at the new Pages node.
			PdfDictionary pageDict = (PdfDictionary) srcPage.getPageDict().duplicate();
			PdfRef srcPageRef = srcPage.getPageDict().getRef();
			// Only pages with an indirect dictionary are prepared; the import loop below makes the
			// same check so the two loops stay in step.
			if (srcPageRef != null) {
				PdfResources.inheritResources(pageDict);

				// map the old parent to the new pages node
				PdfObject parentRef = pageDict.getRaw("Parent");
				// Mapping the old Parent to the new node means any other reference to the old
				// parent resolves to the new node during import.
				if (parentRef != null) {
					mergedRefs.put(parentRef, pagesRef);
				}
				pageDict.put("Parent", pagesRef);

				pageDicts.put(srcPageRef, pageDict);
			}
		}

		// Merge resources then move content
		for (int p = 0; p < pageCount; p++) {
			Page srcPage = srcDoc.getPageAt(p);
			PdfRef srcPageRef = srcPage.getPageDict().getRef();
			if (srcPageRef != null) {
				// Resources are merged before the page is imported, so mergedRefs already holds
				// whatever mergePageResources recorded when importObject copies the page.
				mergePageResources(pageStructs, allPageRefs, srcPage, mergedRefs);

				// importObject receives the source ref, the prepared duplicate and the shared
				// table; its result, the ref in this document, is appended to the new kids array.
				kidsArray.add(parser.importObject(srcPageRef, (PdfObject) pageDicts.get(srcPageRef), mergedRefs));
				if (pageLabels != null) {
					// Labels shift at each inserted position, oldCount + p; for example appending
					// 3 pages to 5 inserts at 5, 6 and 7.
					pageLabels.insertPage(oldCount + p);
				}
			}
		}

		// Hook up new pages array with existing pages array
		PdfDictionary existingPagesDict = getPagesNode();
		// With no Kids array in the existing Pages node, the kids array itself is stored as the
		// catalog's Pages entry; otherwise the new node is linked as a child and the count
		// adjusted.
		PdfArray existingKids = (PdfArray) existingPagesDict.getResolved("Kids");

		if (existingKids == null) {
			getCatalog2().put("Pages", kidsArray);
		} else {
			existingKids.add(pagesRef);

			pagesDict.put("Parent", existingPagesDict.getRef());

			// Update page count
			int newCount = CharUtils.toInt(existingPagesDict.getResolved("Count")) + pageCount;

			// For example an old Count of 10 plus 4 appended pages gives 14.
			existingPagesDict.put("Count", new PdfInteger(newCount));
		}

		// Layers are merged only when the source has OCProperties, and the layer manager reloads
		// from the catalog so the wrappers built next see the merged layers.
		if (srcDoc.getCatalog2().getResolved("OCProperties") != null) {
			mergeOptionalContent(srcDoc, mergedRefs);
			((FontLoader) getLayerContext()).getLayerManager().loadLayers(getCatalog2());
		}

		// Now that all dictionary entries are set properly, initialize page wrappers
		PageTreeWalker walker = new PageTreeWalker(pagesDict, null, (FontLoader) getLayerContext());
		// Wrappers are created only now, after parents, resources and layers are in place; each
		// receives the next index in pages.
		for (int p = 0; p < pageCount; p++) {
			Page pageWrapper = (Page) createPage(this, walker, (PdfDictionary) kidsArray.getResolved(p), pages.size());
			pages.add(pageWrapper);
		}

		// Named destinations and templates are merged using the refs imported above, then the
		// action handler and template registry are rebuilt from the updated catalog.
		NamedDestinations.mergeDestinations(getCatalog2(), srcDoc.getCatalog2(), mergedRefs);
		setActionHandler(new NamedDestinations(getCatalog2(), this));

		TemplateRegistry.mergeTemplates(getCatalog2(), srcDoc.getCatalog2(), mergedRefs);
		templateRegistry = new TemplateRegistry(getCatalog2());

		// The form merge runs only when the source has a form; mergeForms is passed through
		// unchanged.
		if (srcDoc.acroForm != null) {
			mergeAcroForm(srcDoc, mergedRefs, mergeForms);
		}

		// Compressed object storage is kept for the output when either document used it.
		parser.setCacheCompressed(parser.hasCompressedEntries() || srcDoc.parser.hasCompressedEntries());

		// JavaScript is switched on only with the default enabler, and only when this document has
		// no engine while the source has one.
		if (JavaScriptSettings.getJSEnabler() instanceof DefaultJavaScriptEnabler && getJavaScriptEngine() == null
				&& srcDoc.getJavaScriptEngine() != null) {
			setJavaScriptEnabled(true);
		}

		// Merge struct tree roots
		try {
			// Any Throwable from the structure merge, runtime errors included, is logged and
			// wrapped in a PDFException.
			mergeStructTree(kidsArray, srcDoc, mergedRefs);
		} catch (Throwable ex) {
			Diagnostics.logMessage("Error encounterd trying to merge tag structure information: " + ex.getMessage());
			throw new PDFException("Error encounterd trying to merge tag structure information", ex);
		}

		((FontLoader) getLayerContext()).getFontCacheManager().flushCache();
		((FontLoader) getLayerContext()).refreshCache();
		// After fonts are flushed and refreshed, each source attachment is embedded again; an
		// IOException for one file is logged and the rest continue.
		for (IEmbeddedFile file : srcDoc.getEmbeddedFiles()) {
			try {
				embedFile(file, false);
			} catch (IOException e) {
				Diagnostics.logError(e);
			}
		}

		// One event per appended page, with indices from oldCount up to the new size minus one.
		for (int i = oldCount; i < pages.size(); i++) {
			fireDocumentEvent(new DocumentEvent(this, 3, i));
		}

		// Source bookmarks are merged into this root, created first when missing, using mergedRefs
		// so their targets point at the imported pages.
		if (srcDoc.rootBookmark != null) {
			if (rootBookmark == null) {
				createRootBookmark();
			}

			((BookmarkNode) rootBookmark).merge((BookmarkNode) srcDoc.rootBookmark, mergedRefs, actionHandler,
					((FontLoader) getLayerContext()).getLayerManager());

			fireDocumentEvent(new DocumentEvent(this, 11, -1));
		}
	}

	/**
	 * Merges the StructTreeRoot of the source document into this document.
	 */
	private void mergeStructTree(PdfArray pagesArray, PdfDocument srcDoc, Hashtable<PdfObject, PdfRef> mergedRefs)
			throws PDFException {
		// Nothing happens when the source has no StructTreeRoot dictionary; a destination without
		// one simply imports the source tree whole further below.
		PdfDictionary destCatalog = getCatalog2();
		PdfDictionary srcCatalog = srcDoc.getCatalog2();
		PdfDictionary destStructTree = null;
		if (destCatalog.getResolved("StructTreeRoot") instanceof PdfDictionary) {
			destStructTree = (PdfDictionary) destCatalog.getResolved("StructTreeRoot");
		}
		PdfDictionary srcStructTree = null;
		if (srcCatalog.getResolved("StructTreeRoot") instanceof PdfDictionary) {
			srcStructTree = (PdfDictionary) srcCatalog.getResolved("StructTreeRoot");
		}
		if (srcStructTree == null) {
			return;
		}

		/*
		 * Update the MarkInfo dict in the catalog based on the source doc
		 */
		PdfDictionary destMarkInfo = (PdfDictionary) destCatalog.getResolved("MarkInfo");
		PdfDictionary srcMarkInfo = (PdfDictionary) srcCatalog.getResolved("MarkInfo");
		// MarkInfo rules: Marked stays true only when both documents are marked, while
		// UserProperties and Suspects become true when either document sets them. With no
		// destination MarkInfo, the source one is imported without Marked.
		if (destMarkInfo == null) {
			if (srcMarkInfo != null) {
				PdfRef newRef = parser.importObject(srcMarkInfo.getRef(), srcMarkInfo, mergedRefs);
				destCatalog.put("MarkInfo", newRef);
				PdfDictionary newMarkInfo = (PdfDictionary) newRef.resolve();
				if (newMarkInfo.getResolved("Marked") != null) {
					newMarkInfo.removeIgnoreCase("Marked");
				}
			}
		} else if (srcMarkInfo != null) {
			PdfObject destMarkedObj = destMarkInfo.getResolved("Marked");
			PdfObject srcMarkedObj = srcMarkInfo.getResolved("Marked");
			if (destMarkedObj instanceof PdfBoolean && ((PdfBoolean) destMarkedObj).getValue()
					&& (!(srcMarkedObj instanceof PdfBoolean) || !((PdfBoolean) srcMarkedObj).getValue())) {
				destMarkInfo.removeIgnoreCase("Marked");
			}
			PdfObject destUserPropsObj = destMarkInfo.getResolved("UserProperties");
			PdfObject srcUserPropsObj = srcMarkInfo.getResolved("UserProperties");
			if ((!(destUserPropsObj instanceof PdfBoolean) || !((PdfBoolean) destUserPropsObj).getValue())
					&& srcUserPropsObj instanceof PdfBoolean && ((PdfBoolean) srcUserPropsObj).getValue()) {
				destMarkInfo.put("UserProperties", new PdfBoolean(true));
			}
			PdfObject destSuspectsObj = destMarkInfo.getResolved("Suspects");
			PdfObject srcSuspectsObj = srcMarkInfo.getResolved("Suspects");
			if ((!(destSuspectsObj instanceof PdfBoolean) || !((PdfBoolean) destSuspectsObj).getValue())
					&& srcSuspectsObj instanceof PdfBoolean && ((PdfBoolean) srcSuspectsObj).getValue()) {
				destMarkInfo.put("Suspects", new PdfBoolean(true));
			}
		}

		if (destStructTree == null) {
			// The destination doesn't have a struct tree, so just import the source struct tree.
			PdfRef srcRef = srcStructTree.getRef();
			destCatalog.put("StructTreeRoot", parser.importObject(srcRef, srcStructTree, mergedRefs));
		} else {
			PdfObject destKObj = destStructTree.getResolved("K");
			// A single or missing K is wrapped in an array so source roots can be appended; the
			// raw value is kept, so an indirect element stays a reference.
			if (!(destKObj instanceof PdfArray)) {
				PdfArray newKidsArray = new PdfArray();
				if (destKObj != null) {
					newKidsArray.add(destStructTree.getRaw("K"));
				}
				destStructTree.put("K", newKidsArray);
			}
			PdfArray rootKidsArray = (PdfArray) destStructTree.getResolved("K");
			PdfObject srcKObj = srcStructTree.getResolved("K");

			// refs of the imported root elements
			List<PdfRef> rootList = new ArrayList<PdfRef>();
			// the imported roots get this tree's root as their parent
			if (srcStructTree.getRef() != null && destStructTree.getRef() != null) {
				mergedRefs.put(srcStructTree.getRef(), destStructTree.getRef());
			}

			if (srcKObj instanceof PdfArray) {
				PdfArray srcRootArray = (PdfArray) srcKObj;
				for (int index = 0; index < srcRootArray.size(); index++) {
					// Each source root element is imported under its own ref and appended both to
					// the destination K array and to rootList, which mergeClassMap later walks.
					DirectValue srcDirect = (DirectValue) srcRootArray.getResolved(index);
					PdfRef sourceRef = srcDirect.getRef();
					PdfRef destChildKRef = parser.importObject(sourceRef, srcDirect, mergedRefs);

					rootKidsArray.add(destChildKRef);
					rootList.add(destChildKRef);
				}
			} else if (srcKObj instanceof PdfDictionary) {
				PdfRef destChildKRef = parser.importObject(((PdfDictionary) srcKObj).getRef(), srcKObj, mergedRefs);
				rootKidsArray.add(destChildKRef);
				rootList.add(destChildKRef);
			}

			// The ID tree is rebuilt over all root kids, old and imported, and stored indirectly;
			// when no element has an ID the existing IDTree is left in place.
			PdfDictionary idTreeDict = buildIdTree(rootKidsArray);
			if (idTreeDict != null) {
				destStructTree.addIndirect("IDTree", idTreeDict);
			}

			// ClassMap collisions rename /C values only beneath the imported roots listed in
			// rootList.
			mergeClassMap(destStructTree, srcStructTree, rootList, mergedRefs);

			Map<Integer, PdfInteger> structKeyMapping = new HashMap<Integer, PdfInteger>();
			// Source parent tree keys are renumbered after this tree's last key; the same mapping
			// then rewrites StructParents and StructParent on the appended pages, their
			// annotations and their XObjects.
			int newParentTreeKey = mergeParentTree(destStructTree, srcStructTree, mergedRefs, structKeyMapping);
			destStructTree.put("ParentTreeNextKey", new PdfInteger(newParentTreeKey));
			remapStructParents(pagesArray, structKeyMapping);

			// RoleMap merging keeps this document's value whenever a role is defined differently
			// in both.
			mergeRoleMap(destStructTree, srcStructTree, mergedRefs);
		}
	}

	private void mergeClassMap(PdfDictionary destStructTree, PdfDictionary srcStructTree, List<PdfRef> rootList,
			Hashtable<PdfObject, PdfRef> mergedRefs) throws PDFException {
		// Without a source ClassMap nothing changes; without a destination one the source map is
		// imported whole.
		PdfDictionary destClassMap = (PdfDictionary) destStructTree.getResolved("ClassMap");
		PdfDictionary srcClassMap = (PdfDictionary) srcStructTree.getResolved("ClassMap");
		if (srcClassMap != null) {
			if (destClassMap != null) {
				int uid = 0;
				Map<String, String> nameMap = new HashMap<String, String>();
				Enumeration<?> srcCMKeys = srcClassMap.keys();
				while (srcCMKeys.hasMoreElements()) {
					String srcKey = (String) srcCMKeys.nextElement();
					String finalKey = srcKey;
					// A clashing class name gets a numeric prefix: with Bold already present the
					// source Bold becomes 0.Bold, or 1.Bold if 0.Bold is taken too. uid is not
					// reset between keys, so a later clash continues from the last number used.
					if (destClassMap.getResolved(srcKey) != null) {
						finalKey = uid + "." + srcKey;
						while (destClassMap.getResolved(finalKey) != null) {
							uid++;
							finalKey = uid + "." + srcKey;
						}
						nameMap.put(srcKey, finalKey);
					}

					try {
						DirectValue srcDict = srcClassMap.getAs(srcKey, DirectValue.class);
						// an indirect entry keeps its reference
						PdfRef keyRef = null;
						if (srcClassMap.getRaw(srcKey) instanceof PdfRef) {
							keyRef = srcDict.getRef();
						}
						destClassMap.put(finalKey, parser.importObject(keyRef, srcDict, mergedRefs));
					} catch (ObjectTypeException ex) {
						Diagnostics.logError(ex);
					}
				}

				// Renamed class names are applied only to the imported structure elements,
				// recursing from each of their roots.
				for (int i = 0; i < rootList.size(); i++) {
					remapClassNames((PdfDictionary) rootList.get(i).resolve(), nameMap);
				}
				return;
			}
			destStructTree.put("ClassMap", parser.importObject(srcClassMap.getRef(), srcClassMap, mergedRefs));
		}
	}

	/**
	 * Remaps the /C entries that match an entry in the name map, recursing down the tree.
	 */
	private void remapClassNames(PdfDictionary srcRootDict, Map<String, String> nameMap) throws PDFException {
		// /C may be one name or an array; only names present in nameMap change. With nameMap {Bold
		// -> 0.Bold}, /C [/Bold /Red] becomes [/0.Bold /Red].
		PdfObject cValue = srcRootDict.getResolved("C");
		if (cValue instanceof PdfName) {
			String remappedName = nameMap.get(((PdfName) cValue).getValue());
			if (remappedName != null) {
				srcRootDict.put("C", new PdfName(remappedName));
			}
		} else if (cValue instanceof PdfArray) {
			PdfArray cArray = (PdfArray) cValue;
			for (int i = 0; i < cArray.size(); i++) {
				PdfObject element = cArray.get(i);
				if (element instanceof PdfName) {
					String remappedName = nameMap.get(((PdfName) element).getValue());
					if (remappedName != null) {
						cArray.set(i, new PdfName(remappedName));
					}
				}
			}
		}

		// Children in K are followed whether K is a single dictionary or an array; array entries
		// that are not dictionaries are skipped.
		PdfObject kObj = srcRootDict.getResolved("K");
		if (kObj instanceof PdfArray) {
			PdfArray kArray = (PdfArray) kObj;
			for (int i = 0; i < kArray.size(); i++) {
				PdfObject element = kArray.getResolved(i);
				if (element instanceof PdfDictionary) {
					remapClassNames((PdfDictionary) element, nameMap);
				}
			}
			return;
		}
		if (kObj instanceof PdfDictionary) {
			remapClassNames((PdfDictionary) kObj, nameMap);
		}
	}

	private PdfDictionary buildIdTree(PdfArray rootArray) throws PDFException {
		// Collects every ID under the given roots, sorts them by name and writes a flat Names
		// array alternating name and ref.
		List<NameEntry> nameList = new ArrayList<NameEntry>();
		for (int index = 0; index < rootArray.size(); index++) {
			collectIdEntries((PdfDictionary) rootArray.getResolved(index), nameList);
		}

		if (nameList.size() > 0) {
			Collections.sort(nameList);
			// If there are duplicate names, renumber all the entries in order.
			boolean hasNoDuplicatesFlag = true;
			// Duplicates are found by comparing neighbours after sorting, so one pass suffices.
			String name = nameList.get(0).name;
			for (int i = 1; i < nameList.size(); i++) {
				String nextName = nameList.get(i).name;
				if (name.equals(nextName)) {
					hasNoDuplicatesFlag = false;
					break;
				}
				name = nextName;
			}
			if (!hasNoDuplicatesFlag) {
				for (int i = 0; i < nameList.size(); i++) {
					NameEntry entry = nameList.get(i);
					// Renumbered names are decimal strings given in sorted order and also written
					// back into each element's ID; twelve entries become 0 to 11.
					String newName = i + "";
					entry.name = newName;
					((PdfDictionary) entry.ref.resolve()).put("ID", new PdfByteString(newName));
				}
				// A second sort is needed because text order differs from number order: "10" and
				// "11" sort before "2".
				Collections.sort(nameList);
			}

			PdfArray namesArray = new PdfArray();
			for (int i = 0; i < nameList.size(); i++) {
				NameEntry entry = nameList.get(i);
				namesArray.add(new PdfByteString(entry.name));
				namesArray.add(entry.ref);
			}

			PdfDictionary nameTreeDict = new PdfDictionary();
			nameTreeDict.put("Names", namesArray);
			return nameTreeDict;
		}
		// Null means no element had an ID; the caller then leaves IDTree alone.
		return null;
	}

	/**
	 * Populates the name list with the IDs and refs in the structure element tree.
	 */
	private void collectIdEntries(PdfDictionary kDict, List<NameEntry> nameList) throws PDFException {
		// An element counts only when it has an ID and is an indirect object, since the tree
		// stores refs.
		PdfByteString id = (PdfByteString) kDict.getResolved("ID");
		PdfRef ref = kDict.getRef();

		if (id != null && ref != null) {
			nameList.add(new NameEntry(id.getString(), ref));
		}

		PdfObject kObj = kDict.getResolved("K");
		if (kObj instanceof PdfArray) {
			PdfArray kArray = (PdfArray) kObj;
			for (int j = 0; j < kArray.size(); j++) {
				PdfObject element = kArray.getResolved(j);
				if (element instanceof PdfDictionary) {
					PdfDictionary dict = (PdfDictionary) element;
					PdfObject typeObj = dict.getResolved("Type");
					// only recurse into structure elements
					if (typeObj == null || typeObj.equalsString("StructElem")) {
						collectIdEntries(dict, nameList);
					}
				}
			}
			return;
		}
		if (kObj instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) kObj;
			PdfObject typeObj = dict.getResolved("Type");
			if (typeObj == null || typeObj.equalsString("StructElem")) {
				collectIdEntries(dict, nameList);
			}
		}
	}

	/**
	 * Merges the role maps if they exist.
	 */
	private void mergeRoleMap(PdfDictionary destStructTree, PdfDictionary srcStructTree,
			Hashtable<PdfObject, PdfRef> mergedRefs) throws PDFException {
		// Without a source RoleMap nothing changes; without a destination one the source map is
		// imported whole.
		PdfDictionary srcRoleMap = (PdfDictionary) srcStructTree.getResolved("RoleMap");
		if (srcRoleMap != null) {
			PdfDictionary destRoleMap = (PdfDictionary) destStructTree.getResolved("RoleMap");
			if (destRoleMap != null) {
				// importReferences runs on the source map with mergedRefs before any value is
				// copied over.
				parser.importReferences(srcRoleMap, mergedRefs);

				Enumeration<?> srcRMKeys = srcRoleMap.keys();
				while (srcRMKeys.hasMoreElements()) {
					String key = (String) srcRMKeys.nextElement();
					// Missing roles are added; a role present in both with different values is
					// only logged, so this document's mapping wins.
					if (destRoleMap.getResolved(key) == null) {
						destRoleMap.put(key, srcRoleMap.getResolved(key));
						continue;
					}
					PdfObject destValue = destRoleMap.getResolved(key);
					PdfObject srcValue = srcRoleMap.getResolved(key);
					if (!destValue.equals(srcValue)) {
						Diagnostics.logMessage("RoleMaps contain conflicting values for role " + key
								+ ". Dest value is " + destValue + " and Source value is " + srcValue
								+ ". Ignoring source value");
					}
				}
				return;
			}
			destStructTree.put("RoleMap", parser.importObject(srcRoleMap.getRef(), srcRoleMap, mergedRefs));
		}
	}

	/**
	 * Renumbers the struct parent entries of the pages, their annotations and their XObjects to match the new keys.
	 */
	private void remapStructParents(PdfArray pagesArray, Map<Integer, PdfInteger> structKeyMapping) throws PDFException {
		// xobjectSet is shared across all pages, so an XObject used on several pages is remapped
		// once; a second pass would look up an already new key as if it were old.
		Set<PdfRef> xobjectSet = new HashSet<PdfRef>();
		for (int pageIndex = 0; pageIndex < pagesArray.size(); pageIndex++) {
			PdfDictionary pageDict = (PdfDictionary) pagesArray.getResolved(pageIndex);
			PdfInteger pageStructParent = (PdfInteger) pageDict.getResolved("StructParents");
			if (pageStructParent != null) {
				// Keys are looked up by their old value; with mapping {0 -> 7}, StructParents 0
				// becomes 7, and a key with no mapping is removed.
				PdfInteger newIntegerKey = structKeyMapping.get(new Integer(pageStructParent.getValue()));
				// without a mapping the entry would point to a non-existent entry
				if (newIntegerKey == null) {
					pageDict.removeExact("StructParents");
				} else {
					pageDict.put("StructParents", newIntegerKey);
				}
			}
			PdfArray annotsArray = (PdfArray) pageDict.getResolved("Annots");
			if (annotsArray != null) {
				for (int annotIndex = 0; annotIndex < annotsArray.size(); annotIndex++) {
					PdfDictionary annotDict = (PdfDictionary) annotsArray.getResolved(annotIndex);
					// Annotations use the singular StructParent; unmapped keys are removed just as
					// for pages.
					PdfInteger annotStructParent = (PdfInteger) annotDict.getResolved("StructParent");
					if (annotStructParent != null) {
						PdfInteger newIntegerKey = structKeyMapping.get(new Integer(annotStructParent.getValue()));
						if (newIntegerKey == null) {
							annotDict.removeExact("StructParent");
						} else {
							annotDict.put("StructParent", newIntegerKey);
						}
					}
				}
			}
			// XObjects are reached through each page's own Resources dictionary.
			PdfDictionary pageResDict = (PdfDictionary) pageDict.getResolved("Resources");
			if (pageResDict != null) {
				remapXObjectParents(pageResDict, structKeyMapping, xobjectSet);
			}
		}
	}

	/**
	 * Merges the ParentTrees, filling the key mapping from source keys to new keys.
	 * 
	 * @return the next free struct parent key
	 */
	private int mergeParentTree(PdfDictionary destStructTree, PdfDictionary srcStructTree,
			Hashtable<PdfObject, PdfRef> mergedRefs, Map<Integer, PdfInteger> globalKeyMap) throws PDFException {
		// A missing ParentTree is created with an empty Nums array.
		PdfDictionary parentTreeDict = (PdfDictionary) destStructTree.getResolved("ParentTree");
		if (parentTreeDict == null) {
			parentTreeDict = new PdfDictionary();
			parentTreeDict.put("Nums", new PdfArray());
			destStructTree.put("ParentTree", parentTreeDict);
		}

		PdfArray numsArray = null;
		PdfArray kidsArray = (PdfArray) parentTreeDict.getResolved("Kids");
		PdfInteger nextKey;

		if (kidsArray != null) {
			// The last kid holds the largest key; attach a new kid after it
			nextKey = (PdfInteger) ((PdfArray) ((PdfDictionary) kidsArray.getResolved(kidsArray.size() - 1))
					.getResolved("Limits")).get(1);
			parentTreeDict = new PdfDictionary();
			numsArray = new PdfArray();
			parentTreeDict.put("Nums", numsArray);
			// For example, when the last kid's Limits is [0 9], a new kid with Limits starting at
			// 10 is appended and the source entries go into its Nums.
			int largestKey = nextKey.intValue() + 1;
			PdfArray lowestLimitsArray = new PdfArray();
			lowestLimitsArray.add(new PdfInteger(largestKey));
			parentTreeDict.put("Limits", lowestLimitsArray);
			kidsArray.add(parentTreeDict);
		} else {
			try {
				// A Nums entry of the wrong type is logged and replaced with an empty array below.
				numsArray = parentTreeDict.getAs("Nums", PdfArray.class);
			} catch (ObjectTypeException ex) {
				Diagnostics.logError(new RuntimeException("illegal Nums entry. Nums wasn't an array"));
			}
			if (numsArray == null) {
				numsArray = new PdfArray();
				parentTreeDict.put("Nums", numsArray);
			}
			// Nums alternates key and value, so the second-to-last element is the highest key when
			// keys ascend; with an empty Nums the start is -1, so numbering begins at 0.
			if (numsArray.size() >= 2) {
				nextKey = (PdfInteger) numsArray.get(numsArray.size() - 2);
			} else {
				nextKey = new PdfInteger(-1);
			}
		}
		int nextStructKey = nextKey.getValue();
		// Example: Nums [0 a 1 b 2 c] gives nextKey 2, so the first source key maps to 3.
		nextStructKey++;

		PdfDictionary srcParentTree = (PdfDictionary) srcStructTree.getResolved("ParentTree");
		List<PdfArray> srcNumsList = new ArrayList<PdfArray>();
		if (srcParentTree != null) {
			// Source leaf Nums arrays are gathered in Kids order, however deep the tree is.
			collectNumArrays(srcParentTree, srcNumsList);
		}
		for (int numsArrayEntry = 0; numsArrayEntry < srcNumsList.size(); numsArrayEntry++) {
			PdfArray srcNumsArray = srcNumsList.get(numsArrayEntry);
			for (int srcNumsIndex = 0; srcNumsIndex < srcNumsArray.size(); srcNumsIndex += 2) {
				PdfObject srcKeyObj = srcNumsArray.get(srcNumsIndex);
				// Each integer key gets the next free number in order of appearance, so source
				// keys 5 and 9 could become 3 and 4; non-integer keys and their values are
				// skipped.
				if (srcKeyObj instanceof PdfInteger) {
					PdfInteger srcKey = (PdfInteger) srcKeyObj;
					PdfInteger destKey = new PdfInteger(nextStructKey++);
					globalKeyMap.put(new Integer(srcKey.getValue()), destKey);
					PdfObject srcEntry = srcNumsArray.get(srcNumsIndex + 1);
					PdfObject destEntry = null;
					// Indirect values are imported as objects; direct arrays or dictionaries have
					// their inner refs imported and are then duplicated.
					if (srcEntry instanceof PdfRef) {
						PdfRef srcRef = (PdfRef) srcEntry;
						destEntry = parser.importObject(srcRef, srcRef.resolve(), mergedRefs);
					} else if (srcEntry instanceof DirectValue) {
						parser.importReferences(srcEntry, mergedRefs);
						destEntry = ((DirectValue) srcEntry).duplicate();
					}

					numsArray.add(destKey);
					numsArray.add(destEntry);
				}
			}
		}
		// In the Kids case this is the new kid's Limits, and its second entry receives the last
		// key handed out.
		PdfArray limitsArray = (PdfArray) parentTreeDict.getResolved("Limits");
		if (limitsArray != null) {
			limitsArray.set(1, new PdfInteger(nextStructKey - 1));
		}

		// The result is one past the last key used, which the caller stores as ParentTreeNextKey;
		// keys 3 and 4 used gives 5.
		return nextStructKey;
	}

	private void collectNumArrays(PdfDictionary ptDict, List<PdfArray> numsArrays) throws PDFException {
		// A node with Nums is treated as a leaf and its Kids are not followed; otherwise each kid
		// is visited in order.
		PdfArray nums = (PdfArray) ptDict.getResolved("Nums");
		if (nums != null) {
			numsArrays.add(nums);
			return;
		}
		PdfArray kidsArray = (PdfArray) ptDict.getResolved("Kids");
		if (kidsArray == null) {
			return;
		}
		for (int i = 0; i < kidsArray.size(); i++) {
			collectNumArrays((PdfDictionary) kidsArray.getResolved(i), numsArrays);
		}
	}

	private void remapXObjectParents(PdfDictionary pageResDict, Map<Integer, PdfInteger> structKeyMap,
			Set<PdfRef> xobjectSet) throws PDFException {
		PdfDictionary pageXObjects = (PdfDictionary) pageResDict.getResolved("XObject");
		if (pageXObjects != null) {
			Enumeration<?> xobjectsEnum = pageXObjects.keys();
			while (xobjectsEnum.hasMoreElements()) {
				// Raw values are read so that indirect XObjects can be tracked by ref in
				// xobjectSet.
				PdfObject xObject = pageXObjects.getRaw((String) xobjectsEnum.nextElement());
				PdfDictionary xDict = null;

				// indirect XObjects are only processed once
				if (xObject instanceof PdfRef) {
					PdfRef xRef = (PdfRef) xObject;
					if (!xobjectSet.contains(xRef)) {
						xobjectSet.add(xRef);
						xDict = (PdfDictionary) xRef.resolve();
					}
				} else if (xObject instanceof PdfDictionary) {
					xDict = (PdfDictionary) xObject;
				}

				if (xDict != null) {
					// Both the singular and the plural key are remapped; a key without a mapping
					// is removed.
					PdfInteger structParentKey = (PdfInteger) xDict.getResolved("StructParent");
					if (structParentKey != null) {
						PdfInteger newKey = structKeyMap.get(new Integer(structParentKey.intValue()));
						if (newKey == null) {
							xDict.removeExact("StructParent");
						} else {
							xDict.put("StructParent", newKey);
						}
					}

					PdfInteger structParent = (PdfInteger) xDict.getResolved("StructParents");
					if (structParent != null) {
						PdfInteger newKey = structKeyMap.get(new Integer(structParent.intValue()));
						if (newKey == null) {
							xDict.removeExact("StructParents");
						} else {
							xDict.put("StructParents", newKey);
						}
					}

					// Nested Resources are followed recursively, so forms inside forms are
					// remapped too, and indirect XObjects already in xobjectSet are not resolved
					// again, which also stops reference cycles.
					PdfDictionary resDict = (PdfDictionary) xDict.getResolved("Resources");
					if (resDict != null) {
						remapXObjectParents(resDict, structKeyMap, xobjectSet);
					}
				}
			}
		}
	}

	/**
	 * Merges the optional content properties of the source document into this document.
	 */
	void mergeOptionalContent(PdfDocument srcDoc, Hashtable<PdfObject, PdfRef> mergedRefs) throws PDFException {
		// Without destination OCProperties the source dictionary is duplicated and imported as a
		// whole.
		if (getCatalog2().getResolved("OCProperties") == null) {
			PdfObject srcOcObj = srcDoc.getCatalog2().getResolved("OCProperties");
			if (srcOcObj instanceof PdfDictionary) {
				PdfDictionary srcOcDict = (PdfDictionary) srcOcObj;
				PdfDictionary ocCopy = (PdfDictionary) srcOcDict.duplicate();
				PdfRef ocRef = parser.importObject(srcOcDict.getRef(), ocCopy, mergedRefs);
				getCatalog2().put("OCProperties", ocRef);
			}
		} else {
			PdfObject destOcObj = getCatalog2().getResolved("OCProperties");
			PdfObject srcOcObj = srcDoc.getCatalog2().getResolved("OCProperties");
			if (destOcObj instanceof PdfDictionary && srcOcObj instanceof PdfDictionary) {
				PdfDictionary destOcDict = (PdfDictionary) destOcObj;
				PdfDictionary srcOcDict = (PdfDictionary) srcOcObj;
				PdfObject destOcgs = destOcDict.getResolved("OCGs");
				PdfObject srcOcgs = srcOcDict.getResolved("OCGs");
				// Otherwise source groups are appended only when both sides have an OCGs array;
				// each group is duplicated and imported, and mergeOcConfig then looks up source
				// entries in mergedRefs.
				if (destOcgs != null && destOcgs instanceof PdfArray && srcOcgs != null && srcOcgs instanceof PdfArray) {
					PdfArray destOcgArray = (PdfArray) destOcgs;
					PdfArray srcOcgArray = (PdfArray) srcOcgs;
					for (int i = 0; i < srcOcgArray.size(); i++) {
						PdfObject ocg = srcOcgArray.getResolved(i);
						if (ocg instanceof PdfDictionary) {
							PdfDictionary ocgDict = (PdfDictionary) ocg;
							destOcgArray.add(parser.importObject(ocgDict.getRef(), ocgDict.duplicate(), mergedRefs));
						}
					}
					mergeOcConfig(destOcDict.getResolved("D"), srcOcDict.getResolved("D"), mergedRefs);
				}
			}
		}
	}

	private void mergeOcConfig(PdfObject destConfig, PdfObject srcConfig, Hashtable<PdfObject, PdfRef> mergedRefs)
			throws PDFException {
		// Only ON, OFF and Order of the two default configurations are merged; other entries of
		// the source D are left out.
		if (destConfig != null && destConfig instanceof PdfDictionary && srcConfig != null
				&& srcConfig instanceof PdfDictionary) {
			PdfDictionary destDict = (PdfDictionary) destConfig;
			PdfDictionary srcDict = (PdfDictionary) srcConfig;
			mergeOcArray(destDict, srcDict, "ON", mergedRefs);
			mergeOcArray(destDict, srcDict, "OFF", mergedRefs);
			mergeOcArray(destDict, srcDict, "Order", mergedRefs);
		}
	}

	private void mergeOcArray(PdfDictionary destDict, PdfDictionary srcDict, String key,
			Hashtable<PdfObject, PdfRef> mergedRefs) throws PDFException {
		PdfObject destObj = destDict.getResolved(key);
		PdfObject srcObj = srcDict.getResolved(key);
		if (srcObj != null && srcObj instanceof PdfArray) {
			PdfArray srcArray = (PdfArray) srcObj;
			if (srcArray.size() > 0) {
				PdfArray destArray;
				if (destObj != null && destObj instanceof PdfArray) {
					destArray = (PdfArray) destObj;
				} else {
					destArray = new PdfArray();
					destDict.put(key, destArray);
				}
				for (int i = 0; i < srcArray.size(); i++) {
					// Only entries found in mergedRefs are appended, so a source item that was
					// never imported is dropped; an empty source array changes nothing.
					PdfRef mapped = mergedRefs.get(srcArray.get(i));
					if (mapped != null) {
						destArray.add(mapped);
					}
				}
			}
		}
	}

	/**
	 * Checks that the forms of both documents can be merged.
	 */
	private void checkFormCompatibility(PdfDocument srcDoc) throws PDFException {
		// Two plain AcroForms may merge; either side carrying XFA while the other has an AcroForm
		// is refused.
		if (srcDoc.acroForm != null) {
			if (acroForm != null) {
				if (srcDoc.acroForm.hasXfaData()) {
					throw new PDFException("Invalid merge: Target document has AcroForm and source document contains XFA");
				}

				if (acroForm.hasXfaData()) {
					throw new PDFException("Invalid merge: Target document contains XFA and source document has AcroForm");
				}
			} else if (srcDoc.acroForm.hasXfaData()) {
				// When only the source has a form and it holds XFA, a new form is created here
				// carrying the same XFA object.
				PdfObject xfaObj = srcDoc.acroForm.getDictionary().getResolved("XFA");

				if (xfaObj != null) {
					createAcroForm().getDictionary().addIndirect("XFA", xfaObj);
				}
			}
		}
	}

	/**
	 * Appends the GIF image read from the stream as a new page.
	 */
	public void addGifStream(InputStream is, int dpi) throws PDFException, IOException {
		// Uses compression 4, the same value the PNG and TIFF paths use by default.
		addGifStream(is, dpi, 4);
	}

	private void addGifStream(InputStream is, int dpi, int compression) throws PDFException, IOException {
		// Assembly permission is checked before the stream is read.
		checkAppendable(this);

		// The first registered ImageIO reader for the suffix is used and only image 0 is read, so
		// later frames of a multi-frame GIF are not added.
		Iterator iter = ImageIO.getImageReadersBySuffix("gif");
		if (!iter.hasNext()) {
			throw new PDFException("no reader for for GIF files.");
		}
		ImageReader reader = (ImageReader) iter.next();
		reader.setInput(ImageIO.createImageInputStream(is));

		ImageData d = new ImageData(reader.read(0), dpi, dpi, compression, 0.0f);

		// The page size in points is the image size in inches times 72; at 72 dpi a 300-pixel side
		// gives a 300-point side.
		Page newPage = new Page(this, d.getWidthInches() * 72.0, d.getHeightInches() * 72.0);
		newPage.drawImageXObject(d);

		addPage(newPage, -1);
	}

	/**
	 * Appends the GIF file as a new page.
	 */
	public void addGifFile(String fileName, int dpi) throws PDFException, IOException {
		addGifFile(fileName, dpi, 4);
	}

	public void addGifFile(String fileName, int dpi, int compression) throws PDFException, IOException {
		File gifFile = new File(fileName);
		// The existence check yields a PDFException naming the file instead of a
		// FileNotFoundException.
		if (!gifFile.exists()) {
			throw new PDFException("File not found: " + gifFile);
		}

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(fileName);
			addGifStream(stream, dpi, compression);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Appends the image file as a new page; the format is taken from the file extension.
	 */
	public void addImageFile(File imageFile) throws PDFException, IOException {
		String fileExt = FileExtensions.getExtension(imageFile);

		// The extension is checked case-insensitively, so "PNG" passes as png; a missing or
		// unknown extension ends in a PDFException.
		if (fileExt != null && SupportedFormats.EXTENSIONS.contains(fileExt.toLowerCase())) {
			InputStream stream = null;
			try {
				stream = new BufferedInputStream(new FileInputStream(imageFile));
				addImageStream(stream, fileExt);
				// Closing and then nulling on success keeps the finally block from closing twice;
				// on failure the finally block closes the stream.
				stream.close();
				stream = null;
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			return;
		}
		throw new PDFException("File extension is unknown: " + imageFile.getName());
	}

	/**
	 * Appends the image read from the stream as a new page.
	 * 
	 * @param formatName
	 *            image format: jpg, jpe, jpeg, tif, tiff, png or gif
	 */
	public void addImageStream(InputStream is, String formatName) throws IOException, PDFException {
		// Format names are accepted in any case; the supported-list check runs before dispatch,
		// and the final else catches a listed name with no handler.
		if (formatName == null || !SupportedFormats.EXTENSIONS.contains(formatName.toLowerCase())) {
			throw new PDFException("Unrecognized format name: " + formatName);
		}

		if ("jpg".equalsIgnoreCase(formatName) || "jpe".equalsIgnoreCase(formatName)
				|| "jpeg".equalsIgnoreCase(formatName)) {
			addJpegStream(is);
		} else if ("tif".equalsIgnoreCase(formatName) || "tiff".equalsIgnoreCase(formatName)) {
			addTiffStream(is);
		} else if ("png".equalsIgnoreCase(formatName)) {
			addPngStream(is);
		} else if ("gif".equalsIgnoreCase(formatName)) {
			// GIF streams reached from here are always treated as 72 dpi.
			addGifStream(is, 72);
		} else {
			throw new PDFException("Unrecognized format name: " + formatName);
		}
	}

	/**
	 * Appends the JPEG image read from the stream as a new page.
	 */
	public void addJpegStream(InputStream is) throws PDFException, IOException {
		// Size comes from the resolution read with the image; 1200 by 1800 pixels at 300 dpi gives
		// a 288 by 432 point page.
		ImageData d = ImageData.read(is);
		Page newPage = new Page(this, d.getWidthInches() * 72.0, d.getHeightInches() * 72.0);
		newPage.drawImageXObject(d);
		addPage(newPage, -1);
	}

	/**
	 * Appends the JPEG file as a new page.
	 */
	public void addJpegFile(String fileName) throws PDFException, IOException {
		File inputFile = new File(fileName);

		if (!inputFile.exists()) {
			throw new PDFException("File not found: " + fileName);
		}

		ImageData d = ImageData.read(inputFile);
		Page newPage = new Page(this, d.getWidthInches() * 72.0, d.getHeightInches() * 72.0);
		newPage.drawImageXObject(d);
		addPage(newPage, -1);
	}

	/**
	 * Appends the image file as a new page, using the given resolution.
	 */
	public void addScaledImageFile(String fileName, int dpi) throws PDFException, IOException {
		File inputFile = new File(fileName);

		if (!inputFile.exists()) {
			throw new PDFException("File not found: " + fileName);
		}

		ImageData d = ImageData.read(inputFile);
		// The given dpi replaces the stored resolution before the size is taken; 1700 pixels at
		// 200 dpi gives 612 points.
		d.setDpi(dpi, dpi);

		Page newPage = new Page(this, d.getWidthInches() * 72.0, d.getHeightInches() * 72.0);
		newPage.drawImageXObject(d);
		addPage(newPage, -1);
	}

	/**
	 * Appends a blank page with the specified size, in points.
	 */
	public Page addBlankPage(double width, double height) throws PDFException {
		// Width and height are in points; the page is appended and its wrapper returned for
		// drawing.
		Page newPage = new Page(this, width, height);
		addPage(newPage, -1);
		return newPage;
	}

	/**
	 * Appends a copy of the given page to this document.
	 */
	public Page appendPage(Page page) throws PDFException {
		return appendPage(page, true);
	}

	Page appendPage(Page page, boolean mergeForms) throws PDFException {
		// Same checks as appendDocument, but resources are merged for one page and insertPage
		// appends it with index -1.
		checkAppendable(this);
		checkAppendable(page.getDocument());
		mergeVersion(page.getDocument());
		checkFormCompatibility(page.getDocument());

		Hashtable<PdfObject, PdfRef> mergedRefs = new Hashtable<PdfObject, PdfRef>();
		mergePageResources(collectPageStructs(this), collectPageRefs(this), page, mergedRefs);

		Page pageWrapper = insertPage(page, -1, mergedRefs, mergeForms);

		if (pageLabels != null) {
			// Labels shift at the new last index.
			pageLabels.insertPage(getPageCount() - 1);
		}

		((FontLoader) getLayerContext()).getFontCacheManager().flushCache();
		((FontLoader) getLayerContext()).refreshCache();

		fireDocumentEvent(new DocumentEvent(this, 3, pages.size() - 1));

		return pageWrapper;
	}

	/**
	 * Appends the PNG image read from the stream as a new page, using the resolution stored in the image.
	 */
	public void addPngStream(InputStream is) throws PDFException, IOException {
		Iterator iter = ImageIO.getImageReadersBySuffix("png");
		if (!iter.hasNext()) {
			throw new PDFException("no reader for for PNG files.");
		}
		ImageReader reader = (ImageReader) iter.next();
		reader.setInput(ImageIO.createImageInputStream(is));

		// defaults for when no resolution is present
		double dpiX = 72.0;
		double dpiY = 72.0;

		// Resolution is read from the pHYs node of the standard PNG metadata tree when that node
		// is present.
		NodeList physList = ((Element) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0"))
				.getElementsByTagName("pHYs");
		if (physList != null && physList.getLength() > 0) {
			Element physel = (Element) physList.item(0);
			int pixelsX = CharUtils.intOr((Object) physel.getAttribute("pixelsPerUnitXAxis"), 72);
			int pixelsY = CharUtils.intOr((Object) physel.getAttribute("pixelsPerUnitYAxis"), 72);

			double xDpi;
			double yDpi;

			// Per-meter counts are converted to inches: 3780 pixels per meter / 100 * 2.54 is
			// about 96 dpi. Without the meter unit the raw count is used as dpi.
			if ("meter".equalsIgnoreCase(physel.getAttribute("unitSpecifier"))) {
				xDpi = pixelsX / 100.0 * 2.54;
				yDpi = pixelsY / 100.0 * 2.54;
			} else {
				xDpi = pixelsX;
				yDpi = pixelsY;
			}

			// Zero or negative results fall back to 72.
			dpiX = xDpi <= 0.0 ? 72.0 : xDpi;
			dpiY = yDpi <= 0.0 ? 72.0 : yDpi;
		}

		// The dpi values are truncated to int, so 96.012 becomes 96.
		ImageData data = new ImageData(reader.read(0), (int) dpiX, (int) dpiY, 4, 0.0F);
		Page newPage = new Page(this, data.getWidthInches() * 72.0, data.getHeightInches() * 72.0);
		newPage.drawImageXObject(data);

		addPage(newPage, -1);
	}

	/**
	 * Appends the PNG file as a new page.
	 */
	public void addPngFile(String fileName) throws PDFException, IOException {
		File pngFile = new File(fileName);
		if (!pngFile.exists()) {
			throw new PDFException("File not found: " + fileName);
		}

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(pngFile);
			addPngStream(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Appends the image read from the stream as a new page, using the given resolution.
	 */
	public void addScaledImageStream(InputStream is, int dpi) throws IOException, PDFException {
		checkAppendable(this);
		ImageData d = ImageData.readRaw(is);
		d.setDpi(dpi, dpi);

		// Page size is pixels times 72 over dpi; 2550 by 3300 pixels at 300 dpi gives 612 by 792
		// points.
		Page newPage = new Page(this, d.getPixelWidth() * 72 / dpi, d.getPixelHeight() * 72 / dpi);

		newPage.drawImageXObject(d);

		addPage(newPage, -1);
	}

	/**
	 * Appends the image as a new page of the given size, in points; the image resolution is 72 DPI.
	 */
	public void addBufferedImage(BufferedImage image, double pageWidth, double pageHeight, int compression)
			throws PDFException, IOException {
		// The image is registered at 72 dpi with quality 0.8, but the page takes the sizes given,
		// in points, whatever the image's pixel size.
		ImageData iData = new ImageData(image, 72, 72, compression, 0.8f);

		Page bPage = new Page(this, pageWidth, pageHeight);

		bPage.drawImageXObject(iData);
		addPage(bPage, -1);
	}

	/**
	 * Appends the image as a new page sized from the image and the given resolution.
	 * 
	 * @param colorMode
	 *            0 keeps the image as is, 2 converts it to gray, any other value to black and white
	 */
	public void addBufferedImageScaled(BufferedImage image, int compression, int colorMode, int dpi)
			throws PDFException, IOException {
		BufferedImage bufferedImage;
		// Any non-zero color mode redraws the image into a new binary or gray image of the same
		// size, so the conversion is done by Java2D drawing.
		if (colorMode != 0) {
			int imageType = BufferedImage.TYPE_BYTE_BINARY;
			if (colorMode == 2) {
				imageType = BufferedImage.TYPE_BYTE_GRAY;
			}
			bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), imageType);
			bufferedImage.createGraphics().drawImage(image, 0, 0, null);
		} else {
			bufferedImage = image;
		}

		ImageData iData = new ImageData(bufferedImage, dpi, dpi, compression, 0.8f);

		// Page sides are 72 * pixels / dpi; 600 pixels at 150 dpi gives 288 points.
		Page bPage = new Page(this, 72.0F * bufferedImage.getWidth() / dpi, 72.0F * bufferedImage.getHeight() / dpi);

		bPage.drawImageXObject(iData);
		addPage(bPage, -1);
	}

	/**
	 * Appends the text read from the stream as a sequence of pages, using the given settings.
	 */
	public void addTextStream(InputStream is, TextToPDFSettings settings) throws PDFException {
		checkAppendable(this);

		try {
			Font f = settings.getFont();
			Character pageBreakChar = settings.getPageBreakChar();

			BufferedImage bgnd = null;
			AffineTransform scale = null;

			// The background is loaded once and scaled to the page: page width over image width
			// and page height over image height, for example 612 / 1224 = 0.5.
			if (settings.isUseBackground() && settings.getBgndFile() != null
					&& settings.getBgndFile().trim().length() > 0) {
				File bgndFile = new File(settings.getBgndFile());
				if (!bgndFile.exists()) {
					throw new PDFException("Background file missing: " + bgndFile.getName());
				}
				bgnd = ImageIO.read(bgndFile);
				scale = AffineTransform.getScaleInstance(settings.getPageWidth() / bgnd.getWidth(),
						settings.getPageHeight() / bgnd.getHeight());
			}

			Page newPage = null;
			Graphics2D g = null;
			FontMetrics fm = null;
			float y = (float) settings.getMarginTop();

			List<String> textLines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, settings.getCharset()));

			// textLines acts as a queue of text still to place, seeded with the first line; a null
			// first line, from empty input, ends the loop without creating a page.
			textLines.add(reader.readLine());

			String line1;
			while (!textLines.isEmpty() && (line1 = textLines.remove(0)) != null) {
				// If necessary, create a page
				if (newPage == null) {
					// A page is created only when text is about to be placed, and y restarts at
					// the top margin.
					newPage = addBlankPage(settings.getPageWidth(), settings.getPageHeight());
					g = newPage.createGraphics();
					g.setFont(f);
					fm = g.getFontMetrics();
					y = (float) settings.getMarginTop();

					if (bgnd != null) {
						g.drawImage(bgnd, scale, null);
					}
				}

				boolean pbChar = false;
				// Text after the page break character is queued as the next piece and the page is
				// closed after this part, so "ab<break>cd" places ab, then cd at the top of a new
				// page.
				if (pageBreakChar != null && line1.indexOf(pageBreakChar.charValue()) != -1) {
					pbChar = true;
					String before = line1.substring(0, line1.indexOf(pageBreakChar.charValue()));
					String line2 = line1.substring(line1.indexOf(pageBreakChar.charValue()) + 1);
					line1 = before;
					textLines.add(line2);
				}

				// Non-blank lines are wrapped to the width between margins; a 612-point page with
				// 72-point margins wraps at 468.
				if (line1.trim().length() > 0) {
					AttributedString as = new AttributedString(line1);
					// measured in the font the page writes (fm's font), not the Java font
					as.addAttribute(TextAttribute.FONT, fm.getFont(), 0, line1.length());
					LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(), g.getFontRenderContext());

					float wrappingWidth = (float) (settings.getPageWidth()
							- (settings.getMarginLeft() + settings.getMarginRight()));

					int start = 0;
					while (start < line1.length()) {
						// Each pass draws the next segment that fits and moves down one font
						// height.
						start = measurer.nextOffset(wrappingWidth);

						g.drawString(line1.substring(measurer.getPosition(), start), (float) settings.getMarginLeft(), y);

						measurer.setPosition(start);

						y += (float) fm.getHeight();

						// A page that fills in the middle of a wrapped line continues on a fresh
						// page; when the line has just ended, the check after the line handles the
						// break instead.
						if (y >= settings.getPageHeight() - settings.getMarginBottom() && start < line1.length()) {
							newPage = addBlankPage(settings.getPageWidth(), settings.getPageHeight());
							g = newPage.createGraphics();
							g.setFont(f);
							fm = g.getFontMetrics();
							y = (float) settings.getMarginTop();

							if (bgnd != null) {
								g.drawImage(bgnd, scale, null);
							}
						}
					}
				} else {
					// If a blank line has been encountered, skip the appropriate amount of vertical space
					y += (float) fm.getHeight();
				}

				// After a page break character the queued remainder is taken next without reading
				// a new line.
				if (pbChar) {
					newPage = null;
					continue;
				}
				// Passing the bottom margin after a whole line makes the next line start a new
				// page.
				if (y > settings.getPageHeight() - settings.getMarginBottom()) {
					newPage = null;
				}

				// A new line is read only when no break occurred; a null from the reader leaves
				// the queue empty and ends the loop.
				String line = reader.readLine();
				if (line != null) {
					textLines.add(line);
				}
			}
			reader.close();
		} catch (PDFException e) {
			// Errors are rewrapped with a common prefix; only the message of the original
			// exception is kept.
			throw new PDFException("Error converting text to PDF: " + e.getMessage());
		} catch (IOException e) {
			throw new PDFException("Error converting text to PDF: " + e.getMessage());
		}
	}

	/**
	 * Appends the text file as a sequence of pages, using the given settings.
	 */
	public void addTextFile(String fileName, TextToPDFSettings settings) throws PDFException, IOException {
		File txtFile = new File(fileName);
		if (!txtFile.exists()) {
			throw new PDFException("File not found: " + fileName);
		}

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(txtFile);
			addTextStream(stream, settings);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Appends every image of the TIFF read from the stream as a new page.
	 */
	public void addTiffStream(InputStream tiffStream) throws PDFException, IOException {
		Iterator iter = ImageIO.getImageReadersBySuffix("tiff");
		if (!iter.hasNext()) {
			throw new PDFException("no reader for for TIFF files.");
		}
		ImageReader reader = (ImageReader) iter.next();
		reader.setInput(ImageIO.createImageInputStream(tiffStream));

		// Every image in the file becomes its own page; getNumImages(true) may scan the whole
		// stream to count them.
		int numImages = reader.getNumImages(true);
		for (int imageNum = 0; imageNum < numImages; imageNum++) {
			// Resolution defaults to 72 by 72 and stays so when metadata is absent or reading it
			// throws; the error is only logged.
			int dpi[] = { 72, 72 };
			try {
				IIOMetadata metaData = reader.getImageMetadata(imageNum);
				if (metaData != null) {
					dpi = TiffSupport.readDpi(metaData);
				}
			} catch (Throwable t) {
				Diagnostics.logError(t);
			}

			BufferedImage bi = reader.read(imageNum);
			int compression = 4;
			// A two-entry palette whose colors are each pure black or pure white selects
			// compression 3, with alpha masked off by 0xffffff; (0x000000, 0xFFFFFF) gives 3,
			// while (0x000000, 0xFF0000) keeps 4.
			if (bi.getColorModel() instanceof IndexColorModel) {
				IndexColorModel colorModel = (IndexColorModel) bi.getColorModel();
				// two color black and white images
				if (colorModel.getMapSize() == 2
						&& ((colorModel.getRGB(0) & 0xffffff) == 0 || (colorModel.getRGB(0) & 0xffffff) == 0xffffff)
						&& ((colorModel.getRGB(1) & 0xffffff) == 0 || (colorModel.getRGB(1) & 0xffffff) == 0xffffff)) {
					compression = 3;
				}
			}

			ImageData d = new ImageData(bi, dpi[0], dpi[1], compression, 0.0F);

			Page newPage = new Page(this, d.getWidthInches() * 72.0, d.getHeightInches() * 72.0);
			newPage.drawImageXObject(d);
			addPage(newPage, -1);
		}
	}

	/**
	 * Appends every image of the TIFF file as a new page.
	 */
	public void addTiffFile(String fileName) throws PDFException, IOException {
		// A missing file surfaces as FileNotFoundException; the stream is closed whether the TIFF
		// reads or not.
		FileInputStream stream = new FileInputStream(fileName);
		try {
			addTiffStream(stream);
		} finally {
			stream.close();
		}
	}

	/**
	 * Removes the encryption from the document after checking the given password.
	 */
	public void decrypt(String password) throws PDFException {
		// Unencrypted documents are left unchanged and fire no event.
		CryptContext securityHandler = parser.getEncryption();
		if (securityHandler != null) {
			try {
				securityHandler.authenticate(password);
			} catch (PDFPermissionException pe) {
				// A wrong password is rethrown unless bit 0x40 of the diagnostics flags is set, in
				// which case removal goes ahead.
				if ((Diagnostics.getFlags() & 0x40) == 0) {
					throw pe;
				}
			}

			// Signed documents and those with usage rights refuse removal; this is checked after
			// authentication.
			if (isSignedDocument()) {
				throw new PDFException(Localizer.DEFAULT.getString("SignedClearSecurityWarning")); //$NON-NLS-1$
			}

			((PdfWriter) parser).removeEncryption();
			// dirty makes the next full save prune before writing.
			dirty = true;
			fireDocumentEvent(new DocumentEvent(this, 7, 0));
		}
	}

	/**
	 * Creates the root bookmark of the document.
	 */
	public Bookmark createRootBookmark() throws PDFException {
		checkAppendable(this);

		// A fresh Outlines dictionary with Count 0 replaces any existing root; the wrapper is
		// built first, then the dictionary is stored as an indirect object under Outlines.
		PdfDictionary root = new PdfDictionary();
		root.put("Type", new PdfName("Outlines"));
		root.put("Count", new PdfInteger(0));

		PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");

		rootBookmark = new BookmarkNode(null, root, catalog, actionHandler,
				((FontLoader) getLayerContext()).getLayerManager(), true);

		catalog.put("Outlines", parser.addObject(root));
		return rootBookmark;
	}

	public void flushPages() throws PDFException {
		// Requires save permission and flushes each page in order.
		DocumentPermissionGuard.checkSaveable(this);
		for (int i = 0; i < getPageCount(); i++) {
			getPageAt(i).flush();
		}
	}

	public void removePage(int pageIndex) throws PDFException {
		// The public removal scrubs references, checks permissions and detaches widgets from the
		// form.
		removePage(pageIndex, true, true, true);
	}

	public void exportAnnotations(OutputStream stream) throws PDFException {
		DocumentPermissionGuard.checkSaveable(this);
		try {
			// An I/O failure becomes a PDFException carrying its message.
			AnnotationExporter.export(this, stream, true, null);
		} catch (IOException e) {
			throw new PDFException("Error writing to outputstream (" + e.getMessage() + ")");
		}
	}

	public void exportAnnotations(String fileName) throws PDFException {
		try {
			// The file is closed even when export fails; failures opening or closing it become
			// PDFException.
			FileOutputStream stream = new FileOutputStream(fileName);
			try {
				exportAnnotations(stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error writing to file " + e.getMessage());
		}
	}

	/**
	 * Writes the annotations of the document as FDF.
	 */
	public void exportFdf(OutputStream stream, String fileName, Set<AnnotationPaintable> annots)
			throws PDFException, IOException {
		DocumentPermissionGuard.checkSaveable(this);
		for (int i = 0; i < getPageCount(); i++) {
			// Each page's dictionary is reset through setPageDict(null) before any annotations are
			// exported.
			getPageAt(i).setPageDict((PdfDictionary) null);
		}
		FdfDocument fdf = new FdfDocument();
		PdfOutputStream out = new PdfOutputStream(stream);
		PdfArray annotArray = new PdfArray();
		// Pages add their annotations, filtered by annots, to one shared array, each passing its
		// page index.
		for (int i = 0; i < getPageCount(); i++) {
			getPageAt(i).exportFdfAnnotations(fdf, annotArray, i, annots);
		}
		PdfDictionary fdfDict = new PdfDictionary();
		fdfDict.put("Annots", annotArray);
		String name = source.getName();
		if (name != null) {
			// A non-blank fileName replaces the source name in /F, but /F is written only when the
			// source has a name.
			if (!CharUtils.isBlank((Object) fileName)) {
				name = fileName;
			}
			fdfDict.put("F", new PdfByteString(name));
		}
		// The ID pair is added only with a name and both file IDs, each written with encoding 1.
		if (name != null && getFirstFileId() != null && getSecondFileId() != null) {
			PdfArray ids = new PdfArray();
			ids.add(new PdfByteString(getFirstFileId().getBytes(), 1));
			ids.add(new PdfByteString(getSecondFileId().getBytes(), 1));
			fdfDict.put("ID", ids);
		}
		// The FDF chain runs from the trailer's Root to a dictionary whose FDF entry points at the
		// Annots, F and ID dictionary.
		PdfRef fdfRef = fdf.addObject(fdfDict);
		PdfDictionary rootDict = new PdfDictionary();
		rootDict.put("FDF", fdfRef);
		PdfRef rootRef = fdf.addObject(rootDict);
		fdf.getTrailer().put("Root", rootRef);
		fdf.writeFdf(out);
	}

	public void exportFdf(String fileName, Set<AnnotationPaintable> annots) throws PDFException {
		try {
			FileOutputStream stream = new FileOutputStream(fileName);
			try {
				// /F receives the source path relative to the canonical output file.
				exportFdf(stream, StreamUtils.getRelativePath(new File(fileName).getCanonicalFile(), source), annots);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error writing to file " + e.getMessage());
		}
	}

	/**
	 * Writes the annotations of the document as XFDF.
	 */
	public void exportXfdf(OutputStream stream, String fileName, Set<AnnotationPaintable> annots) throws PDFException {
		DocumentPermissionGuard.checkSaveable(this);
		try {
			for (int i = 0; i < getPageCount(); i++) {
				getPageAt(i).setPageDict((PdfDictionary) null);
			}
			RenderState root = new RenderState("xfdf");
			root.setAttribute("xmlns", "http://ns.adobe.com/xfdf/");
			root.setAttribute("xml:space", "preserve");
			String name = source.getName();
			if (name != null) {
				RenderState fileElement = new RenderState("f");
				// As for FDF, the href uses fileName when non-blank and the source name otherwise,
				// and the element exists only when the source has a name.
				if (CharUtils.isBlank((Object) fileName)) {
					fileName = name;
				}
				fileElement.setAttribute("href", fileName);
				root.addChild(fileElement);
			}
			// ids carries the file name as original and the document ID as modified, only when
			// both exist.
			if (getFileName() != null && getDocumentId() != null) {
				RenderState idsElement = new RenderState("ids");
				idsElement.setAttribute("original", getFileName());
				idsElement.setAttribute("modified", getDocumentId());
				root.addChild(idsElement);
			}
			RenderState annotsElement = new RenderState("annots");
			root.addChild(annotsElement);
			for (int i = 0; i < getPageCount(); i++) {
				// Each page appends its annotations, filtered by annots, under one annots element;
				// copyDocument passes null here.
				getPageAt(i).exportXfdfAnnotations(annotsElement, new Integer(i), annots);
			}
			root.write(stream);
		} catch (IOException e) {
			throw new PDFException("Error writing to outputstream (" + e.getMessage() + ")");
		}
	}

	public void exportXfdf(String fileName, Set<AnnotationPaintable> annots) throws PDFException {
		try {
			FileOutputStream stream = new FileOutputStream(fileName);
			try {
				exportXfdf(stream, StreamUtils.getRelativePath(new File(fileName).getCanonicalFile(), source), annots);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error writing to file " + e.getMessage());
		}
	}

	public int countGroupedItems(boolean option) throws PDFException {
		// Needs edit permission; pages without groups add nothing.
		DocumentPermissionGuard.checkEditable(this);
		int count = 0;
		for (int i = 0; i < getPageCount(); i++) {
			Vector groups = (Vector) getPageAt(i).getGroups(option);
			if (groups != null) {
				for (int j = 0; j < groups.size(); j++) {
					count += ((Group) groups.get(j)).getItems().size();
				}
			}
		}
		return count;
	}

	public int flattenAnnotations(boolean visibleOnly, boolean includeWidgets) throws PDFException {
		// Fields are excluded in this variant.
		return flattenAnnotations(visibleOnly, false, includeWidgets);
	}

	/**
	 * Flattens the annotations of all pages and removes the form from the catalog.
	 * 
	 * @return the number of flattened annotations
	 */
	public int flattenAnnotations(boolean visibleOnly, boolean includeFields, boolean includeWidgets)
			throws PDFException {
		DocumentPermissionGuard.checkEditable(this);
		int count = 0;
		for (int i = 0; i < getPageCount(); i++) {
			// Counts are summed across pages, and the form is removed from the catalog afterwards
			// whatever flags were given.
			count += getPageAt(i).flattenAnnotations(visibleOnly, includeFields, includeWidgets);
		}
		clearAcroForm();
		return count;
	}

	@Override
	protected void flattenPage(int pageIndex, boolean visibleOnly, boolean includeWidgets) throws PDFException {
		getPageAt(pageIndex).flatten(visibleOnly, includeWidgets);
	}

	void flattenFields(AnnotationFilter filter) throws PDFException {
		// Each page flattens only the annotations the filter accepts, with visibleOnly true.
		DocumentPermissionGuard.checkEditable(this);
		for (int i = 0; i < getPageCount(); i++) {
			getPageAt(i).flattenMatching(true, false, false, filter);
		}
	}

	/**
	 * Removes the form from the catalog.
	 */
	protected void clearAcroForm() throws PDFException {
		PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");
		// dirty is set only when a form entry existed; the cached form reference is cleared in
		// every case.
		if (catalog != null && catalog.getResolved("AcroForm") != null) {
			catalog.removeIgnoreCase("AcroForm");
			dirty = true;
			AcroFormRemover.remove(catalog);
		}
		acroForm = null;
	}

	/**
	 * @return an annotation manager tied to this document
	 */
	@Override
	public RenderContextImpl getRenderContext() {
		if (annotationManager == null) {
			annotationManager = new RenderContextImpl(this);
		}
		return annotationManager;
	}

	@Override
	public FormModel getAcroForm() {
		return super.getAcroForm();
	}

	@Override
	public DocumentInfo getDocumentInfo() {
		return super.getDocumentInfo();
	}

	@Override
	public Vector<IEmbeddedFile> getEmbeddedFiles() {
		return super.getEmbeddedFiles();
	}

	/**
	 * @return the encryption algorithm name or null if the document is not encrypted
	 */
	public String getEncryptionAlgorithm() {
		CryptContext crypt = parser.getEncryption();
		if (crypt != null) {
			return crypt.getMethod().getName();
		}
		return null;
	}

	/**
	 * @return the key length of the encryption or 0 if the document is not encrypted
	 */
	public int getEncryptionKeyLength() {
		// Both an unencrypted document and a failure while reading the handler give 0.
		try {
			CryptContext crypt = parser.getEncryption();
			if (crypt == null) {
				return 0;
			}
			return crypt.getKeyLength();
		} catch (PDFException e) {
			return 0;
		}
	}

	@Override
	public String getDocumentId() {
		return super.getDocumentId();
	}

	@Override
	public String getFileName() {
		return super.getFileName();
	}

	@Override
	public Layer getLayer(int layerIndex) {
		return super.getLayer(layerIndex);
	}

	@Override
	public int getCurrentPageIndex() {
		return super.getCurrentPageIndex();
	}

	public Page getPageAt(int pageIndex) {
		// The index is zero-based into the wrapper list; an index out of range throws
		// ArrayIndexOutOfBoundsException from Vector.
		return (Page) pages.get(pageIndex);
	}

	@Override
	public Pageable getPageable(PrinterJob pj) {
		return super.getPageable(pj);
	}

	@Override
	public int getPageCount() {
		return pages.size();
	}

	public String getSdkVersionString() {
		// The PDF header version as major.minor, for example 1.7; signature handlers receive this
		// string.
		return parser.getMajorVersion() + "." + parser.getMinorVersion();
	}

	@Override
	public PrintSettings getPrintSettings() {
		return super.getPrintSettings();
	}

	@Override
	public PDFSource getSource() {
		return super.getSource();
	}

	@Override
	public Bookmark getRootBookmark() {
		return super.getRootBookmark();
	}

	@Override
	public String getBaseUrl() throws PDFException {
		return super.getBaseUrl();
	}

	@Override
	public String getPageLabel(int pageIndex) throws PDFException {
		return super.getPageLabel(pageIndex);
	}

	public Vector<String> getAllFieldNames() throws PDFException {
		// Concatenates getWordsOnPage for every page, in page order, into one list.
		Vector<String> fieldNames = new Vector<String>();
		for (int i = 0; i < getPageCount(); i++) {
			fieldNames.addAll(getWordsOnPage(i));
		}
		return fieldNames;
	}

	@Override
	public Vector<String> getWordsOnPage(int pageIndex) throws PDFException {
		return super.getWordsOnPage(pageIndex);
	}

	public boolean hasEncryptionOwner() {
		// False when unencrypted or when the handler cannot be read.
		try {
			CryptContext crypt = parser.getEncryption();
			if (crypt == null) {
				return false;
			}
			return crypt.hasOwnerAccess();
		} catch (PDFException e) {
			return false;
		}
	}

	public boolean isEncryptedWithPermissions() {
		try {
			CryptContext crypt = parser.getEncryption();
			if (crypt == null) {
				return false;
			}
			return crypt.hasRestrictions();
		} catch (PDFException e) {
			return false;
		}
	}

	/**
	 * Reads FDF data from the stream.
	 */
	public Object readFdf(InputStream is) throws PDFException {
		return FdfReader.read(is, this);
	}

	/**
	 * Reads the FDF file.
	 */
	public Object readFdf(String fileName) throws PDFException {
		try {
			// A missing file and read errors both become PDFException naming the file.
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(fileName));
			Object o = readFdf(stream);
			stream.close();
			return o;
		} catch (FileNotFoundException e) {
			throw new PDFException("File not found: " + fileName);
		} catch (IOException e) {
			throw new PDFException("Error reading FDF file: " + fileName);
		}
	}

	/**
	 * Reads XFDF data from the stream.
	 */
	public Object readXfdf(InputStream is) throws PDFException {
		try {
			// The stream is parsed as XML first; parse and I/O errors become PDFException.
			RenderState fdf = new RenderState();
			fdf.parse(is);
			return readFdfObject(fdf);
		} catch (XmlParseException re) {
			throw new PDFException(re.getMessage());
		} catch (IOException e) {
			throw new PDFException("Error reading from input stream (" + e.getMessage() + ")");
		}
	}

	/**
	 * Reads the XFDF file.
	 */
	public Object readXfdfFile(String fileName) throws PDFException {
		try {
			RenderState fdf = new RenderState();
			fdf.parseFile(new File(fileName));
			return readFdfObject(fdf);
		} catch (XmlParseException re) {
			throw new PDFException(re.getMessage());
		} catch (IOException e) {
			throw new PDFException("Error reading " + fileName + "(" + e.getMessage() + ")");
		}
	}

	/**
	 * Reads the annotations of the given document, exported as XFDF.
	 */
	public Object copyDocument(PdfDocument srcDoc) throws PDFException {
		// The source's annotations go through an in-memory XFDF round trip: exported with no file
		// name and no filter, then read into this document.
		ByteArrayOutputStream outData = new ByteArrayOutputStream();
		srcDoc.exportXfdf(outData, null, null);
		return readXfdf(new ByteArrayInputStream(outData.toByteArray()));
	}

	/**
	 * Inserts a blank page with the specified size, in points, at the given index.
	 */
	public Page addPage(double width, double height, int index) throws PDFException {
		// Builds a blank page of the given size in points and inserts it at index; -1 appends.
		checkAppendable(this);
		Page newPage = new Page(this, width, height);
		addPage(newPage, index);
		return newPage;
	}

	public Page insertPageAt(Page page, int index) throws PDFException {
		return insertPageAt(page, index, true, true);
	}

	Page insertPageAt(Page page, int index, boolean mergeForms, boolean checkPermissions) throws PDFException {
		if (checkPermissions) {
			checkAppendable(this);
			checkAppendable(page.getDocument());
		}

		// Make sure the target index is in range
		int insertIndex = Math.max(0, Math.min(pages.size(), index));

		// The clamp above maps -5 to 0 and 99 on a 10-page document to 10, which inserts at the
		// end.
		mergeVersion(page.getDocument());

		checkFormCompatibility(page.getDocument());

		// JavaScript is enabled under the same conditions as in appendDocument.
		if (JavaScriptSettings.getJSEnabler() instanceof DefaultJavaScriptEnabler && getJavaScriptEngine() == null
				&& page.getDocument().getJavaScriptEngine() != null) {
			setJavaScriptEnabled(true);
		}

		Hashtable<PdfObject, PdfRef> mergedRefs = new Hashtable<PdfObject, PdfRef>();

		// Fonts and images of this document are collected afresh for each insertion.
		mergePageResources(collectPageStructs(this), collectPageRefs(this), page, mergedRefs);

		Page pageWrapper = insertPage(page, insertIndex, mergedRefs, mergeForms);

		if (pageLabels != null) {
			pageLabels.insertPage(insertIndex);
		}

		((FontLoader) getLayerContext()).getFontCacheManager().flushCache();
		((FontLoader) getLayerContext()).refreshCache();

		fireDocumentEvent(new DocumentEvent(this, 3, insertIndex));

		return pageWrapper;
	}

	public boolean isModified2() {
		return parser.isModified();
	}

	public boolean isEncrypted2() {
		if (parser.getEncryption() != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isFlagged() {
		return super.isFlagged();
	}

	/**
	 * Moves a page in the document to a new index.
	 */
	public void movePage(int fromPageIndex, int toPageIndex) throws PDFException {
		checkAppendable(this);

		// Equal indices return early, after the permission check.
		if (fromPageIndex == toPageIndex) {
			return;
		}

		// Both indices must be existing positions, 0 to page count minus 1.
		if (fromPageIndex < 0 || toPageIndex < 0) {
			throw new PDFException("Invalid from / to index: " + fromPageIndex + " -> " + toPageIndex);
		}

		if (fromPageIndex > getPageCount() - 1 || toPageIndex > getPageCount() - 1) {
			throw new PDFException("Invalid from / to index: " + fromPageIndex + " -> " + toPageIndex);
		}

		Page p = getPageAt(fromPageIndex);

		// The page leaves both the wrapper list and the page tree before being reinserted, so
		// toPageIndex counts the list without it: moving 0 to 2 in A B C D gives B C A D.
		pages.remove(fromPageIndex);
		PageTreeWalker.removePageNode(getPagesNode(), fromPageIndex);

		fireDocumentEvent(new DocumentEvent(this, 4, fromPageIndex));

		pages.insertElementAt(p, toPageIndex);
		// Reinsertion reuses the same page dictionary and passes its rotation to the page tree.
		PageTreeWalker.insertPageNode(parser, getPagesNode(), p.getPageDict(), toPageIndex, p.getRotation());

		if (pageLabels != null) {
			// Labels follow the page; one event is fired for the removal and one for the
			// insertion.
			pageLabels.movePage(fromPageIndex, toPageIndex);
		}

		fireDocumentEvent(new DocumentEvent(this, 3, toPageIndex));
	}

	/**
	 * Reorders the pages; pages not listed in the new order are removed.
	 */
	void reorderPages(int[] pageOrder) throws PDFException {
		checkAppendable(this);

		int oldPageCount = getPageCount();

		boolean changed = false;

		// Nothing changes when the order has the current length and is the identity, such as [0,
		// 1, 2] for three pages.
		if (pageOrder.length != oldPageCount) {
			changed = true;
		}

		if (!changed) {
			for (int i = 0; i < pageOrder.length; i++) {
				if (i != pageOrder[i]) {
					changed = true;
					break;
				}
			}
		}

		if (!changed) {
			return;
		}

		Vector<BasePage> newOrder = new Vector<BasePage>(pageOrder.length);

		// Wrappers are captured before any move, so the indices refer to the original order.
		for (int originalIndex : pageOrder) {
			newOrder.add((BasePage) pages.get(originalIndex));
		}

		for (int i = 0; i < newOrder.size(); i++) {
			// Pages are moved into place one position at a time: [2, 0] on A B C moves C to 0,
			// giving C A B, leaves A, then removes B.
			int foundAt = indexOfPage((Page) newOrder.get(i));
			if (foundAt != i) {
				movePage(foundAt, i);
			}
		}

		// remove the pages left over past the requested order
		for (int i = oldPageCount - 1; i >= newOrder.size(); i--) {
			removePage(i);
		}
	}

	@Override
	public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
		return super.print(g, format, pageIndex);
	}

	@Override
	public void printDocument(PrintSettings settings) throws PDFPermissionException, PrinterException {
		super.printDocument(settings);
	}

	public void printToPrinter(String printerName, PrintSettings pSettings) throws PDFPermissionException,
			PrinterException {
		super.printToPrinter(printerName, pSettings, null);
	}

	@Override
	public void printToPrinter(String printerName, PrintSettings printSettings, PrintRequestAttributeSet sr)
			throws PDFPermissionException, PrinterException {
		super.printToPrinter(printerName, printSettings, sr);
	}

	public void printTo(String printerName, PrintSettings printSettings, PrintRequestAttributeSet printerSettings)
			throws PDFPermissionException, PrinterException {
		// Print permission is checked before any settings are applied.
		DocumentPermissionGuard.checkPrintable(this);
		if (printSettings != null) {
			setPrintSettings(printSettings);
		}

		PrinterJob printerJob = PrinterJob.getPrinterJob();

		if (printerName != null) {
			try {
				// A named printer is selected on the job; a PrinterException passes through, any
				// other failure becomes a PrinterException.
				PrintServiceUtil.setPrinter(printerJob, printerName);
			} catch (PrinterException pe) {
				throw pe;
			} catch (Throwable ex) {
				throw new PrinterException("Java 1.4.2 is needed to use this method."); //$NON-NLS-1$
			}
		}

		// use the whole paper as imageable area
		PageFormat pageFormat = printerJob.defaultPage();
		Paper paper = pageFormat.getPaper();
		paper.setImageableArea(0.0, 0.0, paper.getWidth(), paper.getHeight());
		pageFormat.setPaper(paper);

		// validatePage may shrink the full-paper area to what the printer supports.
		PageFormat validatedFormat = printerJob.validatePage(pageFormat);

		printerJob.setPrintable(new PrintableDocument(this), validatedFormat);

		// Attributes, when given, go to print(PrintRequestAttributeSet).
		if (printerSettings == null) {
			printerJob.print();
		} else {
			printerJob.print(printerSettings);
		}
	}

	@Override
	public void removeDocumentListener(IDocumentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Removes the file from the embedded files of the document.
	 * 
	 * @return <code>true</code> if the file was removed
	 */
	public boolean removeEmbeddedFile2(IEmbeddedFile embeddedFile) throws IOException, PDFException {
		DocumentPermissionGuard.checkAppendable(this);

		PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");
		// Removal from the catalog tree decides the result; only then is the file dropped from the
		// cached list, dirty set and the event fired.
		boolean removed = embeddedFiles.removeEmbeddedFile(embeddedFile, catalog);
		if (removed) {
			embeddedFiles.getEmbeddedFiles().remove(embeddedFile);
			dirty = true;
			fireDocumentEvent(new DocumentEvent(this, 15, -1, embeddedFile));
		}
		return removed;
	}

	public boolean embedFile(File file) throws IOException, PDFException {
		// Returns true whenever embedding completes; failures surface as exceptions.
		IEmbeddedFile retVal = super.embedFile(new EmbeddedFileSpec(file), false);
		fireDocumentEvent(new DocumentEvent(this, 14, -1, retVal));
		return true;
	}

	public IEmbeddedFile embedFile(File file, EmbedFileOptions options) throws IOException, PDFException {
		EmbeddedFileSpec efSpec = new EmbeddedFileSpec(file);
		// Description and relationship come from options when given; with null options the invoice
		// flag is false.
		if (options != null) {
			efSpec.setDescription(options.getDescription());
			efSpec.setRelationship(options.getRelationship());
		}
		IEmbeddedFile retVal = super.embedFile(efSpec, options != null && options.isZugferdInvoice());
		fireDocumentEvent(new DocumentEvent(this, 14, -1, retVal));
		// The spec that getEmbeddedFiles lists is returned, so removeEmbeddedFile2 takes it off the list.
		return retVal;
	}

	public boolean embedStream(InputStream iStream, String name, Date creationDate, Date modificationDate)
			throws IOException, PDFException {
		// The stream is wrapped as a byte data source; the spec constructor takes the modification
		// date before the creation date.
		ByteDataSource streamSource = new ByteDataSource(iStream);
		IEmbeddedFile retVal = super.embedFile(new EmbeddedFileSpec(name, streamSource, modificationDate, creationDate),
				false);
		fireDocumentEvent(new DocumentEvent(this, 14, -1, retVal));
		return true;
	}

	public IEmbeddedFile embedStream(InputStream is, String name, Date creationDate, Date modificationDate,
			EmbedFileOptions options) throws IOException, PDFException {
		ByteDataSource streamSource = new ByteDataSource(is);
		EmbeddedFileSpec efSpec = new EmbeddedFileSpec(name, streamSource, modificationDate, creationDate);
		if (options != null) {
			efSpec.setDescription(options.getDescription());
			efSpec.setRelationship(options.getRelationship());
		}
		IEmbeddedFile retVal = super.embedFile(efSpec, options != null && options.isZugferdInvoice());
		fireDocumentEvent(new DocumentEvent(this, 14, -1, retVal));
		return retVal;
	}

	private void prepareAnnotationsForAll() throws PDFException {
		PageUpdater updater = null;
		// Page updates run only for registered documents, but every page still gets setPageDict
		// with the root Pages node.
		if (DocumentRegistry.isRegistered(this)) {
			updater = createPageUpdater();
		}

		for (int i = 0; i < pages.size(); i++) {
			Page page = getPageAt(i);

			page.setPageDict(getPagesNode());

			if (updater != null) {
				updater.update(page);
			}
		}
	}

	private PageUpdater createPageUpdater() {
		DocumentInfo info = getDocumentInfo();
		// Document info with a modification date selects TaggedPageUpdater; a missing date,
		// another info type or an exception falls back to PlainPageUpdater.
		if (info instanceof PdfDocumentInfo) {
			PdfDocumentInfo docInfo = (PdfDocumentInfo) info;
			try {
				if (docInfo.getModifiedDate() != null) {
					return new TaggedPageUpdater(this, getCatalog2());
				}
			} catch (PDFException e) {
				// fall back to the plain updater
			}
		}
		return new PlainPageUpdater(((FontLoader) getLayerContext()).getFontCacheManager().createLoader(parser));
	}

	/**
	 * Adds the signature objects for the pending signer, if any.
	 * 
	 * @return the signature handler or null when there is nothing to sign
	 */
	private SignatureHandler createSignature() throws PDFException, IOException {
		SignatureHandler sigInfo = null;

		// Same signature setup as signIfNeeded but without writing the signed file, for use by the
		// linearized writer; XFA data is saved whenever a form exists.
		if (acroForm != null) {
			acroForm.saveXfaData();
			if (signer != null) {
				sigInfo = new SignatureHandler(signingInfo, getSdkVersionString());

				// The handler object is added first so its ref can go into the field and, for
				// certifying signatures, into Perms as DocMDP.
				PdfRef sigInfoRef = parser.addObject(sigInfo);

				PdfDictionary sigDict = sigInfo.createSignatureDict(this, signer, signingInfo.getSignatureAppearance(),
						null);
				PdfRef sigDictRef = null;

				if (sigDict != null) {
					sigDictRef = parser.addObject(sigDict);
				}

				signer.applySignature(sigInfoRef, sigDictRef);

				// a certifying signature is referenced from the permissions
				if (signingInfo.isCertifyingSignature()) {
					PdfDictionary perms = (PdfDictionary) getCatalog2().getResolved("Perms");
					if (perms == null) {
						perms = new PdfDictionary();
						getCatalog2().put("Perms", perms);
					}
					perms.put("DocMDP", sigInfoRef);
				}
			}
		}

		return sigInfo;
	}

	/**
	 * Signs the document for the pending signer, if any.
	 * 
	 * @return <code>true</code> if the document is signed or has usage rights
	 */
	private boolean signIfNeeded() throws PDFException, IOException {
		boolean isSigned = false;
		if (acroForm != null) {
			acroForm.saveXfaData();

			// Existing signatures alone make the result true, which makes save choose writeUpdate.
			isSigned = acroForm.hasSignatures();

			if (signer != null) {
				SignatureHandler sigInfo = new SignatureHandler(signingInfo, getSdkVersionString());

				PdfRef sigInfoRef = parser.addObject(sigInfo);

				PdfDictionary sigDict = sigInfo.createSignatureDict(this, signer, signingInfo.getSignatureAppearance(),
						null);
				PdfRef sigDictRef = null;

				if (sigDict != null) {
					sigDictRef = parser.addObject(sigDict);
				}

				signer.applySignature(sigInfoRef, sigDictRef);

				// a certifying signature is referenced from the permissions
				if (signingInfo.isCertifyingSignature()) {
					PdfDictionary perms = (PdfDictionary) getCatalog2().getResolved("Perms");
					if (perms == null) {
						perms = new PdfDictionary();
						getCatalog2().put("Perms", perms);
					}
					perms.put("DocMDP", sigInfoRef);
				}

				((PdfWriter) parser).writeSigned(sigInfo);
				isSigned = true;
			}
		}

		// Usage rights count like a signature; with no form, they alone decide.
		if (!isSigned) {
			isSigned = hasUsageRights();
		}

		return isSigned;
	}

	private boolean hasUsageRights() throws PDFException {
		PdfObject perms = getCatalog2().getResolved("Perms");
		if (perms != null && perms instanceof PdfDictionary) {
			PdfDictionary permsDict = (PdfDictionary) perms;
			// Raw lookup: a UR or UR3 key with any value counts.
			if (permsDict.getRaw("UR") == null && permsDict.getRaw("UR3") == null) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Saves the document to the output stream. Signed documents are saved as an incremental update.
	 */
	public void save(OutputStream os) throws IOException, PDFException {
		// Pages are prepared first and NeedAppearances cleared, so these changes are part of what
		// signing and writing see.
		prepareAnnotationsForAll();

		if (acroForm != null) {
			acroForm.setNeedAppearances(false);
		}

		// Make sure the existing content ends with a new line
		PDFContent fileToCopy = ((PdfWriter) parser).getContent();
		// Compares the last byte of the original content with a newline and appends one when it
		// differs; absent or empty content is skipped.
		if (fileToCopy != null && fileToCopy.length() > 0L) {
			byte[] newline = "\n".getBytes();

			if (((PdfWriter) parser).getContent().read(fileToCopy.length() - 1L) != newline[0]) {
				fileToCopy.append(newline);
			}
		}

		// The modification date is stamped only when the parser reports changes, and before
		// signing, so it belongs to the written revision.
		if (isModified2()) {
			getDocumentInfo().setModifiedDate(new Date());
		}

		// Signed documents, or documents with usage rights, get an incremental update unless a
		// full rewrite was requested; everything else is written whole, pruned first when dirty.
		if (signIfNeeded() && !fullRewriteNeeded) {
			((PdfWriter) parser).writeUpdate(os);
		} else {
			if (dirty) {
				((PdfWriter) parser).prune();
				dirty = false;
			}

			((PdfWriter) parser).writeTo(os);
			fullRewriteNeeded = false;
		}

		((FontLoader) getLayerContext()).getFontCacheManager().flushCache();

		// The signer is cleared after every save, so each new signature must be set again through
		// setSigner.
		signingInfo = null;
		signer = null;
	}

	/**
	 * Saves the document to the given file.
	 */
	public void saveFile(String fileName) throws IOException, PDFException {
		FileOutputStream outFile = null;
		try {
			// The file is created or overwritten and closed even if saving fails.
			outFile = new FileOutputStream(fileName);
			save(outFile);
		} finally {
			if (outFile != null) {
				outFile.close();
			}
		}
	}

	/**
	 * Writes the document as a TIFF image.
	 */
	public void writeTiff(OutputStream os, double dpi, String compressionSchema) throws PDFException, IOException {
		// Export permission is required; dpi is truncated to int, so 150.7 becomes 150.
		DocumentPermissionGuard.checkExportable(this);
		TiffSupport.write(os, this, new TIFFOptions((int) dpi, compressionSchema));
	}

	public void writeTiff(OutputStream os, TIFFOptions options) throws PDFException, IOException {
		DocumentPermissionGuard.checkExportable(this);
		TiffSupport.write(os, this, options);
	}

	/**
	 * Sets the page the document opens at. An index of -1 removes the page open action.
	 * 
	 * @param fitType
	 *            FitActual, FitV, Fit, FitBH, FitH or a zoom percentage
	 */
	public void setPageOpenAction(int pageIndex, String fitType) throws PDFException {
		// -1 removes a GoTo action: the head if it is one, otherwise the first GoTo later in the
		// chain, keeping the actions around it.
		if (pageIndex == -1) {
			Action newAction = null;
			if (openAction instanceof GoToAction) {
				newAction = openAction.getNext();
			} else if (openAction != null) {
				// remove the page open action from the chain
				for (Action oldOAction = openAction; oldOAction.getNext() != null; oldOAction = oldOAction.getNext()) {
					if (oldOAction.getNext() instanceof GoToAction) {
						oldOAction.setNext(oldOAction.getNext().getNext());
						break;
					}
				}
				newAction = openAction;
			}
			setOpenActionChain(newAction);
			return;
		}
		Page page = getPageAt(pageIndex);
		PdfArray fitOptions = new PdfArray();
		fitOptions.add(page.getPageDict().getRef());
		// The destination array starts with the page ref; the fit keyword, matched
		// case-insensitively, decides what follows.
		if (fitType != null && !CharUtils.isBlank((Object) fitType)) {
			if ("FitActual".equalsIgnoreCase(fitType)) {
				fitOptions.add(new PdfName("XYZ"));
				fitOptions.add(new PdfInteger(0));
				// FitActual becomes XYZ with left 0, top at the page box height and zoom 1.
				fitOptions.add(new RealNumber(page.getBox().getHeight()));
				fitOptions.add(new RealNumber(1.0));
			} else if ("FitV".equalsIgnoreCase(fitType)) {
				fitOptions.add(new PdfName("FitV"));
				fitOptions.add(new PdfInteger(0));
			} else if ("Fit".equalsIgnoreCase(fitType)) {
				fitOptions.add(new PdfName("Fit"));
			} else if ("FitBH".equalsIgnoreCase(fitType)) {
				fitOptions.add(new PdfName("FitBH"));
				fitOptions.add(new RealNumber(page.getBox().getHeight()));
			} else if ("FitH".equalsIgnoreCase(fitType)) {
				fitOptions.add(new PdfName("FitH"));
				fitOptions.add(new RealNumber(page.getBox().getHeight()));
			} else {
				// zoom percentage
				try {
					// Any other value is read as a percentage: "150" gives zoom 1.5 with top at
					// the box height; a non-number throws IllegalArgumentException.
					float scale = Float.parseFloat(fitType) / 100.0F;
					PdfName name = new PdfName("XYZ");
					PdfInteger left = new PdfInteger(0);
					RealNumber top = new RealNumber(page.getBox().getHeight());
					RealNumber zoom = new RealNumber(scale);
					fitOptions.add(name);
					fitOptions.add(left);
					fitOptions.add(top);
					fitOptions.add(zoom);
				} catch (Exception ex) {
					throw new IllegalArgumentException("Invalid value for scale: " + fitType);
				}
			}
		} else {
			// A null or blank fit type writes XYZ followed by three nulls.
			fitOptions.add(new PdfName("XYZ"));
			fitOptions.add(new NullObject());
			fitOptions.add(new NullObject());
			fitOptions.add(new NullObject());
		}
		PdfDictionary goToDict = new PdfDictionary();
		goToDict.put("S", new PdfName("GoTo"));
		goToDict.put("D", fitOptions);
		Vector actions = new Vector();
		// The GoTo dictionary is turned into an Action through ActionUtil and the first collected
		// action is used.
		ActionUtil.collectActions(goToDict, actions, actionHandler, ((FontLoader) getLayerContext()).getLayerManager());

		Action newAction = (Action) actions.get(0);
		// A GoTo head is replaced keeping its followers; otherwise the first later GoTo is
		// replaced, and a head with no followers gets the new action appended.
		if (openAction instanceof GoToAction) {
			newAction.setNext(openAction.getNext());
		} else if (openAction != null) {
			Action oldOAction = openAction;
			if (openAction.getNext() != null) {
				// replace the old page open action in the chain
				for (; oldOAction.getNext() != null; oldOAction = oldOAction.getNext()) {
					if (oldOAction.getNext() instanceof GoToAction) {
						newAction.setNext(oldOAction.getNext().getNext());
						oldOAction.setNext(newAction);
						break;
					}
				}
			} else {
				openAction.setNext(newAction);
			}
			newAction = openAction;
		}
		setOpenActionChain(newAction);
	}

	void setDirtyFlag(boolean changed) {
		// Sets the parser's modified state, which save checks before stamping the modification
		// date.
		parser.setModified(changed);
	}

	/**
	 * Sets the layout mode used when the document is opened; null removes it.
	 */
	public void setPageLayout(String mode) throws PDFException {
		if (mode != null) {
			// The catalog entry and the cached field are kept in step; the mode string is written
			// as a name as given.
			getCatalog2().put("PageLayout", new PdfName(mode));
			this.pageLayout = mode;
		} else {
			getCatalog2().removeIgnoreCase("PageLayout");
			this.pageLayout = null;
		}
	}

	/**
	 * Sets the page mode used when the document is opened; null removes it.
	 */
	public void setPageMode(String mode) throws PDFException {
		if (mode != null) {
			getCatalog2().put("PageMode", new PdfName(mode));
			this.pageMode = mode;
		} else {
			getCatalog2().removeIgnoreCase("PageMode");
			this.pageMode = null;
		}
	}

	void setSource(PDFSource source) {
		this.source = source;
	}

	@Override
	public void setPrintSettings(PrintSettings settings) {
		super.setPrintSettings(settings);
	}

	/**
	 * Sets the owner and user passwords and the permissions of the document.
	 * 
	 * @param currentPassword
	 *            password checked against the current encryption
	 */
	public void setPasswords(String ownerPassword, String userPassword, PermissionSettings permissions,
			String currentPassword, int encryption) throws PDFException {
		// The current password is checked and the ID prepared first; the first document ID then
		// feeds the encryption.
		PdfByteString docId = prepareDocumentId(permissions, currentPassword);
		((PdfWriter) parser).encrypt(ownerPassword, userPassword, permissions, docId.getBytes(), encryption);
		fireDocumentEvent(new DocumentEvent(this, 7, 0));
	}

	protected void setPermissions(String ownerPassword, PermissionSettings permissions, String currentPassword,
			int encryption) throws PDFException {
		// Same preparation, but encryptWithOwner receives the owner password and the current
		// password rather than a new user password.
		PdfByteString docId = prepareDocumentId(permissions, currentPassword);
		((PdfWriter) parser).encryptWithOwner(ownerPassword, currentPassword, permissions, docId.getBytes(), encryption);
		fireDocumentEvent(new DocumentEvent(this, 7, 0));
	}

	/**
	 * Checks the password and prepares the document IDs before setting new security.
	 * 
	 * @return the first document ID
	 */
	private PdfByteString prepareDocumentId(PermissionSettings permissions, String currentPassword)
			throws PDFException {
		CryptContext crypt = parser.getEncryption();
		if (crypt != null) {
			// An authentication failure propagates here, unlike decrypt, where a diagnostics flag
			// can let it pass.
			crypt.authenticate(currentPassword);
		}

		// Security cannot change on a signed document or one with usage rights.
		if (isSignedDocument()) {
			throw new PDFException(Localizer.DEFAULT.getString("SignedEditSecurityWarning")); //$NON-NLS-1$
		}

		PdfArray docIDs = (PdfArray) trailer.getResolved("ID");
		// A missing ID array is created with both entries set to one freshly generated ID.
		if (docIDs == null) {
			docIDs = createDocumentId();
			trailer.put("ID", docIDs);
		}

		PdfByteString docId = (PdfByteString) docIDs.get(0);

		// an indirect ID array is replaced by a direct one
		if (trailer.getRaw("ID") instanceof PdfRef) {
			PdfArray newDocIds = new PdfArray();
			newDocIds.add(docId);
			PdfByteString docId2 = new PdfByteString(docId.getBytes(), 1);

			// The second entry is reused when it is a byte string; otherwise a copy of the first
			// is written.
			if (docIDs.size() > 1 && docIDs.get(1) instanceof PdfByteString) {
				docId2 = (PdfByteString) docIDs.get(1);
				docId2.setEncoding(1);
			}

			newDocIds.add(docId2);

			trailer.put("ID", newDocIds);
		}

		if (permissions == null) {
			throw new PDFException("Null permissions object is invalid");
		}

		return docId;
	}

	@Override
	public final PermissionInfo getPermissionInfo() {
		return super.getPermissionInfo();
	}

	@Override
	public void commitChanges() throws PDFException {
		super.commitChanges();
	}

	/**
	 * Sets the signing information for the next save. Supply nulls to stop signing.
	 */
	public void setSigner(FormNode signerField, SigningInformation info) throws PDFException {
		// Sign permission is checked only when something is being set; passing two nulls just
		// clears the pending signature.
		if (signerField != null || info != null) {
			DocumentPermissionGuard.checkSignable(this);
		}

		// A certifying signature must come first, so it is refused on an already signed document.
		if (info != null && info.isCertifyingSignature() && isSignedDocument()) {
			throw new PDFException(Localizer.DEFAULT.getString("CertifyingMustBeFirst")); //$NON-NLS-1$
		}

		this.signer = (SignatureField) signerField;
		this.signingInfo = info;

		if (this.signer != null && this.signingInfo != null) {
			AcroForm form = (AcroForm) getAcroForm();
			if (form == null) {
				form = createAcroForm();
			}

			// 3 is ORed into the existing SigFlags, NeedAppearances is cleared and the signer
			// registered with the form, which is created if missing.
			form.setSigFlags(form.getSigFlags() | 3);
			form.setNeedAppearances(false);
			form.registerField(this.signer, true);

			// A lock on all fields is added only when the field has no lock action and the signing
			// info asks to lock the document.
			if (this.signer.getLockAction() == null && this.signingInfo.isLockDocument()) {
				this.signer.setLock("All", null, Integer.valueOf(1));
			}
		}
	}

	public boolean checkEditPermission(String password) throws PDFException {
		// Unencrypted documents always allow editing.
		CryptContext securityHandler = parser.getEncryption();
		if (securityHandler != null) {
			return securityHandler.checkPermission(password);
		}
		return true;
	}

	@Override
	protected NamedDestinations getActionHandler() {
		return actionHandler;
	}

	@Override
	public Vector<String> getNameList() throws PDFException {
		return super.getNameList();
	}

	protected TemplateRegistry getTemplateRoot() {
		return templateRegistry;
	}

	@Override
	public Vector<String> getTemplateNames() throws PDFException {
		return templateRegistry.getTemplateNames();
	}

	protected LayerManager getLayerManager() {
		return ((FontLoader) getLayerContext()).getLayerManager();
	}

	@Override
	protected BasePage createPage(BaseDocument doc, PageTreeWalker walker, PdfDictionary pageNode, int index)
			throws PDFException {
		return new Page((PdfDocument) doc, pageNode, walker);
	}

	protected PdfDictionary getCatalog2() throws PDFException {
		return (PdfDictionary) trailer.getResolved("Root");
	}

	@Override
	protected DocumentInfo buildDocumentInfo(PdfDictionary docInfo) throws PDFException {
		// The passed dictionary is not read; info is built from the trailer with the current page
		// count.
		return new PdfDocumentInfo(pages.size(), trailer, parser);
	}

	@Override
	protected XrefParser openParser(PDFSource source, IPassword password) throws IOException, PDFException {
		// Opened documents also get a PdfWriter as parser, which the PdfWriter casts in this class
		// depend on.
		return new PdfWriter(source, password);
	}

	@Override
	protected boolean isStreamingParse() {
		return true;
	}

	/**
	 * Connects the widgets of the given annotations with the fields of this document's form.
	 */
	private void mergeFields(AcroForm source, PdfObject pageAnnotsListObj, Hashtable<PdfObject, PdfRef> mergedRefs,
			String mappedName, boolean mergeForms) throws PDFException {
		// When forms are not merged, this form has named fields and the source has no name map,
		// the source takes its field state from this form before any widget is linked.
		if (!mergeForms && acroForm != null && acroForm.getFieldsByName() != null
				&& acroForm.getFieldsByName().size() > 0 && source.getNameMap() == null) {
			source.setFieldState(acroForm);
		}

		Vector<PdfDictionary> pageAnnotsList = new Vector<PdfDictionary>();
		Hashtable<String, Vector<PdfDictionary>> fieldsHash = new Hashtable<String, Vector<PdfDictionary>>();

		if (pageAnnotsListObj != null && pageAnnotsListObj instanceof PdfArray) {
			PdfArray pageAnnots = (PdfArray) pageAnnotsListObj;
			for (int i = 0; i < pageAnnots.size(); i++) {
				PdfDictionary pageAnnot = (PdfDictionary) pageAnnots.getResolved(i);
				PdfName subType = (PdfName) pageAnnot.getDirect("Subtype");

				// Only widgets are considered; a widget with FT is its own field, otherwise its
				// Parent is the starting node, and that node's T starts the name.
				if (subType != null && subType.equalsString("Widget")) {
					PdfDictionary parent = null;
					String name = "";
					if (pageAnnot.getResolved("FT") != null) {
						parent = pageAnnot;
						PdfObject nameObj = parent.getResolved("T");
						name += nameObj != null && nameObj instanceof PdfByteString ? ((PdfByteString) nameObj).getText()
								: "";
					} else if (pageAnnot.getResolved("Parent") != null) {
						parent = (PdfDictionary) pageAnnot.getResolved("Parent");
						PdfObject nameObj = parent.getResolved("T");
						name += nameObj != null && nameObj instanceof PdfByteString ? ((PdfByteString) nameObj).getText()
								: "";
					}
					if (parent != null) {
						// build the full name up to the top level field
						while (parent.getResolved("Parent") != null) {
							parent = (PdfDictionary) parent.getResolved("Parent");
							PdfObject nameObj = parent.getResolved("T");
							name = (nameObj != null && nameObj instanceof PdfByteString ? ((PdfByteString) nameObj)
									.getText() : "") + "." + name;
						}

						// Each distinct indirect top-level field is listed once in pageAnnotsList,
						// while fieldsHash maps each full name to its widgets.
						if (parent != null && parent.getRef() != null) {
							if (!pageAnnotsList.contains(parent)) {
								pageAnnotsList.add(parent);
							}
							Vector<PdfDictionary> pageParentAnnots = fieldsHash.get(name);
							if (pageParentAnnots == null) {
								pageParentAnnots = new Vector<PdfDictionary>();
							}
							pageParentAnnots.add(pageAnnot);

							fieldsHash.put(name, pageParentAnnots);
						}
					}
				}
			}
		}

		// Nothing more happens unless at least one widget led to an indirect top-level field.
		if (source != null && pageAnnotsList.size() > 0) {
			PdfArray fieldsArray;

			// With no form yet, one is created with the source path as prefix, copying DA and a
			// duplicate of DR whose refs are replaced through mergedRefs.
			if (acroForm == null) {
				acroForm = createAcroForm();
				acroForm.setPrefix(mappedName);
				PdfDictionary formDict = acroForm.getDictionary();

				if (source.getDefaultAppearance() != null) {
					formDict.put("DA", new PdfByteString(source.getDefaultAppearance()));
				}

				PdfDictionary sourceDR = source.getDefaultResources();
				if (sourceDR != null) {
					PdfDictionary copiedDR = (PdfDictionary) sourceDR.duplicate();
					copiedDR.replaceRefs(mergedRefs);
					formDict.addIndirect("DR", copiedDR);
				}

				fieldsArray = new PdfArray();
				formDict.put("Fields", fieldsArray);
			} else {
				PdfDictionary formDict = acroForm.getDictionary();

				// When joining another form, this form's DA is kept if set and DR is merged; a
				// form merged into itself changes nothing here.
				if (acroForm != source) {
					PdfDictionary destDR = acroForm.getDefaultResources();
					PdfDictionary sourceDR = source.getDefaultResources();

					if (source.getDefaultAppearance() != null && formDict.getResolved("DA") == null) {
						formDict.put("DA", new PdfByteString(source.getDefaultAppearance()));
					}

					if (sourceDR != null) {
						if (destDR == null) {
							formDict.addIndirect("DR", sourceDR);
						} else {
							destDR.mergeFrom(sourceDR, mergedRefs);
						}
					}
				}

				fieldsArray = (PdfArray) formDict.getResolved("Fields");
				if (fieldsArray == null) {
					fieldsArray = new PdfArray();
					formDict.put("Fields", fieldsArray);
				}
			}

			String parentName = "";
			FormField parent = null;
			// With mergeForms and a different prefix, fields are grouped under a parent named by
			// generateFieldName from "form" and the path.
			if (mergeForms && !CharUtils.matches(acroForm.getPrefix(), mappedName)) {
				// the merged fields are placed under a parent field
				parentName = acroForm.generateFieldName("form", mappedName);
				parent = (FormField) acroForm.findField(parentName);
				PdfDictionary parentDict = parent == null ? new PdfDictionary() : parent.getDictionary();
				if (parent == null) {
					fieldsArray.addRef(parentDict);
					parentDict.put("T", new PdfByteString(parentName));
				}

				PdfArray kidsList = (PdfArray) parentDict.getResolved("Kids");
				if (kidsList == null) {
					kidsList = new PdfArray();
					parentDict.put("Kids", kidsList);
				}
				// A newly created parent adopts all top-level fields as kids, is registered, joins
				// the calculation order and has its references renamed with the parent prefix; the
				// method then returns.
				if (parent == null) {
					for (int i = 0; i < pageAnnotsList.size(); i++) {
						PdfDictionary pageAnnot = pageAnnotsList.get(i);
						kidsList.add(pageAnnot.getRef());
						pageAnnot.put("Parent", parentDict.getRef());
					}
					FormField node = acroForm.addField(parentDict.getRef(), actionHandler);
					((FieldGroup) node).setGroupName(mappedName);
					addFormField(node);

					acroForm.addFieldsToCalcOrder(source, parentName + ".");

					acroForm.renameReferences(node, parentName + ".", null);

					return;
				}
			}

			// From here parentName is either empty or ends with a dot, such as "form1.".
			if (!CharUtils.isBlank((Object) parentName)) {
				parentName += ".";
			}

			for (int i = 0; i < pageAnnotsList.size(); i++) {
				PdfDictionary pageAnnot = pageAnnotsList.get(i);
				PdfObject nameObj = pageAnnot.getResolved("T");
				FormNode addedField = nameObj != null && nameObj instanceof PdfByteString ? acroForm
						.findField(parentName + ((PdfByteString) nameObj).getText()) : null;

				// An existing field with the same name makes each collected full name under it be
				// joined: names found in the form receive the widgets, the others are created.
				if (addedField != null) {
					// the field is already in the document
					Enumeration<String> fieldsEnum = fieldsHash.keys();
					while (fieldsEnum.hasMoreElements()) {
						String name = fieldsEnum.nextElement();
						String searchFieldName = parentName + name;
						if (searchFieldName.startsWith(parentName + addedField.getName())) {
							// The source name map may redirect a full name before it is looked up.
							if (source.getNameMap() != null && source.getNameMap().containsKey(searchFieldName)) {
								searchFieldName = ((String) source.getNameMap().get(searchFieldName)).toString();
							}

							if (acroForm.findField(searchFieldName) != null) {
								FormField dupField = (FormField) acroForm.findField(searchFieldName);
								Vector<PdfDictionary> pageParentAnnots = fieldsHash.get(name);

								for (int j = 0; j < pageParentAnnots.size(); j++) {
									PdfDictionary pageParentAnnot = pageParentAnnots.get(j);

									WidgetAnnotation widgetAnnotation = WidgetAnnotation.create(dupField,
											pageParentAnnot, (FontLoader) getLayerContext(), actionHandler,
											acroForm.getFieldMap(), pageParentAnnot.getRef().getObjectNumber(),
											pageParentAnnot.getRef().getGeneration());

									if (widgetAnnotation != null) {
										// A single widget is attached straight to the existing
										// field by dropping its Parent.
										if (pageParentAnnots.size() == 1) {
											widgetAnnotation.getDictionary().removeIgnoreCase("Parent");
										}

										dupField.addWidget(widgetAnnotation);

										if (!CharUtils.isBlank((Object) parentName) || source.getNameMap() != null) {
											acroForm.renameWidgetReferences(widgetAnnotation, parentName,
													source.getNameMap());
										}

										widgetAnnotation.updateAppearance2();
									}
								}
							} else {
								// the field doesn't exist yet, so create it
								PdfDictionary pageParentAnnot = fieldsHash.get(name).get(0);
								// A widget without FT stands for its parent field, so the parent
								// dictionary is used.
								if (pageParentAnnot.getResolved("FT") == null) {
									pageParentAnnot = (PdfDictionary) pageParentAnnot.getResolved("Parent");
								}

								// T is set to the last name part, so a.b.c gives c.
								pageParentAnnot.put("T", new PdfByteString(searchFieldName.lastIndexOf(".") == -1
										? searchFieldName
										: searchFieldName.substring(searchFieldName.lastIndexOf(".") + 1)));

								// walk up the name until an existing parent field is found
								FormField newParent = null;
								// The name is shortened one part at a time until an existing field
								// is found, and each ancestor passed gets its own last part as T:
								// for a.b.c with only a present, b is renamed, then a is found.
								while (newParent == null && searchFieldName.lastIndexOf(".") != -1) {
									searchFieldName = searchFieldName.substring(0, searchFieldName.lastIndexOf("."));

									if (source.getNameMap() != null && source.getNameMap().containsKey(searchFieldName)) {
										searchFieldName = ((String) source.getNameMap().get(searchFieldName)).toString();
									}

									newParent = (FormField) acroForm.findField(searchFieldName);

									if (newParent == null) {
										pageParentAnnot = (PdfDictionary) pageParentAnnot.getResolved("Parent");
										if (pageParentAnnot != null) {
											pageParentAnnot.put("T", new PdfByteString(searchFieldName
													.lastIndexOf(".") == -1 ? searchFieldName : searchFieldName
													.substring(searchFieldName.lastIndexOf(".") + 1)));
										}
									}
								}

								// The field becomes a child of the found parent, or a top-level
								// field under the full name when none was found.
								if (newParent != null && pageParentAnnot != null) {
									FormField childField = FormField.create(acroForm, newParent, pageParentAnnot,
											acroForm.getFieldMap(), pageParentAnnot.getRef().getObjectNumber(),
											pageParentAnnot.getRef().getGeneration(), actionHandler);

									if (childField != null) {
										newParent.addChild(childField);

										pageParentAnnot.put("Parent", newParent.getDictionary().getRef());

										addFormField(childField);

										if (!CharUtils.isBlank((Object) parentName) || source.getNameMap() != null) {
											acroForm.renameReferences(childField, parentName, source.getNameMap());
										}
									}
								} else if (pageParentAnnot != null) {
									// add as a top level field
									pageParentAnnot.put("T", new PdfByteString(searchFieldName));

									fieldsArray.addRef(pageParentAnnot);

									FormField formField = acroForm.addField(pageParentAnnot.getRef(), actionHandler);

									addFormField(formField);

									if (!CharUtils.isBlank((Object) parentName) || source.getNameMap() != null) {
										acroForm.renameReferences(formField, parentName, source.getNameMap());
									}
								}
							}

							// Handled names leave fieldsHash so later fields don't join them
							// again.
							fieldsHash.remove(name);
						}
					}
				} else if (CharUtils.isBlank((Object) parentName)) {
					// add the annotation as a top level field
					fieldsArray.addRef(pageAnnot);

					// A new top-level field is added to Fields and the form, and renamed only
					// through the source name map.
					FormField formField = acroForm.addField(pageAnnot.getRef(), actionHandler);
					addFormField(formField);

					if (source.getNameMap() != null) {
						acroForm.renameReferences(formField, "", source.getNameMap());
					}
				} else {
					// add the annotation as a child of the parent field
					FormField childField = FormField.create(acroForm, parent, pageAnnot, acroForm.getFieldMap(),
							pageAnnot.getRef().getObjectNumber(), pageAnnot.getRef().getGeneration(), actionHandler);

					// Otherwise the field is placed under the existing group parent and renamed
					// with its prefix.
					if (childField != null) {
						parent.addChild(childField);
						pageAnnot.put("Parent", parent.getDictionary().getRef());
						addFormField(childField);
						acroForm.renameReferences(childField, parentName, source.getNameMap());
					}
				}
			}

			// The source calculation order is carried over with the parent prefix.
			acroForm.addFieldsToCalcOrder(source, parentName);
		}
	}

	/**
	 * Removes the widgets of the field and its children that are not on a page of this document.
	 */
	private void addFormField(FormField field) throws PDFException {
		// Widgets are checked from last to first so removing one does not shift those not yet
		// checked.
		if (field.getWidgets() != null) {
			Vector widgets = field.getWidgets();
			for (int pageAnnotIndex = widgets.size() - 1; pageAnnotIndex >= 0; pageAnnotIndex--) {
				WidgetAnnotation pageAnnot = (WidgetAnnotation) widgets.get(pageAnnotIndex);
				// A widget stays only when its P entry is a ref to a Page whose tree root is this
				// document's Pages node; a missing, direct or foreign P removes it.
				PdfObject pageObj = pageAnnot.getDictionary().getRaw("P");
				if (pageObj != null && pageObj instanceof PdfRef) {
					PdfObject pageObject = parser.getObject((PdfRef) pageObj);
					if (pageObject != null && pageObject instanceof PdfDictionary
							&& CharUtils.matches(((PdfDictionary) pageObject).getResolved("Type"), "Page")) {
						if (!CharUtils.matches(getPagesNode(), PageTreeWalker.getRootNode((PdfDictionary) pageObject))) {
							field.removeWidget(pageAnnot);
						}
					} else {
						field.removeWidget(pageAnnot);
					}
				} else {
					field.removeWidget(pageAnnot);
				}
			}
		}

		if (field.getChildren() != null) {
			Vector children = field.getChildren();
			// Children are checked recursively, also from last to first.
			for (int i = children.size() - 1; i >= 0; i--) {
				addFormField((FormField) children.get(i));
			}
		}
	}

	void checkAppendable(PdfDocument doc) throws PDFException {
		DocumentPermissionGuard.checkAppendable(doc);
	}

	private void mergePageResources(Hashtable<String, Object> pageStructs, Hashtable<Integer, Set<PdfRef>> allPageRefs,
			Page page, Hashtable<PdfObject, PdfRef> mergedRefs) throws PDFException {
		PdfResources fontCache = page.getFontCache();
		// Pages without a font cache contribute nothing; otherwise fonts are matched and XObjects
		// renumbered, both given mergedRefs.
		if (fontCache == null) {
			return;
		}
		fontCache.matchFonts(pageStructs, mergedRefs);
		fontCache.renumberXObjects(allPageRefs, mergedRefs);
	}

	/**
	 * Ensures this document has the later PDF version of the two documents.
	 */
	private void mergeVersion(PdfDocument doc) {
		// Major then minor decide: 1.4 with 1.7 becomes 1.7, while 2.0 with 1.7 stays 2.0.
		if (parser.getMajorVersion() < doc.parser.getMajorVersion()) {
			parser.setMajorVersion(doc.parser.getMajorVersion());
			parser.setMinorVersion(doc.parser.getMinorVersion());
		} else if (parser.getMajorVersion() == doc.parser.getMajorVersion()
				&& parser.getMinorVersion() < doc.parser.getMinorVersion()) {
			parser.setMajorVersion(doc.parser.getMajorVersion());
			parser.setMinorVersion(doc.parser.getMinorVersion());
		}
	}

	void removePage(int pageIndex, boolean removeReferences, boolean checkPermissions, boolean removeWidgets)
			throws PDFException {
		if (checkPermissions) {
			checkAppendable(this);
		}

		// The wrapper is removed first; its dictionary and ref are still used below to clean
		// destinations, bookmarks, templates and structure.
		Page page = (Page) pages.remove(pageIndex);

		PdfDictionary pageNode = page.getPageDict();

		PageTreeWalker.removePageNode(getPagesNode(), pageIndex);

		// removeReferences scrubs destinations, bookmarks and template use, and sets dirty so a
		// full save prunes what became unreachable.
		if (removeReferences) {
			actionHandler.removePageRefs(getCatalog2(), pageNode, getPagesNode(), pageIndex);

			if (rootBookmark != null) {
				((BookmarkNode) rootBookmark).removePage(pageNode, page);
			}

			templateRegistry.hasTemplate(pageNode, true);

			dirty = true;
		}

		// remove the widgets of the page from the form
		if (acroForm != null && acroForm.getFieldsByName().size() > 0 && removeWidgets) {
			// Widget removal needs a form with at least one named field and removeWidgets true.
			Vector annotList = page.getAnnotationList();
			for (int i = 0; i < annotList.size(); i++) {
				PdfAnnotation pdfAnnotation = (PdfAnnotation) annotList.get(i);
				if (pdfAnnotation instanceof WidgetAnnotation) {
					acroForm.removeWidget((WidgetAnnotation) pdfAnnotation);
				}
			}
		}

		// Structure elements lose Pg entries pointing at this page even when removeReferences is
		// false.
		removePageRefFromStruct(page);

		if (pageLabels != null) {
			pageLabels.removePage(pageIndex);
		}

		fireDocumentEvent(new DocumentEvent(this, 4, pageIndex));
	}

	private void removePageRefFromStruct(Page page) throws PDFException {
		PdfObject rootObj = ((PdfDictionary) trailer.getResolved("Root")).getResolved("StructTreeRoot");
		if (rootObj != null && rootObj instanceof PdfDictionary) {
			PdfRef pageRef = page.getPageDict().getRef();
			removePageRefFromStruct(((PdfDictionary) rootObj).getResolved("K"), pageRef);
		}
	}

	/**
	 * Removes the page references to the given page from the structure tree, recursing down the tree.
	 */
	private void removePageRefFromStruct(PdfObject kObj, PdfRef pageRef) throws PDFException {
		if (kObj != null) {
			if (kObj instanceof PdfArray) {
				PdfArray kArray = (PdfArray) kObj;
				for (int i = 0; i < kArray.size(); i++) {
					removePageRefFromStruct(kArray.getResolved(i), pageRef);
				}
				return;
			}
			if (kObj instanceof PdfDictionary) {
				PdfDictionary kDict = (PdfDictionary) kObj;
				// Only an exact raw match with the page ref is removed; the element itself stays
				// in the tree.
				if (CharUtils.matches(kDict.getRaw("Pg"), pageRef)) {
					kDict.removeExact("Pg");
				}
				removePageRefFromStruct(kDict.getResolved("K"), pageRef);
			}
		}
	}

	/**
	 * Collects the widget annotations of the page and prunes the destinations of its annotations.
	 * 
	 * @return the widget annotations or null if there are none
	 */
	private Vector<PdfDictionary> collectWidgetAnnots(PdfDictionary page, Set<PdfObject> copyMap) throws PDFException {
		Vector<PdfDictionary> widgetAnnots = null;

		PdfObject pageAnnots = page.getResolved("Annots");
		if (pageAnnots != null && pageAnnots instanceof PdfArray) {
			PdfArray annots = (PdfArray) pageAnnots;

			// copyMap holds the objects being copied; destinations and GoTo actions are pruned
			// against it, with Link Dest entries handled separately.
			for (int i = 0; i < annots.size(); i++) {
				PdfDictionary annot = (PdfDictionary) annots.getResolved(i);
				PdfName subtype = (PdfName) annot.getDirectResolved("Subtype");

				if (subtype != null && subtype.equalsString("Widget")) {
					if (widgetAnnots == null) {
						widgetAnnots = new Vector<PdfDictionary>();
					}
					widgetAnnots.add(annot);
				}
				if (subtype != null && subtype.equalsString("Link")) {
					NamedDestinations.clearUnusedDest(annot, "Dest", copyMap);
				}
				// The A entry and the AA entries E, X, D, U, Fo and Bl are each pruned.
				NamedDestinations.pruneGoToActions(annot.getDirect("A"), copyMap);
				PdfDictionary additionalActions = (PdfDictionary) annot.getDirectResolved("AA");

				if (additionalActions != null) {
					NamedDestinations.pruneGoToActions(additionalActions.getResolved("E"), copyMap);
					NamedDestinations.pruneGoToActions(additionalActions.getResolved("X"), copyMap);
					NamedDestinations.pruneGoToActions(additionalActions.getResolved("D"), copyMap);
					NamedDestinations.pruneGoToActions(additionalActions.getResolved("U"), copyMap);
					NamedDestinations.pruneGoToActions(additionalActions.getResolved("Fo"), copyMap);
					NamedDestinations.pruneGoToActions(additionalActions.getResolved("Bl"), copyMap);
				}
			}
			return widgetAnnots;
		}
		if (pageAnnots != null) {
			// an Annots entry that is not an array is invalid
			page.removeIgnoreCase("Annots");
		}
		return widgetAnnots;
	}

	/**
	 * Creates the array of document IDs for the trailer.
	 */
	private PdfArray createDocumentId() {
		// Both entries share one new ID, as for a file that has never been changed.
		PdfByteString documentId = new PdfByteString(CharUtils.generateId(), 1);
		PdfArray idArray = new PdfArray();
		idArray.add(documentId);
		idArray.add(documentId);
		return idArray;
	}

	static Hashtable<String, Object> collectPageStructs(PdfDocument doc) throws PDFException {
		Hashtable<String, Object> mergedFonts = new Hashtable<String, Object>();

		// Fonts of all pages are mapped by base font name into one table.
		for (int pageIndex = 0; pageIndex < doc.pages.size(); pageIndex++) {
			Page page = doc.getPageAt(pageIndex);
			if (page.getFontCache() != null) {
				page.getFontCache().mapFontsByBaseFont(mergedFonts);
			}
		}

		return mergedFonts;
	}

	/**
	 * Groups the refs of the document's image streams by their length.
	 */
	static Hashtable<Integer, Set<PdfRef>> collectPageRefs(PdfDocument doc) throws PDFException {
		Hashtable<Integer, Set<PdfRef>> pageRefs = new Hashtable<Integer, Set<PdfRef>>();

		List allImages = doc.getLayerContext().getImages();

		for (int i = 0; i < allImages.size(); i++) {
			// Each image stream ref is grouped under its length, so two 2048-byte images share one
			// set.
			PdfStream pdfStream = (PdfStream) ((EmbeddedImage) allImages.get(i)).getObject().resolve();
			PdfRef pageRef = pdfStream.getRef();

			int refSize = pdfStream.getLength();

			Set<PdfRef> list = pageRefs.get(refSize);

			if (list == null) {
				list = new HashSet<PdfRef>();
				pageRefs.put(refSize, list);
			}

			list.add(pageRef);
		}

		return pageRefs;
	}

	/**
	 * Gets the root pages node, creating it if missing.
	 */
	private PdfDictionary getPagesNode() throws PDFException {
		PdfDictionary catalog = getCatalog2();
		PdfDictionary pagesNode = (PdfDictionary) catalog.getResolved("Pages");

		// A missing Pages node is created empty and stored indirectly in the catalog.
		if (pagesNode == null) {
			pagesNode = new PdfDictionary();
			pagesNode.put("Kids", new PdfArray());
			pagesNode.put("Count", new PdfInteger(0));
			pagesNode.put("Type", new PdfName("Pages"));

			catalog.put("Pages", parser.addObject(pagesNode));
		}

		return pagesNode;
	}

	boolean isSignedDocument() throws PDFException {
		// True for a form with signatures or for usage rights in Perms.
		if (acroForm != null && acroForm.hasSignatures()) {
			return true;
		}
		return hasUsageRights();
	}

	private Object readFdfObject(RenderState fdfObject) throws PDFException {
		return FdfReader.read(fdfObject, this);
	}

	/**
	 * Imports the form of the source document or merges it into this document's form.
	 */
	private void mergeAcroForm(PdfDocument source, Hashtable<PdfObject, PdfRef> mergedRefs, boolean mergeForms)
			throws PDFException {
		// Without a form here, the source form is imported whole and wrapped; otherwise its fields
		// are imported into the existing form.
		if (acroForm == null) {
			PdfDictionary acroFormDict = source.acroForm.getDictionary();
			PdfRef acroFormRef = acroFormDict.getRef();

			PdfRef newFormRef = parser.importObject(acroFormRef, acroFormDict, mergedRefs);
			PdfDictionary catalog = getCatalog2();
			catalog.put("AcroForm", newFormRef);

			acroForm = createAcroForm(parser, catalog, actionHandler);
		} else {
			acroForm.importFields(source.acroForm, parser, actionHandler, mergedRefs, mergeForms);
		}
	}

	/**
	 * Inserts a copy of the page; an index of -1 appends it.
	 */
	private Page insertPage(Page page, int insertIndex, Hashtable<PdfObject, PdfRef> mergedRefs, boolean mergeForms)
			throws PDFException {
		// The page is attached to this Pages node first; its dictionary is then duplicated and
		// inheritResources applied to the copy.
		page.attachPageDict(getPagesNode(), true);
		PdfDictionary pageObj = (PdfDictionary) page.getPageDict().duplicate();
		PdfResources.inheritResources(pageObj);

		PdfRef pageObjRef = page.getPageDict().getRef();
		if (pageObjRef != null) {
			// Until the copy has its own ref, references to the source page map to a placeholder
			// for the copy, so replaceRefs points them at it.
			mergedRefs.put(pageObjRef, new DictionaryPlaceholder(pageObj));
		}

		// Parent and B are dropped and Type forced to Page before refs are replaced.
		pageObj.removeIgnoreCase("Parent");
		pageObj.removeIgnoreCase("B");
		// A copy of a template is a page: its widgets are kept by the field merge below only then.
		pageObj.put("Type", new PdfName("Page"));
		pageObj.replaceRefs(mergedRefs);

		Set<PdfObject> copyMap = new HashSet<PdfObject>();
		// copyMap starts with just the copy, which collectWidgetAnnots uses for pruning.
		copyMap.add(pageObj);
		Vector<PdfDictionary> widgetAnnots = collectWidgetAnnots(pageObj, copyMap);

		Page p = new Page(this, pageObj, new PageTreeWalker());
		// -1 appends; any other index inserts at that position.
		if (insertIndex == -1) {
			pages.add(p);
			PageTreeWalker.addPageNode(parser, getPagesNode(), pageObj, page.getRotation());
		} else {
			pages.insertElementAt(p, insertIndex);
			PageTreeWalker.insertPageNode(parser, getPagesNode(), pageObj, insertIndex, page.getRotation());
		}
		if (pageObjRef != null) {
			// Once the tree holds the copy, the source ref maps to the copy's real ref for later
			// merges.
			mergedRefs.put(pageObjRef, pageObj.getRef());
		}

		PdfDocument srcDoc = page.getDocument();
		// Fields are merged only when the copy has widgets and the source has a form, using the
		// source path as prefix.
		if (widgetAnnots != null && srcDoc.acroForm != null) {
			mergeFields(srcDoc.acroForm, pageObj.getResolved("Annots"), mergedRefs, srcDoc.getSource().getPath(),
					mergeForms);
		}
		return p;
	}

	void addPage(Page pdfPage, int index) throws PDFException {
		// Permission is checked here too; -1 appends and is replaced by the last index for labels
		// and the event.
		checkAppendable(this);

		if (index == -1) {
			pages.add(pdfPage);
			PageTreeWalker.addPageNode(parser, getPagesNode(), pdfPage.getPageDict(), pdfPage.getRotation());
			index = getPageCount() - 1;
		} else {
			pages.insertElementAt(pdfPage, index);
			PageTreeWalker.insertPageNode(parser, getPagesNode(), pdfPage.getPageDict(), index, pdfPage.getRotation());
		}

		if (pageLabels != null) {
			pageLabels.insertPage(index);
		}

		fireDocumentEvent(new DocumentEvent(this, 3, index));
	}

	AcroForm createAcroForm() throws PDFException {
		// Replaces the cached form with a new one stored indirectly under AcroForm.
		acroForm = new AcroForm(this, actionHandler);
		getCatalog2().addIndirect("AcroForm", acroForm.getDictionary());
		return acroForm;
	}

	void fireDocumentEvent(DocumentEvent docEvent) {
		// Listeners are called synchronously in registration order; an exception from one stops
		// the rest.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).documentChanged(docEvent);
		}
	}

	@Override
	public XrefParser getParser() {
		return super.getParser();
	}

	Hashtable<String, PdfRef> getEmbeddedFontMap() {
		// The same map embedFont passes to the font loader.
		return embeddedFonts;
	}

	int indexOfPage(Page pageToFind) {
		// Uses equals on the wrappers and returns -1 when not found.
		return pages.indexOf(pageToFind);
	}

	/**
	 * The table of the document's objects, where pages register what they add.
	 */
	XrefParser getObjectStore() {
		return parser;
	}

	/**
	 * The font and resource context of the document.
	 */
	FontLoader getFontContext() {
		return getLayerContext();
	}

	/**
	 * How fonts drawn on pages are embedded (passed to the font manager); 0 is its default.
	 */
	public int getFontEmbedding() {
		return fontEmbedding;
	}

	public void setFontEmbedding(int mode) {
		fontEmbedding = mode;
	}

	/**
	 * The embedded file list is read again from the catalog after attachments changed.
	 */
	void invalidateFields() throws PDFException {
		embeddedFiles = new EmbeddedFileTree(getCatalog2());
	}

	/**
	 * A graphics state (ExtGState) with the given fill and stroke alpha and blend mode (none when
	 * null); equal states are shared.
	 */
	PdfRef createGraphicsState(double fillAlpha, double strokeAlpha, String blendMode) throws PDFException {
		// States are keyed by the text of their values, so 0.5, 1.0 and null give "0.5 1.0 null";
		// a repeat returns the stored ref without adding a new object.
		String key = fillAlpha + " " + strokeAlpha + " " + blendMode;
		PdfRef ref = graphicsStates.get(key);
		if (ref == null) {
			PdfDictionary gs = new PdfDictionary();
			gs.put("Type", new PdfName("ExtGState"));
			gs.put("ca", new RealNumber(fillAlpha));
			gs.put("CA", new RealNumber(strokeAlpha));
			if (blendMode != null)
				gs.put("BM", new PdfName(blendMode));
			ref = parser.addObject(gs);
			graphicsStates.put(key, ref);
		}
		return ref;
	}

	/**
	 * Adds an image as an image XObject, once per Image.
	 */
	PdfRef addImage(Image image, ImageParams params) throws PDFException {
		return getImageReference(image, params);
	}

	PdfRef createPageSize(double width, double height, String rotation) throws PDFException {
		PageSize newSize = null;
		// An equal PageSize already recorded is reused; the PageSize constructor receives height
		// before width.
		PageSize thisSize = new PageSize(height, width, rotation);
		if (pageSizes != null) {
			for (int i = 0; i < pageSizes.size(); i++) {
				PageSize tmpSize = pageSizes.get(i);
				if (tmpSize.equals(thisSize)) {
					newSize = tmpSize;
					break;
				}
			}
		} else {
			pageSizes = new Vector<PageSize>();
		}

		if (newSize == null) {
			pageSizes.add(thisSize);
			newSize = thisSize;
		}

		// addObject is called with the size on every call, whether it was found or new.
		return parser.addObject(newSize);
	}

	/**
	 * Embeds the font read from the stream in the document.
	 * 
	 * @return a font that can be used within the document
	 */
	public Font embedFont(InputStream is, int fontType) throws IOException, FontFormatException, PDFException {
		try {
			// IOException, FontFormatException and PDFException pass through; any other exception
			// is wrapped with its message and cause.
			return ((FontLoader) getLayerContext()).getFontCacheManager().loadFont(is, fontType, embeddedFonts);
		} catch (IOException e) {
			throw e;
		} catch (FontFormatException e) {
			throw e;
		} catch (PDFException e) {
			throw e;
		} catch (Exception e) {
			throw new PDFException("Error embedding font: " + e.getMessage(), e);
		}
	}

	/**
	 * Embeds the font file in the document.
	 */
	public Font embedFontFile(String filePath, int fontType) throws IOException, FontFormatException, PDFException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			return embedFont(fis, fontType);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	PdfRef getImageReference(Image img, ImageParams settings) throws PDFException {
		// Cached by the Image object; a later call with the same Image returns the first stream
		// even if the settings differ.
		PdfRef drawRef = imageCache.get(img);
		if (drawRef == null) {
			ImageData data = new ImageData(img, settings);
			drawRef = parser.addObject(data.createStream());
			imageCache.put(img, drawRef);
		}
		return drawRef;
	}

	void markDirty() {
		dirty = true;
	}

	void markFullRewrite() {
		fullRewriteNeeded = true;
	}

	/**
	 * Saves the document to the output stream using the linearized writer.
	 */
	public void saveLinearized(OutputStream os) throws PDFException, IOException {
		// Prepares like save, then hands the trailer, the page dictionaries in order, the
		// encryption and any signature to LinearizedPdfWriter; signer, signingInfo, dirty and
		// fullRewriteNeeded are left as they are.
		prepareAnnotationsForAll();
		if (acroForm != null) {
			acroForm.setNeedAppearances(false);
		}
		List<PdfDictionary> pageDicts = new ArrayList<PdfDictionary>();
		for (int i = 0; i < pages.size(); i++) {
			pageDicts.add(getPageAt(i).getPageDict());
		}
		SignatureHandler sigInfo = createSignature();
		new LinearizedPdfWriter(new WriterContext(trailer, pageDicts, parser.getEncryption(), sigInfo),
				parser.getMajorVersion(), parser.getMinorVersion()).write(new PdfOutputStream(os));
	}

	public void setPdfVersion(int majorVersion, int minorVersion) {
		// The version is set as given and marked changed in the writer.
		parser.setMajorVersion(majorVersion);
		parser.setMinorVersion(minorVersion);
		((PdfWriter) parser).setVersionChanged(true);
	}

	void applyPendingFields() throws PDFException {
		if (acroForm != null) {
			// Only fields reporting pending changes are applied; commitChanges runs even without a
			// form.
			Vector fields = acroForm.getFields();
			if (fields != null) {
				for (int i = 0; i < fields.size(); i++) {
					FormNode field = (FormNode) fields.get(i);
					if (field.isPending()) {
						field.apply();
					}
				}
			}
		}
		commitChanges();
	}

	/**
	 * Sets the JavaScript open action of the document; null removes it.
	 */
	public void setOpenAction(JavaScriptAction action) throws PDFException {
		PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");

		// A catalog must exist before the action chain can be written.
		if (catalog == null) {
			throw new PDFException("Missing root catalog.");
		}

		setOpenActionNode(action, catalog);
	}

	protected void setOpenActionNode(JavaScriptAction action, PdfDictionary catalog) throws PDFException {
		Action newAction;

		// The JavaScript action takes the place of an existing one, at the head or the first one
		// further down the chain; null removes it, and a head without followers gets the action
		// appended.
		if (openAction == null) {
			newAction = action;
		} else if (openAction instanceof JavaScriptAction) {
			if (action != null) {
				action.setNext(openAction.getNext());
				newAction = action;
			} else {
				newAction = openAction.getNext();
			}
		} else {
			if (openAction.getNext() != null) {
				// replace the JavaScript action in the chain
				for (Action currAction = openAction; currAction.getNext() != null; currAction = currAction.getNext()) {
					if (currAction.getNext() instanceof JavaScriptAction) {
						if (action != null) {
							action.setNext(currAction.getNext().getNext());
							currAction.setNext(action);
							break;
						}
						currAction.setNext(currAction.getNext().getNext());
						break;
					}
				}
			} else {
				openAction.setNext(action);
			}
			newAction = openAction;
		}
		setOpenActionChain(newAction);

		// hasJavaScript is only ever turned on here, never off.
		if (!hasJavaScript() && action != null) {
			setHasJavaScript(true);
		}
	}

	private void setOpenActionChain(Action action) throws PDFException {
		// The chain head is cached, and the catalog's OpenAction is rebuilt from the whole chain
		// using the Pages node.
		openAction = action;
		// null removes the OpenAction entry
		if (action == null) {
			getCatalog2().removeExact("OpenAction");
		} else {
			PdfDictionary openActionDict = ActionUtil.createActionDict(action,
					(PdfDictionary) getCatalog2().getResolved("Pages"));
			getCatalog2().put("OpenAction", openActionDict);
		}
	}

	public int getEncryptionMode() {
		// Maps cipher and key length to a code: AES 128 gives 1, AES 256 gives 3, RC4 40 gives 2,
		// RC4 128 gives 0; anything else, including no encryption, gives -1.
		if (isEncrypted2()) {
			if ("AES".equalsIgnoreCase(getEncryptionAlgorithm())) {
				if (getEncryptionKeyLength() == 128) {
					return 1;
				}
				if (getEncryptionKeyLength() == 256) {
					return 3;
				}
			} else if ("RC4".equalsIgnoreCase(getEncryptionAlgorithm())) {
				if (getEncryptionKeyLength() == 40) {
					return 2;
				}
				if (getEncryptionKeyLength() == 128) {
					return 0;
				}
			}
		}

		return -1;
	}

	@Override
	public String getProducer() {
		return super.getProducer();
	}

	@Override
	public String getKeywords() {
		return super.getKeywords();
	}

	@Override
	public String getPageLayout() {
		return super.getPageLayout();
	}

	@Override
	public BasePage getPage(int pageIndex) {
		return (BasePage) super.getPage(pageIndex);
	}

	@Override
	public String getBaseUrlString() {
		return super.getBaseUrlString();
	}

	@Override
	public boolean isEncrypted() {
		return super.isEncrypted();
	}

	@Override
	public void addPrintListener(PrintListener printListener) {
		super.addPrintListener(printListener);
	}

	@Override
	public void removePrintListener(PrintListener printListener) {
		super.removePrintListener(printListener);
	}

	@Override
	public DocumentViewPrefs getViewerPreferences() {
		return super.getViewerPreferences();
	}

	@Override
	public Action getOpenAction() {
		return super.getOpenAction();
	}

	@Override
	public FontLoader getLayerContext() {
		return super.getLayerContext();
	}

	@Override
	public void setWatermark(IWatermark waterMark) {
		super.setWatermark(waterMark);
	}

	@Override
	public IWatermark getWatermark() {
		return super.getWatermark();
	}

	@Override
	public boolean hasJavaScript() {
		return super.hasJavaScript();
	}

	/**
	 * Adds a page label range to the document.
	 */
	public void setPageLabelRanges(int[] pages, String numberStyle, String prefix, int start) throws PDFException {
		DocumentPermissionGuard.checkEditable(this);

		// A PageLabels dictionary is created directly in the catalog on first use, sized to the
		// current page count.
		if (pageLabels == null) {
			PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");

			PdfDictionary labels = new PdfDictionary();
			catalog.put("PageLabels", labels);

			pageLabels = new PageLabels(labels, getPageCount());
		}

		pageLabels.addRange(pages, numberStyle, prefix, start);
		fireDocumentEvent(new DocumentEvent(this, 20, -1, pages));
	}

	/**
	 * Registers the page as a template with the given name.
	 * 
	 * @param keepPage
	 *            if false, the page is removed from the document
	 */
	public void addTemplate(int index, String name, boolean keepPage) throws PDFException {
		DocumentPermissionGuard.checkEditable(this);

		// Checks run in order: index in range, non-blank name, unused name, page not yet a
		// template.
		if (!(index >= 0 && index < getPageCount())) {
			throw new PDFException("Invalid page index.");
		}

		if (CharUtils.isBlank((Object) name)) {
			throw new PDFException("Invalid template name.");
		}

		if (getTemplateNames().contains(name)) {
			throw new PDFException("Template with the name " + name + " already exists.");
		}

		PdfDictionary pageDict = getPageAt(index).getPageDict();

		if (templateRegistry.hasTemplate(pageDict, false)) {
			throw new PDFException("A template of this page already exists.");
		}

		// A removed page keeps its widgets in the form, loses its Parent and becomes a Template
		// detached from the document.
		if (!keepPage) {
			removePage(index, true, true, false);

			pageDict.removeExact("Parent");

			pageDict.put("Type", new PdfName("Template"));

			pageDict.setParent((com.solvalio.pdf.objects.PdfDocument) null);
		}

		templateRegistry.addTemplate(name, pageDict, keepPage, getCatalog2());
	}

	/**
	 * Removes the template with the given name. A template in use is first added as a page at the end of the
	 * document.
	 */
	public void removeTemplate(String name) throws PDFException {
		DocumentPermissionGuard.checkEditable(this);

		if (!getTemplateNames().contains(name)) {
			throw new PDFException("Template does not exist.");
		}

		// A template that is in use is first spawned as a last page, without merging forms, so its
		// content stays in the document; a named page that is still one of the pages stays as it is.
		PdfDictionary template = templateRegistry.getTemplate(name);
		if (templateRegistry.getUsedTemplates() != null && templateRegistry.getUsedTemplates().contains(name) && template != null
				&& (template.getRef() == null || findPageByRef(template.getRef()) == null)) {
			goToPageWithOptions(name, getPageCount(), false, false, false);
		}

		templateRegistry.removeTemplate(name, getCatalog2());
	}

	/**
	 * Inserts a page created from the named template at the given index.
	 */
	@Override
	public void goToNamedPage(String templateName, int insertIndex) throws PDFException {
		// Merges forms and inserts a new page rather than drawing onto an existing one.
		goToPageWithOptions(templateName, insertIndex, true, false, true);
	}

	@Override
	protected void goToPageWithOptions(String templateName, int insertIndex, boolean mergeForms,
			boolean instantiateTemplate, boolean append) throws PDFException {
		checkAppendable(this);

		// Unknown names, and templates without a dictionary, do nothing.
		if (templateRegistry.getTemplateNames().contains(templateName)) {
			PdfDictionary pageDict = templateRegistry.getTemplate(templateName);

			if (pageDict != null) {
				Page p = (Page) createPage(this, new PageTreeWalker(), pageDict, insertIndex);

				// draw the template onto the existing page
				if (instantiateTemplate && insertIndex >= 0 && insertIndex < getPageCount()) {
					Page dstPage = getPageAt(insertIndex);

					// The template is centred: offsets are half the size difference, so a
					// 612-point page and a 500-point template give 56 on that axis.
					dstPage.drawPageXObject(p, (dstPage.getPageWidth() - p.getPageWidth()) / 2.0,
							(dstPage.getPageHeight() - p.getPageHeight()) / 2.0, 1.0, 1.0, null, templateName, null);
					dstPage.importPageContents(p, null);

					for (int annotIndex = 0; annotIndex < p.getAnnotationList().size(); annotIndex++) {
						PdfAnnotation annot = (PdfAnnotation) p.getAnnotationList().get(annotIndex);
						// Only widgets are copied; each duplicate is placed using the template's
						// top and, without mergeForms, joins the original field.
						if (annot instanceof WidgetAnnotation) {
							((WidgetAnnotation) annot).setTop(p.getPageTop());
							WidgetAnnotation newWidAnnot = (WidgetAnnotation) annot.duplicate();
							if (!mergeForms) {
								newWidAnnot.setAnnotation((FormField) ((WidgetAnnotation) annot).getAnnotation());
								((FormField) newWidAnnot.getAnnotation()).addWidget(newWidAnnot);
							}
							newWidAnnot.updateAppearance();
							dstPage.addAnnotation(newWidAnnot, true);
						}
					}
					dstPage.invalidateCaches();
					return;
				}

				if (append) {
					// Permissions were checked at the start, so insertPageAt skips them; the page
					// is tagged with TemplateInstantiated.
					p = insertPageAt(p, insertIndex, mergeForms, false);
					p.getPageDict().put("TemplateInstantiated", new PdfName(templateName));
				} else {
					addPage(p, insertIndex);
				}
				// Type is set to Page in both branches.
				p.getPageDict().put("Type", new PdfName("Page"));
			}
		}
	}

	String getFormFieldDump() throws PDFException {
		if (getAcroForm() != null) {
			return ((AcroForm) getAcroForm()).getFieldData().toString();
		}
		return null;
	}

	void setFormValue(String formValue) throws PDFException {
		if (getAcroForm() != null) {
			RenderState xmlDict = new RenderState();
			try {
				// The form data is read as UTF-8 XML and parse failures become PDFException;
				// nothing happens without a form.
				xmlDict.parse(new ByteArrayInputStream(formValue.getBytes("UTF-8")));
			} catch (Exception x) {
				throw new PDFException("Invalid form data: " + x.getMessage(), x);
			}
			((AcroForm) getAcroForm()).importFieldsXml(xmlDict);
		}
	}

	protected void clearDocumentInfo() throws PDFException {
		// Author, creator, producer, subject, keywords and title are set to null; the dates stay.
		getDocumentInfo().setAuthor(null);
		getDocumentInfo().setCreator(null);
		getDocumentInfo().setProducer(null);
		getDocumentInfo().setSubject(null);
		getDocumentInfo().setKeywords(null);
		getDocumentInfo().setTitle(null);
	}

	/**
	 * Removes the JavaScript actions from the catalog, the outlines, the pages, the annotations and the form fields.
	 */
	protected void stripJavaScript() throws PDFException {
		// Returns early when hasJavaScript is false, so this relies on that flag being set
		// wherever scripts were added.
		if (!hasJavaScript()) {
			return;
		}
		PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");
		if (catalog != null) {
			// The JavaScript name tree is removed from Names and its cached copy dropped.
			PdfObject names = catalog.getResolved("Names");
			if (names != null && names instanceof PdfDictionary) {
				((PdfDictionary) names).removeIgnoreCase("JavaScript");
				javaScriptNames = null;
			}

			PdfObject openActionObj = catalog.getResolved("OpenAction");
			if (openActionObj != null && openActionObj instanceof PdfDictionary) {
				// An OpenAction dictionary whose S is JavaScript is removed, and
				// setOpenAction(null) also drops a JavaScript action from the cached chain.
				if (((PdfDictionary) openActionObj).getResolved("S").getString().equals("JavaScript")) {
					catalog.removeIgnoreCase("OpenAction");
				}
				setOpenAction((JavaScriptAction) null);
			}

			// Only the outline root's own A entry is checked.
			String keys[] = { "A" };
			stripJavaScriptFrom((PdfDictionary) catalog.getResolved("Outlines"), keys);

			// The catalog AA keys WC, WS, DS, WP and DP are stripped when they hold JavaScript.
			String keys2[] = { "WC", "WS", "DS", "WP", "DP" };
			stripJavaScriptFrom((PdfDictionary) catalog.getResolved("AA"), keys2);

			String pKeys[] = { "O", "C" };
			String annotKeys[] = { "E", "X", "D", "U", "Fo", "Bl", "PO", "PC", "PV", "PI" };
			for (int i = 0; i < getPageCount(); i++) {
				Page page = getPageAt(i);

				// Page open and close actions, and each annotation's AA and A entries, are
				// stripped.
				stripJavaScriptFrom((PdfDictionary) PageAccess.getPageDictionary(page).getResolved("AA"), pKeys);

				Vector annots = page.getAnnotationList();
				for (int j = 0; j < annots.size(); j++) {
					PdfDictionary dict = ((PdfAnnotation) annots.get(j)).getDictionary();
					stripJavaScriptFrom((PdfDictionary) dict.getResolved("AA"), annotKeys);
					stripJavaScriptFrom(dict, keys);
				}
			}

			String dictNames[] = { "K", "F", "V", "C" };
			if (acroForm != null) {
				// Field AA keys K, F, V and C are stripped for every field listed.
				Vector formFields = acroForm.listFields(false);
				if (formFields != null) {
					for (int i = 0; i < formFields.size(); i++) {
						stripJavaScriptFrom(
								(PdfDictionary) ((FormField) formFields.get(i)).getDictionary().getResolved("AA"),
								dictNames);
					}
				}
			}
		}

		setHasJavaScript(false);
	}

	private void stripJavaScriptFrom(PdfDictionary dict, String keys[]) throws PDFException {
		if (dict != null && dict instanceof PdfDictionary) {
			for (int i = 0; i < keys.length; i++) {
				// A key is removed only when its action's S is JavaScript; a null dictionary is
				// ignored.
				PdfDictionary action = (PdfDictionary) dict.getResolved(keys[i]);
				if (action != null && action.getResolved("S").getString().equals("JavaScript")) {
					dict.removeIgnoreCase(keys[i]);
				}
			}
		}
	}

	/**
	 * Removes the removable annotations from all pages.
	 * 
	 * @return the number of removed annotations
	 */
	protected int countFileAttachments() {
		int stripped = 0;
		int pageCount = getPageCount();
		for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
			// Each FileAttachmentAnnotation is removed; a failing page is reported and the loop
			// goes on to the next page.
			try {
				Page page = getPageAt(pageIndex);
				Vector allAnnotations = page.getAnnotationList();
				for (int annotIndex = 0; annotIndex < allAnnotations.size(); annotIndex++) {
					AnnotationPaintable currentAnnot = (AnnotationPaintable) allAnnotations.get(annotIndex);
					if (currentAnnot instanceof FileAttachmentAnnotation) {
						page.removeAnnotation(currentAnnot);
						stripped++;
					}
				}
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
		return stripped;
	}

	/**
	 * Removes the embedded files and the stray annotations.
	 * 
	 * @return the number of removed items
	 */
	protected int countEmbeddedFiles() {
		int stripped = 0;

		Vector embeddedFileList = getEmbeddedFiles();
		if (embeddedFileList != null) {
			// Embedded files are removed one by one, each failure printed and skipped, then
			// RichMedia annotations are removed; the total counts both kinds.
			for (int embeddedFileIndex = 0; embeddedFileIndex < embeddedFileList.size(); embeddedFileIndex++) {
				try {
					removeEmbeddedFile2((IEmbeddedFile) embeddedFileList.get(embeddedFileIndex));
					stripped++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		int pageCount = getPageCount();
		for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
			try {
				Vector allAnnotations = getPageAt(pageIndex).getAnnotationList();
				for (int annotIndex = 0; annotIndex < allAnnotations.size(); annotIndex++) {
					if (allAnnotations.get(annotIndex) instanceof RichMediaAnnotation) {
						getPageAt(pageIndex).removeAnnotation((AnnotationPaintable) allAnnotations.get(annotIndex));
						stripped++;
					}
				}
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}

		return stripped;
	}

	protected int countAnnotsFlagged() {
		int stripped = 0;
		int pageCount = getPageCount();
		for (int i = 0; i < pageCount; i++) {
			try {
				// Sums countFilteredAnnotations over the pages, skipping pages that fail.
				stripped += getPageAt(i).countFilteredAnnotations();
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
		return stripped;
	}

	/**
	 * Sets the Marked flag in the MarkInfo entry of the catalog.
	 */
	void setMarked(boolean flag) throws PDFException {
		PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");

		// MarkInfo is created directly in the catalog when missing; Marked is then set to the
		// given value.
		PdfDictionary markInfo = (PdfDictionary) catalog.getResolved("MarkInfo");

		if (markInfo == null) {
			markInfo = new PdfDictionary();
			catalog.put("MarkInfo", markInfo);
		}

		markInfo.put("Marked", new PdfBoolean(flag));
	}

	private static class NameEntry implements Comparable<NameEntry> {
		String name;
		PdfRef ref;

		public NameEntry(String name, PdfRef ref) {
			this.name = name;
			this.ref = ref;
		}

		@Override
		public int compareTo(NameEntry other) {
			// Orders entries with String.compareTo, so digits sort as text.
			return name.compareTo(other.name);
		}
	}

	public static class Activator extends ActivatorBase {
		public static void start(String[] args) {
			// Runs the activation helper with fixed name, version, key byte and file name
			// arguments.
			new Activator().run(args, "jPDFProcess", "v2020R2", "22", (byte) 18, "jPDFProcess.keyreq",
					"jPDFProcess.jar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
