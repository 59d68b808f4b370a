package com.solvalio.document;

import com.solvalio.document.selection.AnnotationSelection;
import com.solvalio.document.content.ImportPlacement;
import com.solvalio.document.content.GifWriter;
import com.solvalio.document.content.TiffWriter;
import com.solvalio.document.content.ContentStream;
import com.solvalio.document.content.PngWriter;
import com.solvalio.document.content.FieldAppearanceHelper;
import com.solvalio.document.content.ImageInfo;
import com.solvalio.document.content.WidgetPaintResolver;
import com.solvalio.document.content.GradientShading;
import com.solvalio.document.content.FormPage;
import com.solvalio.document.groups.Group;
import com.solvalio.graphics.edit.ImagePgo;
import com.solvalio.graphics.edit.FormPgo;
import com.solvalio.graphics.edit.PgoBuilder;
import com.solvalio.graphics.edit.IndexCallback;
import com.solvalio.graphics.edit.GraphicsObject;
import com.solvalio.graphics.edit.MarkedRenderable;
import com.solvalio.graphics.edit.StrokeFillPgo;
import com.solvalio.graphics.edit.PgoReorderer;
import com.solvalio.document.postscript.PSContentTarget;
import com.solvalio.document.postscript.PSInterpreter;
import com.solvalio.document.info.PageProperties;
import com.solvalio.core.undo.Undoable;
import com.solvalio.core.undo.CompositeUndoable;
import com.solvalio.core.undo.UndoableWrapper;
import com.solvalio.n.colorspace.SampleConverter;
import com.solvalio.catalog.PageTreeWalker;
import com.solvalio.catalog.OptionalContentMembership;
import com.solvalio.catalog.PageInfo;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.core.page.DocumentLicense;
import com.solvalio.core.page.AnnotationFilters;
import com.solvalio.core.page.AnnotationPredicate;
import com.solvalio.core.text.encoding.StandardEncoder;
import com.solvalio.core.text.encoding.ZapfDingbatsEncoder;
import com.solvalio.core.text.encoding.EncodedRange;
import com.solvalio.core.text.encoding.SymbolEncoder;
import com.solvalio.core.text.encoding.TextEncoder;
import com.solvalio.core.fonts.StandardFonts;
import com.solvalio.operators.undo.RemoveOperatorEdit;
import com.solvalio.operators.undo.MarkedContentEdit;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.ResizePageOptions;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.support.Environment;
import com.solvalio.pdf.support.ProgressTracker;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.support.PdfLayer;
import com.solvalio.pdf.support.PageTransform;
import com.solvalio.pdf.support.ImageData;
import com.solvalio.pdf.support.PdfImage;
import com.solvalio.pdf.support.Permissions;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.Localizer;
import com.solvalio.pdf.support.StreamSequence;
import com.solvalio.pdf.support.ContentReader;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.annotation.AbstractFieldAppearance;
import com.solvalio.pdf.annotation.ButtonWidget;
import com.solvalio.pdf.annotation.SoundAnnotation;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.annotation.TextWidget;
import com.solvalio.pdf.annotation.RichMediaAnnotation;
import com.solvalio.pdf.annotation.PdfAnnotation;
import com.solvalio.pdf.annotation.ListWidget;
import com.solvalio.pdf.annotation.RedactAnnotation;
import com.solvalio.pdf.annotation.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.font.SignatureField;
import com.solvalio.pdf.font.ComboBoxField;
import com.solvalio.pdf.font.CheckBoxField;
import com.solvalio.pdf.font.TextFormField;
import com.solvalio.pdf.font.ListBoxField;
import com.solvalio.pdf.font.RadioButtonField;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.font.PushButtonField;
import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.form.SignatureInterface;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.parser.TokenTypes;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.image.JpegWriter;
import com.solvalio.pdf.image.JpegRgbWriter;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.ImageElement;
import com.solvalio.pdf.content.operators.MarkedContentOperator;
import com.solvalio.pdf.content.operators.ContentElement;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.BeginMarkedContent;
import com.solvalio.pdf.content.operators.EndMarkedContent;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.ContentBalanceChecker;
import com.solvalio.pdf.content.RenderHints;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.imaging.ImageConverter;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PDFFont;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.font.cache.TransformedFont;
import com.solvalio.pdf.compression.ImageParams;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.DetachedRef;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfContentStream;
import com.solvalio.xml.RenderState;
import com.solvalio.util.BuildInfo;
import com.solvalio.util.Diagnostics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.Bidi;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * This class represents a single page of the PDF document. On this object we can get and set page specific properties.
 */
public class Page extends PageInfo {
	public static final int QUALITY_HIGH = 4;
	public static final int QUALITY_MEDIUM = 3;
	public static final int QUALITY_LOW = 1;

	private AffineTransform pageTransform;
	protected ContentStream contentStream;
	private boolean eventsEnabled = true;
	private Vector<GradientShading> gradientPaints;
	private WidgetPaintResolver paintResolver;
	/**
	 * Document this page belongs to.
	 */
	PdfDocument document;
	private static final Color TRANSPARENT = new Color(255, 255, 255, 0);
	private static final Color WHITE = Color.white;
	private static Color defaultBackground;
	private SoftReference<List<GraphicsObject>> renderListCache = new SoftReference<List<GraphicsObject>>(null);
	private DefaultPageHost pageHost = null;

	static {
		// White background by default, transparent when running on Java 6 or older.
		defaultBackground = WHITE;
		if (Environment.getJavaVersion() <= 6) {
			defaultBackground = TRANSPARENT;
		}
	}

	/**
	 * Constructs an empty page.
	 * 
	 * @param aDoc
	 *            Document where the page is added to.
	 * @param pgWidth
	 *            Page width
	 * @param pgHeight
	 *            Page height
	 * @throws PDFException
	 */
	protected Page(PdfDocument aDoc, double pgWidth, double pgHeight) throws PDFException {
		super(aDoc);

		this.document = aDoc;

		// Create and populate the initial set of members we need.
		mediaBox = new Rectangle2D.Double(0, 0, pgWidth, pgHeight);
		cropBox = new Rectangle2D.Double(0, 0, pgWidth, pgHeight);
		rotation = 0;
		pageDict = new PdfDictionary();
		resources = new PdfResources(pageDict);

		// Add the MediaBox to the dictionary
		PdfArray arr = new PdfArray();
		// Box values are truncated to integers in the dictionary, so 612.5 is written as 612,
		// while the cached boxes keep the exact values.
		arr.add(new PdfInteger((int) mediaBox.getX()));
		arr.add(new PdfInteger((int) mediaBox.getY()));
		arr.add(new PdfInteger((int) mediaBox.getWidth()));
		arr.add(new PdfInteger((int) mediaBox.getHeight()));
		pageDict.put("MediaBox", arr);

		// Add the CropBox to the dictionary
		arr = new PdfArray();
		arr.add(new PdfInteger((int) cropBox.getX()));
		arr.add(new PdfInteger((int) cropBox.getY()));
		arr.add(new PdfInteger((int) cropBox.getWidth()));
		arr.add(new PdfInteger((int) cropBox.getHeight()));
		pageDict.put("CropBox", arr);

		// Set the type to Page
		pageDict.put("Type", new PdfName("Page"));
	}

	/**
	 * Creates a Page based on the dictionary passed in.
	 * 
	 * @param aDoc
	 *            Document where this page is added.
	 * @param pgDict
	 *            Page dictionary
	 * @param pageTree
	 *            Page tree that holds the page
	 * @throws PDFException
	 */
	Page(PdfDocument aDoc, PdfDictionary pgDict, PageTreeWalker pageTree) throws PDFException {
		super(aDoc, pgDict, pageTree);
		this.document = aDoc;
	}

	@Override
	public void addAnnotation(AnnotationPaintable anAnnotation) throws PDFException {
		addAnnotation(anAnnotation, true);
	}

	/**
	 * Draws an image file on the page at the specified X,Y coordinates. X and Y are used to shift the image.
	 * <p>
	 * Will throw an exception if the document cannot be modified
	 * 
	 * @param aImageFile
	 *            Image file to draw
	 * @param x
	 *            X Location
	 * @param y
	 *            Y Location
	 * @param aRenderTransform
	 *            Transform to apply to the image
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs.
	 * @throws IOException
	 *             If the image file is invalid or cannot be read correctly.
	 */
	public void drawImage(File aImageFile, int x, int y, AffineTransform aRenderTransform) throws PDFException, IOException {
		Permissions.checkModify(document);

		PdfImage pdfImage = PdfImage.fromFile(aImageFile);
		PdfRef ref = document.getObjectStore().register(pdfImage);
		String name = resources.getImageName(ref);

		// draw the image on the page content stream
		ContentStream stream = getContentStream();
		stream.resetAlpha(this);
		stream.append("q\n");
		AffineTransform transform = new AffineTransform(getPageTransform());
		if (aRenderTransform != null) {
			transform.concatenate(aRenderTransform);
		}
		// Same unit-square mapping as the Image overload, sized by the image's pixel dimensions.
		transform.translate(x, y);
		transform.translate(0, pdfImage.getPixelHeight());
		transform.scale(pdfImage.getPixelWidth(), -pdfImage.getPixelHeight());

		stream.appendMatrix(transform, "cm");
		stream.append("/" + name + " Do\n" + "Q\n");
		invalidate();
	}

	/**
	 * Adds a signature field of the specific name on the page at the specific location
	 * 
	 * @param aName
	 *            Name of the form field
	 * @param aRect
	 *            Location of the field
	 */
	public SignatureInterface addSignatureField(String aName, Rectangle2D aRect) throws PDFException {
		Permissions.checkFormEdit(document);

		AcroForm pdfForm = (AcroForm) document.getAcroForm();
		if (pdfForm == null) {
			// Create a form
			pdfForm = document.createAcroForm();
		}

		SignatureField field = SignatureField.create(pdfForm, null, null, aName, aRect, getPageTop(), getRotation());
		// Only the first widget is placed and added.
		if (field.getWidgets() != null && field.getWidgets().size() > 0) {
			WidgetAnnotation widget = (WidgetAnnotation) field.getWidgets().get(0);
			widget.setTop(getPageTop());
			addAnnotation(widget, true);
		}
		return field;
	}

	/**
	 * Draws a page from a source document to the current page. The source page is scaled and placed at x, y.
	 * <p>
	 * Will throw an exception if the document cannot be modified
	 * 
	 * @param source
	 *            Source page to draw
	 * @param x
	 *            X Location to place the source page on this page
	 * @param y
	 *            Y Location to place the source page on this page
	 * @param scaleX
	 *            Horizontal scale of the source page, 1 for its own size
	 * @param scaleY
	 *            Vertical scale of the source page, 1 for its own size
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs
	 */
	public void drawPage(Page source, double x, double y, double scaleX, double scaleY, Layer layer) throws PDFException {
		drawPage(source, x, y, scaleX, scaleY, layer, null, null);
	}

	/**
	 * Draws a page from a source document to the current page. The source page is scaled and placed at x, y.
	 * <p>
	 * Will throw an exception if the document cannot be modified
	 * 
	 * @param source
	 *            Source page to draw
	 * @param x
	 *            X Location to place the source page on this page
	 * @param y
	 *            Y Location to place the source page on this page
	 * @param scaleX
	 *            Horizontal scale of the source page, 1 for its own size
	 * @param scaleY
	 *            Vertical scale of the source page, 1 for its own size
	 * @param formName
	 *            Name to use for the form resource
	 * @param graphicState
	 *            Graphic state to apply before drawing
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs
	 */
	protected void drawPage(Page source, double x, double y, double scaleX, double scaleY, Layer layer, String formName, String graphicState)
			throws PDFException {
		// A source page without content draws nothing, and the layer check is skipped.
		PdfArray contents = source.getContentsCopy();
		if (contents == null || contents.size() <= 0) {
			// No contents, leave page blank
			return;
		}
		if (layer != null && !isDocumentLayer(layer)) {
			throw new IllegalArgumentException("Invalid layer: Layer is not from target document");
		}

		ContentStream stream = getContentStream();
		stream.resetAlpha(this);

		// The graphics state is set on this page's stream before the form is drawn and stays in
		// effect afterwards.
		if (!CharUtils.isEmpty((Object) graphicState)) {
			stream.append("/");
			stream.append(registerTransparencyGroup(1, 1, graphicState));
			stream.append(" gs\n");
		}

		Page newForm = new FormPage(document, this, source.getMediaBox());
		PdfDictionary formDict = newForm.getPageDictionary();
		if (layer != null) {
			formDict.put("OC", ((PdfLayer) layer).getDictionary());
		}

		// The Matrix carries the source into this page's space. The resource merge follows, so the
		// copied content is renamed against the form's resources.
		formDict.put("Matrix", PdfUtils.toPdfMatrix(computeTransform(this, source, x, y, scaleX, scaleY)));

		// When we encounter a common PdfResources write it out only once and add a reference to it.
		Hashtable<String, Hashtable<String, String>> resourceTracker = mergeResources(source.pageDict, formDict, null);

		appendContents(contents, newForm.getContentStream(), resourceTracker);

		PdfRef formRef = document.getObjectStore().register(formDict);
		String name = resources.getFormNameAs(formRef, formName);
		// Fill colour is reset to black inside a save/restore pair, so this page's current colour
		// does not carry into the form and the Do leaves no state behind.
		stream.append("\nq\n" + "0 g\n");
		stream.append("/" + name + " Do\n");
		stream.append("\nQ\n");
	}

	void drawPageXObject(Page source, double x, double y, double scaleX, double scaleY, Layer layer, String formName,
			String graphicState) throws PDFException {
		drawPage(source, x, y, scaleX, scaleY, layer, formName, graphicState);
	}

	/**
	 * Draws a page from a source document to the current page using the given placement.
	 * <p>
	 * Will throw an exception if the document cannot be modified
	 * 
	 * @param source
	 *            Source page to draw
	 * @param state
	 *            the placement for the import.
	 * @param layer
	 *            chosen layer to import to.
	 * @param graphicState
	 *            graphicState for the paint.
	 * @param importAsTransparencyGroup
	 *            flag to import as a transparency group
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs
	 */
	protected void drawPage(Page source, ImportPlacement state, Layer layer, String graphicState, boolean importAsTransparencyGroup)
			throws PDFException {
		PdfArray contents = source.getContentsCopy();
		if (contents == null || contents.size() <= 0) {
			// No contents, leave page blank
			return;
		}
		if (layer != null && !isDocumentLayer(layer)) {
			throw new IllegalArgumentException("Invalid layer: Layer is not from target document");
		}

		ContentStream stream = getContentStream();

		if (!CharUtils.isEmpty((Object) graphicState)) {
			stream.append("/");
			stream.append(registerTransparencyGroup(1, 1, graphicState));
			stream.append(" gs\n");
		}

		Page newForm = new FormPage(document, this, source.getMediaBox());
		PdfDictionary formDict = newForm.getPageDictionary();
		if (layer != null) {
			formDict.put("OC", ((PdfLayer) layer).getDictionary());
		}

		AffineTransform transform;

		// Without a source transform, the placement's position, scale and rotation about the
		// source crop-box centre are used. Otherwise source space goes through the inverse of the
		// placement's source transform into this page's space.
		if (state.getSourceTransform() == null) {
			transform = computeTransform(this, source, state.getX(), state.getY(), state.getScaleX(), state.getScaleY());
			transform.rotate(state.getRotation(), source.getCropBox().getX() + source.getCropBox().getWidth() / 2,
					source.getCropBox().getY() + source.getCropBox().getHeight() / 2);
		} else {
			transform = getUserSpaceTransform();
			try {
				transform = transform.createInverse();
				transform.concatenate(state.getSourceTransform().createInverse());
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
			transform.concatenate(source.getUserSpaceTransform());
		}

		formDict.put("Matrix", PdfUtils.toPdfMatrix(transform));

		// Marking the form as a transparency group isolates its blending from the page beneath.
		if (importAsTransparencyGroup) {
			PdfDictionary groupDict = new PdfDictionary();
			groupDict.put("S", new PdfName("Transparency"));
			formDict.put("Group", groupDict);
		}

		// When we encounter a common PdfResources write it out only once and add a reference to it.
		Hashtable<String, Hashtable<String, String>> resourceTracker = mergeResources(source.pageDict, formDict, null);

		appendContents(contents, newForm.getContentStream(), resourceTracker);

		PdfRef formRef = document.getObjectStore().register(formDict);
		String name = resources.getFormName(formRef);
		stream.append("\nq\n" + "0 g\n");
		stream.append("/" + name + " Do\n");
		stream.append("\nQ\n");
	}

	/**
	 * Draws a page from a source document to the current page.
	 * 
	 * @param source
	 *            Source page to draw
	 * @param aSourceBBox
	 *            Bounding box of the source page after transformation
	 * @param aSourceMatrix
	 *            Transformation to apply to the source
	 * @param aResourceTracker
	 *            the resource tracker.
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs
	 */
	void drawPage(Page source, Rectangle2D aSourceBBox, AffineTransform aSourceMatrix, Hashtable<PdfObject, PdfRef> aResourceTracker)
			throws PDFException {

		PdfArray contents = source.getContentsCopy();
		if (contents == null || contents.size() <= 0) {
			// No contents, leave page blank
			return;
		}

		ContentStream stream = getContentStream();

		Page newForm = new FormPage(document, this, aSourceBBox);
		PdfDictionary formDict = newForm.getPageDictionary();

		// Maps source user space through aSourceMatrix into this page's user space.
		// aResourceTracker is handed to the resource copy and merge, so a caller can share it
		// across pages.
		AffineTransform transform = getUserSpaceTransform();
		try {
			transform = transform.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		transform.concatenate(aSourceMatrix);
		transform.concatenate(source.getUserSpaceTransform());

		formDict.put("Matrix", PdfUtils.toPdfMatrix(transform));

		// When we encounter a common PdfResources write it out only once and add a reference to it.
		Hashtable<String, Hashtable<String, String>> resourceTracker = mergeResources(source.pageDict, formDict, aResourceTracker);

		appendContents(contents, newForm.getContentStream(), resourceTracker);

		PdfRef formRef = document.getObjectStore().register(formDict);
		String name = resources.getFormName(formRef);
		stream.append("\nq\n" + "0 g\n");
		stream.append("/" + name + " Do\n");
		stream.append("\nQ\n");
	}

	private void appendContents(PdfArray contents, ContentStream stream, Hashtable<String, Hashtable<String, String>> resourceTracker)
			throws PDFException {
		// Streams are joined into one. When a stream ends without whitespace, a space goes before
		// the next one so that a closing "Q" and an opening "q" cannot merge into "Qq". Empty
		// streams add nothing and leave the flag as it was.
		boolean needsSeparator = false;
		for (int i = 0; i < contents.size(); i++) {
			// Append a space to separate the last token of the previous stream from the first one of this stream.
			if (needsSeparator) {
				stream.append(" ");
			}

			// remapStream renames resource names in the bytes according to the tracker built by
			// mergeResources.
			byte[] b = PdfResources.rewriteContent(resourceTracker, (PdfStream) contents.getResolved(i));
			if (b.length > 0) {
				stream.appendBytes(b);
				needsSeparator = !TokenTypes.isWhitespace(b[b.length - 1]);
			}
		}
	}

	private boolean isDocumentLayer(Layer layer) {
		for (int i = 0; i < parentDocument.getLayers().size(); i++) {
			// Identity comparison: a layer from another document never counts, even with the same
			// name.
			if (layer == parentDocument.getLayer(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Imports a single annotation into this page. The new annotation is populated with the data from this annotation and returned
	 * 
	 * @param anAnnotation
	 *            annotation to copy
	 * @return imported annotation
	 * @throws PDFException
	 */
	public AnnotationPaintable copyAnnotation(AnnotationPaintable anAnnotation) throws PDFException {
		// The copy is added; the original stays on its own page.
		PdfAnnotation newAnnotation = ((PdfAnnotation) anAnnotation).duplicate();
		addAnnotation(newAnnotation, true);
		return newAnnotation;
	}

	/**
	 * Copies the annotations of the source page to this page.
	 * 
	 * @param source
	 *            Source page to import
	 * @throws PDFException
	 *             If any error occurred when importing this page
	 */
	public void importPage(Page source) throws PDFException {
		importPage(source, null);
	}

	/**
	 * Copies the annotations of the source page to this page, remapping them to this page's coordinates.
	 * 
	 * @param source
	 *            Source page to import
	 * @param aLayer
	 *            Layer where to put the copied annotations.
	 * @throws PDFException
	 *             If any error occurred when importing this page
	 */
	public void importPage(Page source, Layer aLayer) throws PDFException {
		// Source annotations are attached to the source dictionary and prepared before being
		// copied.
		source.setPageDict(source.pageDict);

		Vector annotationList = source.getAnnotationList();

		Hashtable hashed = new Hashtable();

		// Java's remainder keeps the sign, so rot can be negative; 0 - 90 gives -90.
		int rot = (getRotation() - source.getRotation()) % 360;

		// shift maps source user space into this page's user space.
		AffineTransform shift = getUserSpaceTransform();
		try {
			shift = shift.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		shift.concatenate(source.getUserSpaceTransform());

		for (int i = 0; i < annotationList.size(); i++) {
			PdfAnnotation a = (PdfAnnotation) annotationList.get(i);
			if (a instanceof WidgetAnnotation) {
				// field annotations are not copied
				continue;
			}

			// hashed maps each source annotation reference to its copy and is also handed to
			// copyTo. A dictionary already copied reuses that copy, with its actions and
			// destination removed, instead of being copied again.
			PdfRef hashName = (PdfRef) hashed.get(a.getDictionary().getRef());
			if (hashName == null) {
				PdfAnnotation newA = a.copyForPage(hashed, shift, rot, getPageTop());
				if (aLayer != null) {
					newA.setLayer(aLayer);
				}

				// Add to this page
				addAnnotation(newA, true);

				// put the new ref in the hashtable
				hashed.put(a.getDictionary().getRef(), newA.getDictionary().getRef());
			} else {
				PdfDictionary dict = (PdfDictionary) hashName.getObject();
				dict.removeIgnoreCase("A");
				dict.removeIgnoreCase("AA");
				dict.removeIgnoreCase("Dest");

				PdfAnnotation.transformDict(dict, shift, rot);

				PdfAnnotation newA = PdfAnnotation.fromDictionaryPublic(dict, a.getDocument(), null, getPageTop());
				if (aLayer != null) {
					newA.setLayer(aLayer);
				}

				// Add to this page
				addAnnotation(newA, true);

				// put the new ref in the hashtable
				hashed.put(a.getDictionary().getRef(), newA.getDictionary().getRef());
			}
		}
	}

	void importPageContents(Page source, Layer aLayer) throws PDFException {
		importPage(source, aLayer);
	}

	/**
	 * Creates a new {@link Graphics2D} context that can be used to add new content to this Page.
	 * <p>
	 * The content written to the {@link Graphics2D} will overlay any existing content
	 * 
	 * @return new {@link Graphics2D}
	 * @throws PDFException
	 */
	public Graphics2D createGraphics() throws PDFException {
		return new PageGraphics(this, getContentStream());
	}

	/**
	 * Creates a new {@link Graphics2D} context that can be used to add new content to a Layer on this page.
	 * <p>
	 * The content written to the {@link Graphics2D} will overlay any existing content
	 * 
	 * @param aLayer
	 *            Layer where to put the new content.
	 * @return new {@link Graphics2D}
	 * @throws PDFException
	 */
	public Graphics2D createLayerGraphics(Layer aLayer) throws PDFException {
		// start by creating a new page
		Page layerPage = new FormPage(document, this, mediaBox);
		PdfDictionary layerDict = layerPage.getPageDictionary();

		// add the layer reference
		layerDict.put("OC", ((PdfLayer) aLayer).getDictionary());
		PdfRef layerRef = document.getObjectStore().register(layerDict);

		String name = resources.getFormName(layerRef);
		getContentStream().beginLayer(name);

		return new PageGraphics(layerPage, layerPage.getContentStream());
	}

	/**
	 * Removes the annotations of this page, except widgets, redactions, links and the other kinds skipped by the filter below.
	 * <p>
	 * Will throw an exception if the document cannot be modified
	 * 
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs.
	 */
	public void flattenAnnotations() throws PDFException {
		// Accepted annotations are removed from the page, not drawn into its content.
		removeAnnotations(filterAnnotations(new AnnotationPredicate() {
			@Override
			public boolean accept(AnnotationPaintable anAnnotation) {
				// skip any links or widgets
				if (!(anAnnotation instanceof WidgetAnnotation) && !(anAnnotation instanceof RedactAnnotation)
						&& !(anAnnotation instanceof LinkAnnotation) && !(anAnnotation instanceof RichMediaAnnotation)
						&& !(anAnnotation instanceof SoundAnnotation)) {
					return true;
				}
				return false;
			}
		}));
	}

	/**
	 * Removes the annotations accepted by the default filter and returns how many were removed.
	 */
	protected int countFilteredAnnotations() throws PDFException {
		return removeAnnotations(filterAnnotations(AnnotationFilters.defaultFilter()));
	}

	/**
	 * Draws an image on a page at the specified location.
	 * <p>
	 * Will throw an exception if the document cannot be modified
	 * 
	 * @param anImage
	 *            {@link Image} to draw
	 * @param x
	 *            X location
	 * @param y
	 *            Y Location
	 * @param bgColor
	 *            Background color, if null transparent
	 * @param aRenderTransform
	 *            Transform to apply to the image
	 * @throws PDFException
	 *             If the current document cannot be modified, or another error occurs.
	 */
	public void drawImage(Image anImage, int x, int y, Color bgColor, AffineTransform aRenderTransform, ImageParams aParams)
			throws PDFException {
		drawImage(anImage, x, y, 0, 0, bgColor, aRenderTransform, aParams);
	}

	/**
	 * Draws an image on a page at the specified location at the specified width and height
	 * <p>
	 * Will throw an exception if the document cannot be modified
	 * 
	 * @param anImage
	 *            {@link Image} to draw
	 * @param x
	 *            X location
	 * @param y
	 *            Y location
	 * @param width
	 *            Width of the image
	 * @param height
	 *            Height of the image
	 * @param bgColor
	 *            background color, if null transparent
	 * @param aRenderTransform
	 *            transform to apply to the image
	 * @throws PDFException
	 *             If the current document cannot be modified, or another error occurs.
	 */
	public void drawImage(Image anImage, int x, int y, int width, int height, Color bgColor, AffineTransform aRenderTransform,
			ImageParams aParams) throws PDFException {
		drawImage(anImage, x, y, width, height, bgColor, aRenderTransform, aParams, null);
	}

	public void drawImage(Image anImage, int x, int y, int width, int height, Color bgColor, AffineTransform aRenderTransform,
			ImageParams aParams, Float alpha) throws PDFException {
		if (requiresModifyCheck(this)) {
			Permissions.checkModify(document);
		}
		ImageInfo pdfImage = addImage(anImage, aParams);
		// A width or height of zero or less falls back to the pixel size of the stored image.
		if (width <= 0) {
			width = pdfImage.width;
		}
		if (height <= 0) {
			height = pdfImage.height;
		}

		// draw the image on the page content stream
		ContentStream stream = getContentStream();
		stream.resetAlpha(this);
		stream.append("q\n");
		// The background rectangle is filled inside the same save/restore pair as the image,
		// before it, and through the render transform.
		if (bgColor != null) {
			fillShape(new Rectangle2D.Double(x, y, width, height), bgColor, 0, 0, aRenderTransform);
		}
		AffineTransform transform = new AffineTransform(getPageTransform());
		if (aRenderTransform != null) {
			transform.concatenate(aRenderTransform);
		}
		// The image paints into the unit square, so this maps that square onto the target box,
		// flipped vertically. With x 10, y 20, width 100 and height 50, unit (0, 0) lands on (10,
		// 70) and (1, 1) on (110, 20).
		transform.translate(x, y);
		transform.translate(0, height);
		transform.scale(width, -height);

		stream.appendMatrix(transform, "cm");
		// The alpha graphics state is set after the matrix and before the Do, inside the pair, so
		// it applies only to this image.
		if (alpha != null) {
			stream.append("/");
			stream.append(registerTransparencyGroup(alpha.doubleValue(), alpha.doubleValue(), null));
			stream.append(" gs\n");
		}
		stream.append("/" + pdfImage.name + " Do\n" + "Q\n");
		invalidate();
	}

	/**
	 * Draws already encoded text in the specified font at x and y location
	 * 
	 * @param aTextBuffer
	 *            Text to draw
	 * @param aFontAnnot
	 *            The font to use.
	 * @param aColor
	 *            Paint to render the text.
	 * @param x
	 *            X location
	 * @param y
	 *            Y location
	 * @param aRenderTransform
	 *            transform to apply to the text
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs with the font.
	 */
	void drawText(byte[] aTextBuffer, TransformedFont aFontAnnot, Paint aColor, double x, double y, AffineTransform aRenderTransform)
			throws PDFException {
		ContentStream stream = getContentStream();

		stream.setTextPaint(aColor, this);

		AffineTransform transform = new AffineTransform(getPageTransform());
		if (aRenderTransform != null) {
			transform.concatenate(aRenderTransform);
		}
		transform.translate(x, y);
		PDFFont.paintGlyphs(resources, stream, aTextBuffer, aFontAnnot, stream.getTextRenderMode(), transform);

		invalidate();
	}

	void drawText(String someText, TransformedFont aFontAnnot, boolean hasScratchLine, Paint aColor, double x, double y,
			AffineTransform aRenderTransform, boolean someTextPreviouslySet) throws PDFException {
		if (requiresModifyCheck(this)) {
			Permissions.checkModify(document);
		}

		ContentStream stream = getContentStream();

		int originalRenderMode = stream.getTextRenderMode();
		int textRenderMode = originalRenderMode;
		// With hasScratchLine, fill-only mode 0 becomes fill-and-stroke mode 2, and glyphs are
		// stroked 0.3 wide in the text paint. Other render modes are kept, and the original mode
		// is put back after writing.
		if (hasScratchLine) {
			if (textRenderMode == 0) {
				textRenderMode = 2;
			}
			stream.setLineWidth(.3f);
			stream.setStrokePaint(aColor, this);
		}

		stream.setTextPaint(aColor, this);

		AffineTransform transform = new AffineTransform(getPageTransform());
		if (aRenderTransform != null) {
			transform.concatenate(aRenderTransform);
		}
		transform.translate(x, y);

		AffineTransform fontTransform = aFontAnnot.getTransform();
		if (fontTransform != null) {
			transform.concatenate(fontTransform);
		}

		aFontAnnot.getDescriptor().paintText(resources, stream, someText, aFontAnnot.getSize2D(), textRenderMode, transform,
				someTextPreviouslySet);

		if (hasScratchLine) {
			// Restore the text render mode
			stream.setTextRenderMode(originalRenderMode);
		}

		invalidate();
	}

	/**
	 * This will reset this page's text cache and render list and mark it as modified.
	 */
	protected void invalidate() {
		// Clears the text and render caches and reports the page as changed.
		textCache = new SoftReference<>(null);
		renderListCache = new SoftReference<List<GraphicsObject>>(null);
		fireEvent(new DocumentEvent(document, 1, document.indexOfPage(this)));
	}

	public void invalidateCaches() {
		invalidate();
	}

	@Override
	protected void resetTransformCache() {
		super.resetTransformCache();
		pageTransform = null;
	}

	/**
	 * Draws some text on a page at the specified location at the specified size
	 * <p>
	 * Will throw an exception if the document is not modifiable
	 * 
	 * @param someText
	 *            Text to draw
	 * @param aFont
	 *            Java font to use
	 * @param aColor
	 *            paint to use.
	 * @param x
	 *            X location
	 * @param y
	 *            Y location
	 * @param aRenderTransform
	 *            transform to apply to the text
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs
	 */
	public void drawText(String someText, Font aFont, Paint aColor, double x, double y, AffineTransform aRenderTransform)
			throws PDFException {
		if (requiresModifyCheck(this)) {
			Permissions.checkModify(document);
		}

		ContentStream stream = getContentStream();

		String fontRef = registerFont(aFont, true);

		// A null reference means the font could not be registered, so the glyph outlines are
		// filled instead of writing text.
		if (fontRef == null) {
			// the font could not be embedded, draw the outlines instead
			FontRenderContext frc = new FontRenderContext(aRenderTransform, true, true);
			GlyphVector gvt = aFont.createGlyphVector(frc, someText);
			Shape batch = gvt.getOutline((float) x, (float) y);
			fillShape(batch, aColor, 0, 0, aRenderTransform);
		} else {
			AffineTransform transform = new AffineTransform(getPageTransform());
			if (aRenderTransform != null) {
				transform.concatenate(aRenderTransform);
			}

			transform.translate(x, y);

			AffineTransform fontTransform = aFont.getTransform();
			if (fontTransform != null) {
				transform.concatenate(fontTransform);
			}

			// Symbol and ZapfDingbats bytes come from their own encoders; when encoding gives
			// null, the text is written as Unicode bytes.
			if ("ZapfDingbats".equalsIgnoreCase(aFont.getName()) || "Symbol".equalsIgnoreCase(aFont.getName())) {
				// symbol and zapfdingbats use their own encoders
				TextEncoder encoder;
				if ("Symbol".equalsIgnoreCase(aFont.getName())) {
					encoder = new SymbolEncoder();
				} else {
					encoder = new ZapfDingbatsEncoder();
				}
				byte[] barray = encoder.encode(someText, true);
				if (barray != null) {
					// encoded text
					stream.setTextPaint(aColor, this);
					PDFFont.addTextRun(stream, aFont.getSize2D(), fontRef, stream.getTextRenderMode(), transform, barray, true);
				} else {
					// unicode text
					stream.setTextPaint(aColor, this);
					PDFFont.addTextRun(stream, aFont.getSize2D(), fontRef, stream.getTextRenderMode(), transform,
							PdfByteString.encodeText(someText), true);
				}
			} else {
				// Text the standard encoder can represent in full is written in one operation.
				byte[] singleEncodeBuf = StandardEncoder.getInstance().encode(someText, true);
				if (singleEncodeBuf != null) {
					stream.setTextPaint(aColor, this);
					PDFFont.addTextRun(stream, aFont.getSize2D(), fontRef, stream.getTextRenderMode(), transform, singleEncodeBuf,
							false);
				} else {
					FontRenderContext context = new FontRenderContext(aRenderTransform, true, true);
					Bidi bidi = new Bidi(someText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

					// Right-to-left text is outlined as one glyph vector. Mixed text is outlined
					// run by run, with x advancing by each run's width, and level 1 runs are laid
					// out right to left.
					if (bidi.isMixed() || bidi.isRightToLeft()) {
						if (bidi.isRightToLeft()) {
							GlyphVector gv = aFont.layoutGlyphVector(context, someText.toCharArray(), 0, someText.length(),
									Font.LAYOUT_RIGHT_TO_LEFT);
							fillShape(gv.getOutline((float) x, (float) y), aColor, 0, 0, aRenderTransform);
							double endX = x + gv.getLogicalBounds().getWidth();
						} else {
							int count = bidi.getRunCount();
							for (int i = 0; i < count; i++) {
								int start = bidi.getRunStart(i);
								int end = bidi.getRunLimit(i);

								int textDirectionAsFontDirection = Font.LAYOUT_LEFT_TO_RIGHT;
								if (bidi.getRunLevel(i) == 1) {
									textDirectionAsFontDirection = Font.LAYOUT_RIGHT_TO_LEFT;
								}

								GlyphVector gv = aFont.layoutGlyphVector(context, someText.toCharArray(), start, end,
										textDirectionAsFontDirection);

								Shape s = gv.getOutline((float) x, (float) y);
								fillShape(s, aColor, 0, 0, aRenderTransform);
								x += gv.getLogicalBounds().getWidth();
							}
						}
					} else {
						Vector encodeRanges = StandardEncoder.getInstance().splitRanges(someText);

						// Apply the standard encoder when possible,
						// otherwise draw the outlines of the symbols
						int curIndex = 0;

						for (int i = 0; i < encodeRanges.size(); i++) {
							EncodedRange range = (EncodedRange) encodeRanges.get(i);

							// Kind 0 ranges are written as text through transform, and other
							// ranges are drawn as outlines at x. Both x and transform advance by
							// the run width, so the two paths stay aligned.
							if (range.getKind() == 0) {
								stream.setTextPaint(aColor, this);
								PDFFont.addTextRun(stream, aFont.getSize2D(), fontRef, stream.getTextRenderMode(), transform,
										range.getBytes(), false);

								double textWidth = document.getFontContext().getFontManager().getMeasuringFont(aFont)
										.getStringBounds(someText.substring(curIndex, curIndex + range.getBytes().length), context)
										.getWidth();
								x += textWidth;
								transform.translate(textWidth, 0);
							} else {
								GlyphVector gvt = aFont.createGlyphVector(context,
										someText.substring(curIndex, curIndex + range.getBytes().length));
								Shape batch = gvt.getOutline((float) x, (float) y);
								fillShape(batch, aColor, 0, 0, aRenderTransform);

								double textWidth = gvt.getLogicalBounds().getWidth();
								x += textWidth;
								transform.translate(textWidth, 0);
							}
							// curIndex moves by the byte length of each range, which assumes one
							// byte per character in every range.
							curIndex += range.getBytes().length;
						}
					}
				}
			}
		}

		invalidate();
	}

	/**
	 * Paints a java shape. Shape is filled using the given paint
	 * 
	 * @param aShape
	 * @param aPaint
	 * @param x
	 * @param y
	 * @param aRenderTransform
	 */
	public void fillShape(Shape aShape, Paint aPaint, double x, double y, AffineTransform aRenderTransform) {
		try {
			ContentStream stream = getContentStream();
			stream.setFillPaint(aPaint, this);

			AffineTransform transform = new AffineTransform(getPageTransform());
			if (aRenderTransform != null) {
				transform.concatenate(aRenderTransform);
			}

			stream.appendPath(aShape.getPathIterator(transform), x, y, "f");

			invalidate();
		} catch (PDFException e) {
			// A PDFException surfaces as a RuntimeException carrying only its message.
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public Vector<TextPosition> searchText(String aString, boolean caseSensitive, boolean aWholeWord) throws PDFException {
		return super.searchText(aString, caseSensitive, aWholeWord);
	}

	/**
	 * Creates a {@link TextSelection} for the text between the two points.
	 * 
	 * @param aStart
	 *            Start of the bounding box
	 * @param anEnd
	 *            End of the bounding box
	 * @return {@link TextSelection}
	 * @throws PDFException
	 *             If we cannot parse the document to extract the text.
	 */
	@Override
	public TextSelection selectText(Point2D aStart, Point2D anEnd) throws PDFException {
		return super.selectText(aStart, anEnd);
	}

	/**
	 * Creates a {@link TextSelection} for the text inside the bounding box provided.
	 * 
	 * @param aBoundingBox
	 *            Bounding box to look for text inside
	 * @return {@link TextSelection}
	 * @throws PDFException
	 *             If we cannot parse the document to extract the text.
	 */
	@Override
	public TextSelection selectText(Rectangle2D aBoundingBox) throws PDFException {
		return super.selectText(aBoundingBox);
	}

	/**
	 * Selects the given annotation on behalf of an external actor (i.e. via the API)
	 * 
	 * @param anAnnotation
	 * @return the selection, or null if the annotation is not selectable
	 * @throws PDFException
	 */
	public Object selectAnnotation(AnnotationPaintable anAnnotation) throws PDFException {
		Permissions.checkModify(document);
		getAnnotationList();

		// A non-selectable annotation gives null; one not on this page throws.
		if (annotations != null && annotations.indexOf(anAnnotation) >= 0) {
			if (!((PdfAnnotation) anAnnotation).isRenderable()) {
				return null;
			}
			Vector selectables = new Vector();
			selectables.add((PdfAnnotation) anAnnotation);
			AnnotationSelection multiSelection = new AnnotationSelection(selectables, document, resources, this);
			multiSelection.select();
			return multiSelection;
		}
		throw new PDFException("Invalid annotation reference");
	}

	/**
	 * Selects all the annotations on the page on behalf of an external actor (i.e. via the API)
	 * 
	 * @return List containing the selection, or null if the page has no annotations
	 * @throws PDFException
	 */
	@Override
	public Object selectAllAnnotations(boolean selectWidgets) throws PDFException {
		Vector selectedWidgets = new Vector();

		Vector<AnnotationPaintable> vect = getAnnotationList();
		// Null only when the page has no annotations. Otherwise a one-element list holding a
		// selection that may be empty.
		if (vect.isEmpty()) {
			return null;
		}
		Vector selectables = new Vector();
		for (AnnotationPaintable a : vect) {
			// Without selectWidgets, only printable annotations qualify.
			if (((PdfAnnotation) a).isRenderable() && !a.isHidden() && (selectWidgets || a.isPrintableFlag())) {
				selectables.add((PdfAnnotation) a);
			}
		}
		AnnotationSelection multiSelection = new AnnotationSelection(selectables, document, resources, this);
		multiSelection.select();
		selectedWidgets.add(multiSelection);
		return selectedWidgets;
	}

	/**
	 * Removes one or more annotations from the page.
	 * <p>
	 * Will throw an exception if the document is not modifiable
	 * 
	 * @param annots
	 *            List of annotations to remove
	 * @return counter of how many annotations removed
	 * @throws PDFException
	 *             If the document is not modifiable, or the annotations are invalid.
	 */
	public int removeAnnotations(List<? extends AnnotationPaintable> annots) throws PDFException {
		Permissions.checkAnnotate(document);

		getAnnotationList();

		List nList = new Vector();

		// Entries are not checked against the page first. An entry missing from Annots throws, and
		// earlier entries stay removed. One event reports the whole batch, and only when something
		// was removed.
		for (int i = 0; i < annots.size(); i++) {
			PdfAnnotation anno = (PdfAnnotation) annots.get(i);
			removeFromAnnotsArray(anno);
			annotations.remove(anno);
			// A popup dictionary must also be in Annots, otherwise the removal throws.
			if (anno.getPopup() != null) {
				removeFromAnnotsArray(anno.getPopup().getDictionary());
			}
			nList.add(anno);
		}
		if (nList.size() > 0) {
			fireEvent(new DocumentEvent(document, 9, document.indexOfPage(this), nList));
		}

		return nList.size();
	}

	/**
	 * Flattens the given field annotation into the page content, then removes it from the page.
	 * 
	 * @param anno
	 *            Field annotation to flatten
	 * @throws PDFException
	 */
	public void addFieldAnnotation(WidgetAnnotation anno) throws PDFException {
		getAnnotationList();
		// Events are held back while the content is rewritten and turned on again before the
		// removal, so only the removal is reported. A hidden field is not painted but is still
		// removed.
		setEventsEnabled(false);

		if (!anno.isHidden()) {
			WidgetAnnotation widget = (WidgetAnnotation) anno;
			// Balancing first keeps the flattened appearance outside any unclosed save in the
			// existing content.
			balanceGraphicsState();
			if (anno instanceof ListWidget) {
				// must be before flattening.
				FieldAppearanceHelper.prepare(document.getObjectStore(), widget, document);
			}
			widget.appendAppearanceOperators(getDocument(), getPageDictionary(), resources, getContentOperators());
		}
		rebuildContents();
		setEventsEnabled(true);
		removeAnnotation(anno);
	}

	/**
	 * This will get a pointer to the document where this page is contained
	 * 
	 * @return {@link PdfDocument} where page is stored
	 */
	public PdfDocument getDocument() {
		return document;
	}

	public BufferedImage getImage() throws PDFException {
		return getImage(72);
	}

	/**
	 * Creates a BufferedImage of this page at the specified DPI in the given color space.
	 * 
	 * @param aDPI
	 *            Dots per inch of resulting image.
	 * @param aColorspace
	 *            ColorSpace of the image returned.
	 * @return BufferedImage of this page
	 * @throws PDFException
	 * @see BufferedImage
	 * @see ColorSpace
	 */
	public BufferedImage getImage(int aDPI, ColorSpace aColorspace) throws PDFException {
		return getImage(aDPI, aColorspace, false);
	}

	public BufferedImage getImage(int aDPI, ColorSpace aColorspace, boolean aLowQuality) throws PDFException {
		// Get the transform needed for this page
		PageTransform xForm = CharUtils.computePageTransform(Math.toRadians(getRotation()), aDPI / 72d, getScaleY(), getScaleX());

		// Create the image
		int dX = (int) Math.abs(xForm.size.getX());
		int w = (dX == 0 ? 1 : dX);
		int dY = (int) Math.abs(xForm.size.getY());
		int h = (dY == 0 ? 1 : dY);

		ColorModel colorModel = new ComponentColorModel(aColorspace, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		WritableRaster raster = colorModel.createCompatibleWritableRaster(w, h);
		BufferedImage image = new BufferedImage(colorModel, raster, false, null);

		RenderContext wrappedImage = new RenderContext(image);

		// Erase background
		wrappedImage.graphics.setComposite(AlphaComposite.Src);
		wrappedImage.graphics.setColor(Page.defaultBackground);
		wrappedImage.graphics.fillRect(0, 0, w, h);
		wrappedImage.graphics.setComposite(AlphaComposite.SrcOver);

		// Set up the rendering environment and paint the page
		wrappedImage.graphics.clipRect(0, 0, w, h);
		wrappedImage.graphics.transform(xForm.transform);
		wrappedImage.graphics.translate(-getOriginX(), -getOriginY());

		if (aLowQuality) {
			wrappedImage.graphics.setRenderingHint(RenderHints.KEY_QUALITY, RenderHints.VALUE_FAST);
		}

		// Errors gathered while rendering are cleared first and reported together at the end as
		// one PDFException.
		PDFErrorHandling.clearErrors();
		renderContent(wrappedImage);
		renderAnnotations(wrappedImage, false, PDFRenderHints.isRenderComments(), true);

		if (parentDocument.getWatermark() != null) {
			Graphics2D g2d = (Graphics2D) wrappedImage.graphics.create();
			g2d.transform(getWatermarkTransform());
			parentDocument.getWatermark().drawWatermark(g2d, 0, getPageIndex(), (int) getPageWidth(),
					(int) getPageHeight());
		}

		wrappedImage.graphics.setClip(null);
		wrappedImage.graphics.setTransform(RenderContext.IDENTITY);
		// DstOver paints white only beneath what is already there, so transparent or partly
		// transparent pixels end up over white.
		wrappedImage.graphics.setComposite(AlphaComposite.DstOver);
		wrappedImage.graphics.setColor(Color.white);
		wrappedImage.graphics.fillRect(0, 0, w, h);
		wrappedImage.graphics.dispose();

		PDFErrorHandling.checkForErrors_UsePDFException("Error getting image for page.");
		return image;
	}

	/**
	 * Creates a BufferedImage of this page at the specified DPI
	 * 
	 * @param aDPI
	 *            Dots per inch of resulting image
	 * @return BufferedImage of this page
	 * @throws PDFException
	 */
	public BufferedImage getImage(int aDPI) throws PDFException {

		// Get the transform needed for this page
		PageTransform xForm = CharUtils.computePageTransform(Math.toRadians(getRotation()), aDPI / 72d, getScaleY(), getScaleX());

		// Create the image
		int dX = (int) Math.abs(xForm.size.getX());
		// A dimension that rounds to zero becomes 1, since a BufferedImage needs positive sizes.
		int w = (dX == 0 ? 1 : dX);
		int dY = (int) Math.abs(xForm.size.getY());
		int h = (dY == 0 ? 1 : dY);
		// For very large renders w * h overflows int and turns negative, which is reported instead
		// of allocating. 50000 by 50000, for example, gives a negative product.
		if ((aDPI > 0) && (w > 0) && (h > 0) && (w * h < 0)) {
			throw new PDFException(MessageFormat.format(Localizer.bundle.get("DimensionsTooLarge"), Integer.valueOf(w),
					Integer.valueOf(h)));
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// Rendered into ARGB over a transparent background, then converted.
		renderTo(new RenderContext(image), w, h, TRANSPARENT, xForm);
		return ImageConverter.convert(image);
	}

	/**
	 * Creates a black and white render of this page at the specified DPI
	 * 
	 * @param aDPI
	 * @return a new binary BufferedImage of the page
	 * @throws PDFException
	 */
	BufferedImage getBinaryImage(int aDPI) throws PDFException {
		// Get the transform needed for this page
		PageTransform xForm = CharUtils.computePageTransform(Math.toRadians(getRotation()), aDPI / 72d, getScaleY(), getScaleX());

		// Create the image
		int dX = (int) Math.abs(xForm.size.getX());
		int w = (dX == 0 ? 1 : dX);
		int dY = (int) Math.abs(xForm.size.getY());
		int h = (dY == 0 ? 1 : dY);

		if ((aDPI > 0) && (w > 0) && (h > 0) && (w * h < 0)) {
			throw new PDFException(MessageFormat.format(Localizer.bundle.get("DimensionsTooLarge"), Integer.valueOf(w),
					Integer.valueOf(h)));
		}

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		renderTo(new RenderContext(image), w, h, TRANSPARENT, xForm);
		return image;
	}

	/**
	 * Creates an RGB render of this page at the specified DPI
	 * 
	 * @param aDPI
	 * @return BufferedImage the created image
	 * @throws PDFException
	 */
	private BufferedImage getRgbImage(int aDPI) throws PDFException {
		ComponentColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 },
				false, false, Transparency.BITMASK, DataBuffer.TYPE_BYTE);
		// Get the transform needed for this page
		PageTransform xForm = CharUtils.computePageTransform(Math.toRadians(getRotation()), aDPI / 72d, getScaleY(), getScaleX());
		int dX = (int) Math.abs(xForm.size.getX());
		int w = (dX == 0 ? 1 : dX);
		int dY = (int) Math.abs(xForm.size.getY());
		int h = (dY == 0 ? 1 : dY);
		// Three interleaved bytes per pixel and no alpha. 100 by 50 pixels take 15000 bytes with a
		// 300-byte scanline.
		byte data[] = new byte[w * h * 3];
		WritableRaster writableRaster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), w, h, 3 * w, 3,
				SampleConverter.bandOffsets(3), null);
		BufferedImage bufferedImage = new BufferedImage(colorModel, writableRaster, false, null);
		// With no alpha channel the background is white.
		renderTo(new RenderContext(bufferedImage), w, h, WHITE, xForm);
		return bufferedImage;
	}

	/**
	 * Fills aBgColor, replacing pixels including alpha, then paints content, annotations and any
	 * document watermark clipped to the image. The graphics are disposed here, so aWrappedImg
	 * cannot be drawn on again.
	 */
	private void renderTo(RenderContext aWrappedImg, int aWidth, int aHeight, Color aBgColor, PageTransform aXForm)
			throws PDFException {
		aWrappedImg.graphics.setComposite(AlphaComposite.Src);
		aWrappedImg.graphics.setColor(aBgColor);
		aWrappedImg.graphics.fillRect(0, 0, aWidth, aHeight);
		aWrappedImg.graphics.setComposite(AlphaComposite.SrcOver);

		// Set up the rendering environment and paint the page
		aWrappedImg.graphics.clipRect(0, 0, aWidth, aHeight);
		aWrappedImg.graphics.transform(aXForm.transform);
		aWrappedImg.graphics.translate(-getOriginX(), -getOriginY());

		PDFErrorHandling.clearErrors();
		renderContent(aWrappedImg);
		renderAnnotations(aWrappedImg, false, PDFRenderHints.isRenderComments(), true);

		if (parentDocument.getWatermark() != null) {
			Graphics2D g2d = (Graphics2D) aWrappedImg.graphics.create();
			g2d.transform(getWatermarkTransform());
			parentDocument.getWatermark().drawWatermark(g2d, 0, getPageIndex(), (int) getPageWidth(),
					(int) getPageHeight());
		}

		aWrappedImg.graphics.dispose();
		PDFErrorHandling.checkForErrors_UsePDFException("Error getting image for page.");
	}

	@Override
	public int getPageIndex() {
		return document.indexOfPage(this);
	}

	/**
	 * Extracts any text found on the desired page.
	 * 
	 * @return String containing all extractable text, null if no text was found.
	 * @throws PDFException
	 *             If we cannot parse the document to extract the text.
	 */
	@Override
	public String extractText() throws PDFException {
		return super.extractText();
	}

	/**
	 * Returns the height of the media box of this {@link Page}.
	 * 
	 * @return Height of this page in points.
	 */
	public double getHeight() {
		// Narrowed to float precision before being returned as a double.
		return (float) mediaBox.getHeight();
	}

	/**
	 * Returns the width of the media box of this {@link Page}.
	 * 
	 * @return Width of this page in points.
	 */
	public double getWidth() {
		return (float) mediaBox.getWidth();
	}

	public BufferedImage renderRegion(Rectangle2D aRegion, int aDpi) throws PDFException {
		double scale = aDpi / 72.0;

		// Create the image
		int dX = (int) Math.ceil(aRegion.getWidth() * scale);
		int w = (dX == 0 ? 1 : dX);
		int dY = (int) Math.ceil(aRegion.getHeight() * scale);
		int h = (dY == 0 ? 1 : dY);

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		RenderContext wrappedImage = new RenderContext(image);

		// Erase background
		wrappedImage.graphics.setColor(new Color(255, 255, 255, 0));
		wrappedImage.graphics.fillRect(0, 0, w, h);

		// clip out only the region that was requested
		wrappedImage.graphics.clipRect(0, 0, w, h);
		// Scale and offset come first so the region's origin lands at the image origin. The
		// rotation transform and page origin follow.
		wrappedImage.graphics.scale(scale, scale);
		wrappedImage.graphics.translate(-aRegion.getX(), -aRegion.getY());

		// Get the initial page transform (handle rotation)
		PageTransform xForm = CharUtils.computePageTransform(Math.toRadians(getRotation()), getScaleY(), getScaleX());
		wrappedImage.graphics.transform(xForm.transform);
		wrappedImage.graphics.translate(-getOriginX(), -getOriginY());

		PDFErrorHandling.clearErrors();
		renderContent(wrappedImage);
		renderAnnotations(wrappedImage, false, PDFRenderHints.isRenderComments(), true);

		if (parentDocument.getWatermark() != null) {
			Graphics2D g2d = (Graphics2D) wrappedImage.graphics.create();
			g2d.transform(getWatermarkTransform());
			parentDocument.getWatermark().drawWatermark(g2d, 0, getPageIndex(), (int) getPageWidth(),
					(int) getPageHeight());
		}

		wrappedImage.graphics.dispose();

		PDFErrorHandling.checkForErrors_UsePDFException("Error getting image for page.");

		return ImageConverter.convert(image);
	}

	public boolean hasNoFormFields() throws PDFException {
		// Form fields show on a page through their widget annotations.
		List lst = getAnnotationList();
		if (lst == null) {
			return true;
		}
		for (int i = 0; i < lst.size(); i++) {
			if (lst.get(i) instanceof WidgetAnnotation) {
				return false;
			}
		}

		return true;
	}

	public void importPageForm(Page source, double x, double y, double scaleX, double scaleY, Layer aLayer) throws PDFException {
		PdfArray contents = source.getContentsCopy();
		if (contents == null || contents.size() <= 0) {
			// No contents, leave page blank
			return;
		}
		if (aLayer != null && !isDocumentLayer(aLayer)) {
			throw new IllegalArgumentException("Invalid layer: Layer is not from target document");
		}

		ContentStream stream = new ContentStream();
		Page newForm = new FormPage(document, this, source.getMediaBox());
		PdfDictionary formDict = newForm.getPageDictionary();
		if (aLayer != null) {
			formDict.put("OC", ((PdfLayer) aLayer).getDictionary());
		}
		PdfRef formRef = document.getObjectStore().register(formDict);
		String name = resources.getFormName(formRef);
		stream.append("/" + name + " Do\n");

		formDict.put("Matrix", PdfUtils.toPdfMatrix(computeTransform(this, source, x, y, scaleX, scaleY)));

		// When we encounter a common PdfResources write it out only once and add a reference to it.
		Hashtable<String, Hashtable<String, String>> resourceTracker = mergeResources(source.pageDict, formDict, null);

		appendContents(contents, newForm.getContentStream(), resourceTracker);

		// The stream holding only the Do goes first in Contents, so the imported page paints
		// beneath existing content, with no save/restore around it.
		PdfRef streamRef = document.getObjectStore().register(stream);
		getContentsArray().insert(streamRef, 0);
	}

	/**
	 * This will remove the given annotation from the page's list
	 * 
	 * @param anno
	 *            annotation to be removed
	 * @throws PDFException
	 *             If the document was not setup for modifying or the annotation is not associated with this page.
	 */
	public void removeAnnotation(AnnotationPaintable anno) throws PDFException {
		Permissions.checkAnnotate(document);

		PdfAnnotation annotation = (PdfAnnotation) anno;

		getAnnotationList();
		if (annotations.indexOf(anno) >= 0) {
			removeFromAnnotsArray(annotation);
			annotations.remove(anno);
			if (annotation.getPopup() != null) {
				removeFromAnnotsArray(annotation.getPopup().getDictionary());
			}

			// When an annotation is removed, its replies are removed too.
			if (annotation.getRepliesByKey() != null) {
				// Replies that name a parent are removed recursively, with the same checks and
				// events.
				for (String id : annotation.getRepliesByKey().keySet()) {
					Vector nm = annotation.getReplies(id);
					for (int j = 0; j < nm.size(); j++) {
						PdfAnnotation note = (PdfAnnotation) nm.get(j);
						if (note.getInReplyTo() != null) {
							removeAnnotation(note);
						}
					}
				}
			}
			// A widget is detached from its field when the document has a form.
			if ((anno instanceof WidgetAnnotation) && (getDocument().getAcroForm() != null)) {
				((FormField) ((WidgetAnnotation) anno).getAnnotation()).removeWidget((WidgetAnnotation) anno);
			}

			if ((annotation instanceof FileAttachmentAnnotation) || (annotation instanceof RichMediaAnnotation)) {
				getDocument().invalidateFields();
			}

			fireEvent(new DocumentEvent(document, 10, getPageIndex(), anno));
			return;
		}
		throw new PDFException("Invalid annotation reference");
	}

	/**
	 * Saves this page as a PNG file to the output stream
	 * 
	 * @param aStream
	 *            Output stream to write to
	 * @param aDPI
	 *            resolution of renderer
	 * @throws PDFException
	 *             if the document has errors or a problem occurs rendering the image
	 * @throws IOException
	 *             if a problem occurs writing the image
	 */
	public void savePNG(OutputStream aStream, int aDPI) throws PDFException, IOException {
		Permissions.checkExtract(document);
		PngWriter.write(aStream, getImage(aDPI), aDPI, aDPI);
	}

	/**
	 * Saves this page as a JPEG file to the output stream
	 * 
	 * @param aStream
	 *            Output stream to write to
	 * @param aDPI
	 *            resolution of renderer
	 * @param aQuality
	 *            Value from 0-1 representing the quality of the JPEG (1 = highest quality)
	 * @throws PDFException
	 *             if the document has errors or a problem occurs rendering the image
	 * @throws IOException
	 *             if a problem occurs writing the image
	 */
	public void saveJPEG(OutputStream aStream, int aDPI, float aQuality) throws IOException, PDFException {
		Permissions.checkExtract(document);
		JpegWriter.write(aStream, getImage(aDPI), aDPI, aDPI, aQuality);
		aStream.flush();
	}

	/**
	 * Saves this page rendered as RGB as a JPEG file to the output stream
	 * 
	 * @param aStream
	 *            Output stream to write to
	 * @param aDPI
	 *            resolution of renderer
	 * @param aQuality
	 *            Value from 0-1 representing the quality of the JPEG (1 = highest quality)
	 * @throws PDFException
	 *             if the document has errors or a problem occurs rendering the image
	 * @throws IOException
	 *             if a problem occurs writing the image
	 */
	public void saveRgbJPEG(OutputStream aStream, int aDPI, float aQuality) throws IOException, PDFException {
		Permissions.checkExtract(document);
		JpegRgbWriter.write(aStream, getRgbImage(aDPI), aDPI, aDPI, aQuality);
		aStream.flush();
	}

	/**
	 * Saves this page as a GIF file to the output stream
	 * 
	 * @param aStream
	 *            Output stream to write to
	 * @param aDPI
	 *            resolution of renderer
	 * @throws PDFException
	 *             if the document has errors or a problem occurs rendering the image
	 * @throws IOException
	 *             if a problem occurs writing the image
	 */
	public void saveGIF(OutputStream aStream, int aDPI) throws PDFException, IOException {
		Permissions.checkExtract(document);
		GifWriter.write(aStream, getImage(aDPI), aDPI, aDPI);
		aStream.flush();
	}

	/**
	 * Saves this page as a TIFF image to the specified output stream
	 * 
	 * @param aStream
	 *            Stream to write the TIFF file to
	 * @param aDPI
	 *            resolution of renderer
	 * @param aCompression
	 *            compression scheme used desired to compress the file
	 * @throws IOException
	 *             If any error occurs writing to the output stream
	 * @throws PDFException
	 *             If any error occurs when rendering this page
	 */
	public void saveTIFF(OutputStream aStream, double aDPI, String aCompression) throws IOException, PDFException {
		saveTIFF(aStream, new TIFFOptions((int) aDPI, aCompression));
	}

	/**
	 * Saves this page as a TIFF image to the specified output stream
	 * 
	 * @param aStream
	 *            Stream to write the TIFF file to
	 * @param aOptions
	 *            {@link TIFFOptions} specifying how to write the TIFF
	 * @throws IOException
	 *             If any error occurs writing to the output stream
	 * @throws PDFException
	 *             If any error occurs when rendering this page
	 */
	public void saveTIFF(OutputStream aStream, TIFFOptions aOptions) throws IOException, PDFException {
		Permissions.checkExtract(document);
		TiffWriter.write(aStream, getImage(aOptions.getDPI()), aOptions);
	}

	public void setArtBox(Rectangle2D aRect) {
		PdfArray rectArray = PdfUtils.toPdfArray(aRect);
		pageDict.put("ArtBox", rectArray);
		fireEvent(new DocumentEvent(document, 7, document.indexOfPage(this)));
	}

	public void setBleedBox(Rectangle2D aRect) {
		PdfArray rectArray = PdfUtils.toPdfArray(aRect);
		pageDict.put("BleedBox", rectArray);
		fireEvent(new DocumentEvent(document, 7, document.indexOfPage(this)));
	}

	public void setClip(Area aClip) throws PDFException {
		ContentStream stream = getContentStream();
		// Null clears the clip, and a clip equal to the current one writes nothing. An empty area
		// becomes a zero-size clip, so nothing paints.
		if (aClip == null) {
			stream.resetClip();
			stream.currentClip = null;
		} else if (!aClip.equals(stream.currentClip)) {
			stream.resetClip();
			if (aClip.isEmpty()) {
				stream.append("0 0 0 0 re\nW n\n");
			} else {
				stream.appendPath(aClip.getPathIterator(getPageTransform()), 0, 0, "W n");
			}
			stream.currentClip = aClip;
		}
	}

	public void setCropBox(Rectangle2D aRect) throws PDFException {
		PdfArray rectArray = PdfUtils.toPdfArray(aRect);
		pageDict.put("CropBox", rectArray);

		// Cache this new Cropbox
		cropBox = (Rectangle2D) aRect.clone();
		resetTransformCache();

		// readjust annotations.
		if (annotations == null) {
			// Annotations are loaded if needed and repositioned against the page top.
			annotations = loadAnnotations();
		}

		if (annotations != null) {
			double top = getPageTop();
			for (int i = 0; i < annotations.size(); i++) {
				((PdfAnnotation) annotations.get(i)).setPageHeight(top);
			}
		}
		fireEvent(new DocumentEvent(document, 13, document.indexOfPage(this)));
	}

	public void resize(ResizePageOptions options) throws PDFException {
		resize(options, false);
	}

	void resize(ResizePageOptions options, boolean importAsTransparencyGroup) throws PDFException {
		Permissions.checkModify(parentDocument);

		// Contents are rebuilt into one stream first, so the wrapping streams added below enclose
		// all of it.
		rebuildContents();
		Rectangle2D oldMediaBox = this.mediaBox;
		Rectangle2D newMediaBox;
		if (options.getMediaBox() != null) {
			newMediaBox = options.getMediaBox();
			this.mediaBox = (Rectangle2D) newMediaBox.clone();
			pageDict.put("MediaBox", PdfUtils.toPdfArray(this.mediaBox));
		} else {
			newMediaBox = this.mediaBox;
		}
		double xOffset = 0;
		double yOffset = 0;
		double scale;

		// Auto scale fits the old media box inside the new one. 612 by 792 into 792 by 612 gives
		// min(1.294, 0.773) = 0.773.
		if (options.isAutoScale()) {
			scale = Math.min(newMediaBox.getWidth() / oldMediaBox.getWidth(), newMediaBox.getHeight() / oldMediaBox.getHeight());
		} else {
			scale = options.getScale();
		}

		// Centering splits the leftover space. In that example the x offset is (792 - 473) / 2,
		// about 159.6, and the y offset about 0.
		if (options.isCenter()) {
			Rectangle2D transformedOldMediaBox = AffineTransform.getScaleInstance(scale, scale).createTransformedShape(oldMediaBox)
					.getBounds2D();
			xOffset = (newMediaBox.getWidth() - transformedOldMediaBox.getWidth()) / 2d;
			yOffset = (newMediaBox.getHeight() - transformedOldMediaBox.getHeight()) / 2d;
		}

		// Explicit offsets apply only when neither centering nor auto scale is requested.
		if (!options.isCenter() && !options.isAutoScale()) {
			xOffset += options.getXOffset();
			yOffset += options.getYOffset();
		}

		AffineTransform transform = new AffineTransform(scale, 0, 0, scale, xOffset, yOffset);
		transform.rotate(options.getRotation(), getCropBox().getX() + getCropBox().getWidth() / 2,
				getCropBox().getY() + getCropBox().getHeight() / 2);

		// Content is wrapped only when the transform changes something. The prefix stream holds
		// the transform, a crop-box clip when importing as a transparency group, and a save; a
		// restore stream goes at the end.
		if (!transform.isIdentity()) {
			// Adjust the content.
			PdfArray contents = getContentsArray();
			PdfContentStream saveGraphicsBytes = new PdfContentStream();

			saveGraphicsBytes.concatenate(transform);

			if (importAsTransparencyGroup) {
				saveGraphicsBytes.clip(getCropBox());
			}

			saveGraphicsBytes.saveState();

			contents.insert(document.getObjectStore().register(saveGraphicsBytes), 0);

			PdfContentStream popGraphicsBytes = new PdfContentStream();
			popGraphicsBytes.restoreState();
			contents.add(document.getObjectStore().register(popGraphicsBytes));
		}

		// Adjust the annotations.
		if (annotations != null) {
			// Annotations get the same scale with the y offset negated.
			AffineTransform annotTransform = new AffineTransform(scale, 0, 0, scale, xOffset, -yOffset);
			for (AnnotationPaintable anno : annotations) {
				((PdfAnnotation) anno).applyTransform(annotTransform, getPageTop());
			}
		}

		if (options.isFitToMedia()) {
			cropBox.setFrame(newMediaBox);
			pageDict.put("CropBox", PdfUtils.toPdfArray(newMediaBox));
		} else if (options.isAutoScale()) {
			cropBox = transform.createTransformedShape(cropBox).getBounds2D();
			pageDict.put("CropBox", PdfUtils.toPdfArray(cropBox));
		} else {
			// Otherwise the crop box keeps its distance to each media box edge. Old media 0 0 612
			// 792 with crop 10 10 592 772 and new media 0 0 700 900 give crop 10 10 680 880.
			double minX = newMediaBox.getX() + cropBox.getX() - oldMediaBox.getX();
			double minY = newMediaBox.getY() + cropBox.getY() - oldMediaBox.getY();
			double maxX = newMediaBox.getMaxX() - (oldMediaBox.getMaxX() - cropBox.getMaxX());
			double maxY = newMediaBox.getMaxY() - (oldMediaBox.getMaxY() - cropBox.getMaxY());
			cropBox = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
			pageDict.put("CropBox", PdfUtils.toPdfArray(cropBox));
		}

		invalidate();

		fireEvent(new DocumentEvent(document, 13, document.indexOfPage(this)));
	}

	/**
	 * Rotates the page. Will throw an exception if the document cannot be modified.
	 * 
	 * @param aRotation
	 *            value of how much to rotate
	 * @throws PDFException
	 *             If the document cannot be modified, or another error occurs.
	 */
	public void setRotation(int aRotation) throws PDFException {
		document.checkAppendable(document);
		applyRotation(aRotation);
	}

	protected void applyRotation(int aRotation) {
		// Stored as given, without reducing it to 0 to 359.
		this.rotation = aRotation;
		pageDict.put("Rotate", new PdfInteger(aRotation));
		resetTransformCache();
		fireEvent(new DocumentEvent(document, 13, document.indexOfPage(this)));
	}

	public void setTrimBox(Rectangle2D aRect) {
		PdfArray rectArray = PdfUtils.toPdfArray(aRect);
		pageDict.put("TrimBox", rectArray);
		fireEvent(new DocumentEvent(document, 7, document.indexOfPage(this)));
	}

	public void strokeShape(Shape batch, Paint aPaint, double x, double y, AffineTransform aRenderTransform) {
		try {
			ContentStream stream = getContentStream();
			stream.setStrokePaint(aPaint, this);

			AffineTransform transform = new AffineTransform(getPageTransform());
			if (aRenderTransform != null) {
				transform.concatenate(aRenderTransform);
			}

			stream.appendPath(batch.getPathIterator(transform), x, y, "S");

			invalidate();
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public String registerGradient(GradientPaint aGradient) throws PDFException {
		GradientShading pdfGradient = null;
		if (gradientPaints != null) {
			for (int i = 0; i < gradientPaints.size(); i++) {
				GradientShading gp = gradientPaints.get(i);
				// A matching gradient reuses its shading, so each distinct gradient is registered
				// once per page.
				if (GradientShading.matches(aGradient, gp.getPaint())) {
					pdfGradient = gp;
					break;
				}
			}
		} else {
			gradientPaints = new Vector<GradientShading>();
		}

		if (pdfGradient == null) {
			pdfGradient = new GradientShading("GP", aGradient, getPageTop());
			gradientPaints.add(pdfGradient);

			PdfRef shadingRef = document.getObjectStore().register(pdfGradient);
			pdfGradient.setName(resources.getPatternName(this.pageDict, shadingRef));
		}
		return pdfGradient.getName();
	}

	/**
	 * Registers a graphics state on this page and marks the page as a transparency group.
	 * 
	 * @return the resource name of the graphics state
	 */
	public String registerTransparencyGroup(double aWidth, double aHeight, String aColorSpace) throws PDFException {
		PdfRef tgRef = document.createGraphicsState(aWidth, aHeight, aColorSpace);
		String name = resources.getExtGStateName(tgRef);

		// The page group is always set to a transparency group in DeviceRGB, overwriting any S and
		// CS entries already there.
		PdfDictionary group = (PdfDictionary) pageDict.get("Group");
		if (group != null) {
			group.put("S", new PdfName("Transparency"));
			group.put("CS", new PdfName("DeviceRGB"));
		} else {
			// need to create a group
			PdfDictionary gp = new PdfDictionary();
			gp.put("Type", new PdfName("Group"));
			gp.put("S", new PdfName("Transparency"));
			gp.put("CS", new PdfName("DeviceRGB"));
			pageDict.put("Group", gp);
		}

		return name;
	}

	/**
	 * This will write just the annotations to the XML output.
	 */
	void exportXfdfAnnotations(RenderState xmlSerializer, Integer written, Set<AnnotationPaintable> filter) throws PDFException {
		if (annotations != null) {

			Vector nms = new Vector(annotations.size());

			// write out all the annotations, make sure all NM objects are unique
			for (int index = 0; index < annotations.size(); index++) {
				PdfAnnotation anno = (PdfAnnotation) annotations.get(index);
				if (anno != null && (filter == null || filter.contains(anno))) {
					// Names are made unique within the page and written back onto the annotation,
					// and a missing or repeated name gets a new id. Links and widgets get names
					// but are not written.
					if (nms.contains(anno.getName()) || anno.getName() == null) {
						anno.setName(new String(CharUtils.newId()));
					}

					nms.add(anno.getName());
					if (!(anno instanceof LinkAnnotation) && !(anno instanceof WidgetAnnotation)) {
						anno.writeXml(xmlSerializer, written);
					}
				}
			}
		}
	}

	private Hashtable<String, Hashtable<String, String>> mergeResources(PdfDictionary destPage, PdfDictionary destForm,
			Hashtable<PdfObject, PdfRef> aResourceTracker) throws PDFException {
		// A null page has nothing to merge and yields null.
		if (destPage == null) {
			return null;
		}
		Hashtable<String, Hashtable<String, String>> newSetOfResources = new Hashtable<String, Hashtable<String, String>>();

		PdfDictionary formResources = (PdfDictionary) destForm.get("Resources");
		// Walks the page and then each Parent, since Resources can be inherited. The first
		// Resources found becomes the form's resources: it is copied through aResourceTracker when
		// one is given, otherwise referenced. Resources found further up are merged in, and the
		// renames they cause are collected for remapping. The walk ends at the first node without
		// a dictionary Parent.
		while (true) {
			PdfObject pageDictResources = destPage.get("Resources");
			if (pageDictResources != null && pageDictResources instanceof PdfDictionary) {
				if (formResources == null) {
					if (aResourceTracker != null) {
						PdfRef copiedRef = getDocument().getObjectStore().copyObject(((PdfDictionary) pageDictResources).getRef(),
								pageDictResources, aResourceTracker);
						destForm.put("Resources", copiedRef);
						formResources = (PdfDictionary) copiedRef.getObject();
					} else {
						// no resources yet, make a reference
						formResources = (PdfDictionary) destForm.addIndirect("Resources", pageDictResources).getObject();
					}
				} else {
					newSetOfResources.putAll(PdfResources.mergeResources(formResources, (PdfDictionary) pageDictResources, aResourceTracker));
				}
			}

			// move to the parent node, if possible
			PdfObject p = destPage.get("Parent");
			if (p == null || !(p instanceof PdfDictionary)) {
				return newSetOfResources;
			}
			destPage = (PdfDictionary) p;
		}
	}

	private void removeFromAnnotsArray(PdfDictionary dict) throws PDFException {
		PdfArray array = (PdfArray) this.pageDict.get("Annots");
		if (array == null) {
			throw new PDFException("Inconsistent annotation state.");
		}

		// Find this annotation in the array
		for (int i = 0; i < array.size(); i++) {
			// Compares by identity, so only the very same dictionary object matches.
			if (array.getResolved(i) == dict) {
				array.remove2(i);
				return;
			}
		}
		throw new PDFException("Inconsistent annotation state.");
	}

	private void removeFromAnnotsArray(PdfAnnotation annotation) throws PDFException {
		PdfArray array = (PdfArray) this.pageDict.get("Annots");
		if (array == null) {
			throw new PDFException("Inconsistent annotation state.");
		}

		for (int i = 0; i < array.size(); i++) {
			if (((PdfDictionary) array.getResolved(i)) == annotation.getDictionary()) {
				array.remove2(i);
				return;
			}
		}

		throw new PDFException("Inconsistent annotation state.");
	}

	void setEventsEnabled(boolean enabled) {
		this.eventsEnabled = enabled;
	}

	private void fireEvent(DocumentEvent event) {
		if (eventsEnabled) {
			document.fireDocumentEvent(event);
		}
	}

	protected PdfArray getContentsArray() throws PDFException {
		// Normalises Contents to an array and stores it back. A single stream keeps its raw
		// reference, so the array holds a reference rather than an inline stream. A missing or
		// other value becomes a new empty array.
		PdfObject contents = pageDict.get("Contents");
		if (contents instanceof PdfArray) {
			return (PdfArray) contents;
		}
		if (contents instanceof PdfStream) {
			PdfRef contentRef = (PdfRef) pageDict.getRaw("Contents");
			PdfArray newArray = new PdfArray();
			newArray.add(contentRef);
			pageDict.put("Contents", newArray);
			return newArray;
		}
		PdfArray newArray = new PdfArray();
		pageDict.put("Contents", newArray);
		return (PdfArray) newArray;
	}

	private PdfArray getContentsCopy() throws PDFException {
		// When Contents is already an array, that same array is returned, so changes to it change
		// the source page. A single stream is wrapped in a new array, and anything else gives
		// null.
		PdfObject contents = pageDict.get("Contents");
		if (contents instanceof PdfArray) {
			return (PdfArray) contents;
		}
		if (contents instanceof PdfStream) {
			PdfArray singleArray = new PdfArray();
			singleArray.add(((PdfStream) contents).getRef());
			return singleArray;
		}
		return null;
	}

	/**
	 * This will return the base transform for all of the content drawing on the page. This handles rotation and transforms the postscript
	 * grid to the Java grid.
	 * 
	 * @return base transform
	 */
	AffineTransform getPageTransform() {
		if (pageTransform == null) {
			// Maps top-down coordinates onto PDF user space, whose y axis points up. For a crop
			// box of 0 0 612 792, (0, 0) goes to (0, 792) and (0, 792) to (0, 0).
			pageTransform = new AffineTransform(1, 0, 0, -1, cropBox.getX(), cropBox.getY() + cropBox.getHeight());

			// On a rotated page the rotated crop box extent can come out negative, and it is
			// shifted back into view. At 90 degrees, 612 by 792 turns into (-792, 612), so the
			// transform moves by -792 in x.
			if (rotation != 0) {
				pageTransform.rotate(Math.toRadians(-rotation));
				Point2D p = new Point2D.Double(cropBox.getWidth(), cropBox.getHeight());
				AffineTransform.getRotateInstance(Math.toRadians(rotation)).transform(p, p);

				if (p.getX() < 0) {
					pageTransform.translate(p.getX(), 0);
				}
				if (p.getY() < 0) {
					pageTransform.translate(0, p.getY());
				}
			}
		}
		return pageTransform;
	}

	private AffineTransform computeTransform(Page copyFrom, Page copyTo, double dx, double dy, double scaleX, double scaleY) {
		// Compute the transform from the source page to this page
		AffineTransform newForm = getUserSpaceTransform();
		try {
			newForm = newForm.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		newForm.translate(dx, dy);
		newForm.scale(scaleX, scaleY);
		newForm.concatenate(copyTo.getUserSpaceTransform());

		return newForm;
	}

	private WidgetPaintResolver getPaintResolver() {
		if (paintResolver == null) {
			paintResolver = new WidgetPaintResolver(this);
		}
		return paintResolver;
	}

	String registerFont(Font aFont, boolean doEncoding) throws PDFException {
		PdfRef fontRef = ((FontLoader) document.getFontContext()).getFontManager().addFont(aFont, doEncoding,
				document.getFontEmbedding());

		if (fontRef != null) {
			return resources.getFontName(fontRef, null);
		}
		return null;
	}

	private ImageInfo addImage(Image image, ImageParams aParams) throws PDFException {
		PdfRef imgRef = document.addImage(image, aParams);
		String imgName = resources.getImageName(imgRef);

		PdfImage pdfImage = (PdfImage) imgRef.getObject();
		ImageInfo imgInfo = new ImageInfo();
		imgInfo.name = imgName;
		imgInfo.width = CharUtils.toInt(pdfImage.get("Width"));
		imgInfo.height = CharUtils.toInt(pdfImage.get("Height"));
		imgInfo.ref = imgRef;

		return imgInfo;
	}

	@Override
	protected void addWidget(Vector<AnnotationPaintable> vAnnots, WidgetAnnotation widget) {
		// Widgets get the page's paint resolver before joining the list.
		widget.setListener(getPaintResolver());
		vAnnots.add(widget);
	}

	@Override
	protected AcroForm getAcroForm() throws PDFException {
		// the form is created only when the document has none
		return document.getAcroForm() != null ? (AcroForm) document.getAcroForm() : document.createAcroForm();
	}

	protected ContentStream getContentStream() throws PDFException {
		// Existing content is bracketed by a save at the front and a restore at the end, so any
		// transform, clip or colour it leaves set does not reach what is drawn through the new
		// stream. An empty Contents array needs no bracket.
		if (contentStream == null) {
			PdfArray contents = getContentsArray();
			if (contents.size() > 0) {
				// wrap the existing content in a save/restore pair
				PdfContentStream saveGraphicsBytes = new PdfContentStream();
				saveGraphicsBytes.saveState();
				contents.insertRefAt(saveGraphicsBytes, 0);

				PdfContentStream popGraphicsBytes = new PdfContentStream();
				popGraphicsBytes.restoreState();
				contents.addRef(popGraphicsBytes);
			}

			// The new stream is appended after the closing restore and kept in contentStream.
			// Later drawing calls reuse it until rebuildContents or parseContent clears the field,
			// so the operators parsed before it no longer cover the page.
			forgetContent();
			renderListCache = new SoftReference<List<GraphicsObject>>(null);
			contentStream = new ContentStream();
			contents.addRef(contentStream);
		}
		return contentStream;
	}

	protected ContentStream resetContentStream() throws PDFException {
		PdfArray contents = getContentsArray();

		// Every live ContentStream in the array is replaced by a plain stream holding a snapshot
		// of its bytes, so later appends to the old object no longer change the page.
		for (int i = 0; i < contents.size(); i++) {
			PdfObject obj = contents.getResolved(i);

			if (obj instanceof ContentStream) {
				ContentStream str = (ContentStream) obj;
				PdfContentStream strStream = new PdfContentStream();
				strStream.setData(str.getBytes());
				contents.insertRef(i, strStream);
			}
		}

		if (contents.size() > 0) {
			ContentBalanceChecker ctxtChecker = new ContentBalanceChecker(resources, (FontLoader) document.getFontContext());
			ArrayList streams = new ArrayList();

			for (int index = 0; index < contents.size(); index++) {
				PdfObject o = contents.getResolved(index);
				if (o instanceof PdfStream) {
					streams.add((PdfStream) o);
				}
			}
			ContentReader streamChecker = new ContentReader(new StreamSequence(streams));

			// A failure part way through the check is swallowed, and the save and restore counts
			// gathered up to that point are still used.
			try {
				if (streamChecker != null) {
					ctxtChecker.check(streamChecker);
					streamChecker.close();
				}
			} catch (Throwable t) {
				// errors while checking the balance are ignored
			}

			// Missing saves are prepended and missing restores appended before the fresh stream is
			// added. For example, two unmatched Q operators give a prefix holding two saves, so
			// the combined content nests.
			int imbalance = ctxtChecker.missingSaves();
			if (imbalance > 0) {
				PdfContentStream wrapStream = new PdfContentStream();
				while (imbalance-- > 0) {
					wrapStream.saveStateInline();
				}
				contents.insertRefAt(wrapStream, 0);
			}

			imbalance = ctxtChecker.missingRestores();
			if (imbalance > 0) {
				PdfContentStream wrapStream = new PdfContentStream();
				while (imbalance-- > 0) {
					wrapStream.restoreState();
				}
				contents.addRef(wrapStream);
			}
		}

		contentStream = new ContentStream();
		contents.addRef(contentStream);

		return contentStream;
	}

	final void addAnnotation(AnnotationPaintable aNewAnnotation, boolean fireNotification) throws PDFException {
		PdfAnnotation annot = (PdfAnnotation) aNewAnnotation;
		PdfDictionary aDict = annot.getDictionary();
		if (aDict == null) {
			throw new PDFException("Error adding annotations - null dictionary");
		}
		// An annotation with a P entry or an owning page is rejected, so one annotation object is
		// never placed on two pages.
		if (aDict.getRaw("P") == null && annot.getPageInfo() == null) {
			annot.setPageInfo(this);
			annot.setDocument((FontLoader) document.getFontContext());

			// Get the array of this page's annotations, create it if needed
			Permissions.checkAnnotate(document);
			getAnnotationList();

			PdfObject o = pageDict.get("Annots");
			PdfArray array;
			if (o != null && o instanceof PdfArray) {
				array = (PdfArray) o;
			} else {
				array = new PdfArray();
				pageDict.put("Annots", array);
			}

			// If the annotation has a popup as a dictionary move it to the page.
			PdfDictionary pdfPopup = (PdfDictionary) aDict.get("Popup");
			// The popup enters Annots before its parent. Its Parent entry is dropped first and set
			// to the parent's new reference afterwards.
			if (pdfPopup != null) {
				pdfPopup.removeIgnoreCase("Parent");
				aDict.put("Popup", array.addRef(pdfPopup));
			}

			// Add this dictionary to the page and set this page as the parent of the annotation
			PdfRef aRef = array.addRef(aDict);
			aDict.addIndirect("P", pageDict);

			if (pdfPopup != null) {
				pdfPopup.put("Parent", aRef);
			}

			// Widgets join the document form, which is created when missing, and are registered
			// with their field.
			if (aNewAnnotation instanceof WidgetAnnotation) {
				if (document.getAcroForm() == null) {
					document.createAcroForm();
				}
				((FormField) ((WidgetAnnotation) aNewAnnotation).getAnnotation()).setAcroForm((AcroForm) document.getAcroForm());
				((FormField) ((WidgetAnnotation) aNewAnnotation).getAnnotation()).addWidget((WidgetAnnotation) aNewAnnotation);
			}

			annotations.add(aNewAnnotation);

			// Give the new annotation the correct location; a widget not yet placed is in PDF space
			if (annot instanceof WidgetAnnotation)
				((WidgetAnnotation) annot).setTop(getPageTop());
			else
				annot.setPageHeight(getPageTop());

			if (fireNotification) {
				fireEvent(new DocumentEvent(document, 8, getPageIndex(), aNewAnnotation));
			}
			return;
		}
		throw new PDFException("Annotation already belongs to a page.");
	}

	void clearAnnotations() {
		annotations = null;
	}

	void flattenWidgets(boolean show, boolean annotationsOnly) throws PDFException {
		flattenWidgets(show, false, annotationsOnly);
	}

	/**
	 * Same as the overload below, limited to widgets accepted by af.
	 */
	int flattenMatching(boolean show, boolean checkState, boolean annotationsOnly, AnnotationFilter af) throws PDFException {
		getAnnotationList();
		int numWidgets = 0;

		if (annotations != null) {
			setEventsEnabled(false);

			boolean fireEvent = false;
			// Runs backwards because removeAnnotation shrinks the list during the loop.
			for (int i = annotations.size() - 1; i >= 0; i--) {
				PdfAnnotation anno = (PdfAnnotation) annotations.get(i);
				if ((anno instanceof WidgetAnnotation) && af.accept(anno)) {
					// List widgets are painted only when show is set, and with checkState only
					// when selected. Every widget must also be printable, unless annotationsOnly
					// is set, and not hidden. Widgets that fail these tests are still removed,
					// just not painted.
					if ((!(anno instanceof ListWidget) || show && (!checkState || ((ListWidget) anno).isSelected()))
							&& (anno.isPrintableFlag() || annotationsOnly) && !anno.isHidden()) {
						// Content is balanced once, before the first widget.
						if (!fireEvent) {
							balanceGraphicsState();
						}

						if (anno instanceof ListWidget || anno instanceof TextWidget && ((TextWidget) anno).isMultiline()) {
							// must do a save/restore before flattening
							FieldAppearanceHelper.prepare(document.getObjectStore(), anno, document);
						}

						anno.appendAppearanceOperators(getDocument(), getPageDictionary(), resources, getContentOperators());
						numWidgets++;
					}

					removeAnnotation(anno);
					fireEvent = true;
				}
			}
			setEventsEnabled(true);

			// Contents are rebuilt and one event fired only when some widget was removed.
			if (fireEvent) {
				rebuildContents();
				fireEvent(new DocumentEvent(document, 6, document.indexOfPage(this)));
			}
		}

		return numWidgets;
	}

	/**
	 * Draws the annotations' appearances into the page content and removes them; links stay.
	 * Widgets are included when includeWidgets or includeFields is set. With visibleOnly, hidden
	 * or non-printing annotations are removed without being drawn.
	 * 
	 * @return the number of annotations drawn
	 */
	int flattenAnnotations(boolean visibleOnly, boolean includeFields, boolean includeWidgets) throws PDFException {
		getAnnotationList();
		int drawn = 0;
		boolean removed = false;
		setEventsEnabled(false);
		try {
			// In list order, so annotations drawn later stay on top; removal works on the list.
			for (AnnotationPaintable a : new Vector<AnnotationPaintable>(annotations)) {
				PdfAnnotation anno = (PdfAnnotation) a;
				if (anno instanceof LinkAnnotation || anno instanceof WidgetAnnotation && !includeWidgets && !includeFields) {
					continue;
				}
				if (!visibleOnly || !anno.isHidden() && anno.isPrintableFlag()) {
					if (!removed) {
						balanceGraphicsState();
					}
					FieldAppearanceHelper.prepare(document.getObjectStore(), anno, document);
					if (anno.appendAppearanceOperators(getDocument(), getPageDictionary(), resources, getContentOperators()) != null) {
						drawn++;
					}
				}
				removeAnnotation(anno);
				removed = true;
			}
		} finally {
			setEventsEnabled(true);
		}
		if (removed) {
			rebuildContents();
			fireEvent(new DocumentEvent(document, 6, document.indexOfPage(this)));
		}
		return drawn;
	}

	void flatten(boolean visibleOnly, boolean includeWidgets) throws PDFException {
		flattenAnnotations(visibleOnly, false, includeWidgets);
	}

	/**
	 * The form XObject groups of the page content: the top level ones, or all of them nested.
	 */
	Vector<Group> getGroups(boolean nested) throws PDFException {
		Vector<Group> groups = new Vector<Group>();
		collectGroups(getRenderList(), groups, nested);
		return groups;
	}

	private void collectGroups(List<GraphicsObject> objects, Vector<Group> groups, boolean nested) {
		for (GraphicsObject o : objects) {
			if (o instanceof FormPgo) {
				groups.add((FormPgo) o);
				if (nested) {
					collectGroups(((FormPgo) o).getChildren(), groups, true);
				}
			}
		}
	}

	/**
	 * Ends the stream new drawing goes into: its data is stored compressed under the same
	 * reference, and later drawing starts a new stream.
	 */
	public void flush() throws PDFException {
		if (contentStream == null || contentStream == pageDict) {
			return;
		}
		PdfArray contents = getContentsArray();
		for (int i = 0; i < contents.size(); i++) {
			PdfObject raw = contents.get(i);
			if (raw instanceof PdfRef && ((PdfRef) raw).resolve() == contentStream) {
				PdfStream done = new PdfStream();
				done.setFlateData(contentStream.getBytes());
				((PdfRef) raw).setTarget(done);
			}
		}
		contentStream = null;
	}

	int flattenWidgets(boolean show, boolean checkState, boolean annotationsOnly) throws PDFException {
		getAnnotationList();
		int numWidgets = 0;

		if (annotations != null) {
			setEventsEnabled(false);

			boolean fireEvent = false;
			for (int i = annotations.size() - 1; i >= 0; i--) {
				PdfAnnotation anno = (PdfAnnotation) annotations.get(i);
				if (anno instanceof WidgetAnnotation) {
					// Same painting rules as the filtered overload; every widget is considered.
					if ((!(anno instanceof ListWidget) || show && (!checkState || ((ListWidget) anno).isSelected()))
							&& (anno.isPrintableFlag() || annotationsOnly) && !anno.isHidden()) {
						if (!fireEvent) {
							balanceGraphicsState();
						}
						if (anno instanceof ListWidget || anno instanceof TextWidget && ((TextWidget) anno).isMultiline()) {
							// must do a save/restore before flattening
							FieldAppearanceHelper.prepare(document.getObjectStore(), anno, document);
						}

						anno.appendAppearanceOperators(getDocument(), getPageDictionary(), resources, getContentOperators());
						numWidgets++;
					}

					removeAnnotation(anno);
					fireEvent = true;
				}
			}
			setEventsEnabled(true);

			if (fireEvent) {
				rebuildContents();
				fireEvent(new DocumentEvent(document, 6, document.indexOfPage(this)));
			}
		}

		return numWidgets;
	}

	double getPageTop() {
		// Top edge of the media box: media 0 36 612 792 gives 828.
		return mediaBox.getHeight() + mediaBox.getY();
	}

	PdfDictionary getPageDictionary() {
		return pageDict;
	}

	PdfResources getResources() {
		return resources;
	}

	/**
	 * Attaches all the annotations of this page to the given page dictionary.
	 * 
	 * @param newPage
	 *            Page dictionary that needs all the annotations.
	 */
	void setPageDict(PdfDictionary newPage) throws PDFException {
		attachPageDict(newPage, false);
	}

	void attachPageDict(PdfDictionary newPage, boolean fix) throws PDFException {
		if (annotations == null) {
			annotations = loadAnnotations();
		}

		if (annotations != null) {
			for (int i = 0; i < annotations.size(); i++) {
				PdfAnnotation anno = (PdfAnnotation) annotations.get(i);
				anno.writeActions(newPage);

				if (!(anno instanceof WidgetAnnotation)) {
					FieldAppearanceHelper.prepare(document.getObjectStore(), anno, document);
				}

				if (fix && anno instanceof WidgetAnnotation && anno.getDictionary().get("P") == null) {
					anno.getDictionary().addIndirect("P", this.pageDict);
				}
			}
		}
	}

	void exportFdfAnnotations(XrefParser xfdfParser, PdfArray array, int pgNum, Set<AnnotationPaintable> filter)
			throws PDFException {
		if (annotations != null) {

			Vector nms = new Vector(annotations.size());

			// write out all the annotations, make sure all NM objects are unique
			for (int index = 0; index < annotations.size(); index++) {
				PdfAnnotation anno = (PdfAnnotation) annotations.get(index);
				if (filter != null && !filter.contains(anno)) {
					continue;
				}

				if ((anno instanceof LinkAnnotation) || (anno instanceof WidgetAnnotation)) {
					continue;
				}

				// Works on a deep copy with references inlined, so the export shares no objects
				// with the page. P is replaced by the page number.
				PdfDictionary dict = (PdfDictionary) anno.getDictionary().deepCopy();
				dict.replaceRefsWithKey(new Hashtable<PdfObject, PdfRef>(), "P");
				dict.removeIgnoreCase("P");
				dict.put("Page", new PdfInteger(pgNum));

				// A missing NM is generated and also stored on the annotation. A repeated NM is
				// replaced on the copy only.
				if (dict.get("NM") == null) {
					String name = new String(CharUtils.newId());
					dict.put("NM", new PdfByteString(name));
					anno.setName(name);
				}
				if (nms.contains(((PdfByteString) dict.get("NM")).getText())) {
					dict.put("NM", new PdfByteString(new String(CharUtils.newId())));
				}
				nms.add(((PdfByteString) dict.get("NM")).getText());

				// The popup copy loses P and Parent. Parent is set once the annotation has been
				// registered and has a reference.
				PdfDictionary popup = (PdfDictionary) dict.get("Popup");
				if (popup != null) {
					popup = (PdfDictionary) popup.deepCopy();
					popup.removeIgnoreCase("P");
					popup.removeIgnoreCase("Parent");
					dict.addIndirect("Popup", popup);
				}

				// An in-reply-to dictionary is replaced by its NM string, so the reply names its
				// parent.
				if (dict.get("IRT") instanceof PdfDictionary) {
					PdfDictionary replyDict = (PdfDictionary) dict.get("IRT");
					if (replyDict.get("NM") instanceof PdfByteString) {
						dict.put("IRT", replyDict.get("NM"));
					}
				}

				PdfRef uniqueAnnotHash = xfdfParser.register(dict);

				if (popup != null) {
					popup.put("Parent", uniqueAnnotHash);
				}
				array.add(uniqueAnnotHash);
			}
		}
	}

	final void drawWatermark(PdfRef pgRef) throws PDFException {
		Rectangle2D cropbox = new Rectangle2D.Double(cropBox.getX(), cropBox.getY(), cropBox.getWidth(), cropBox.getHeight());

		AffineTransform transform = null;
		// Does this page need rotation?
		if (getRotation() % 360 != 0) {
			transform = CharUtils.computePageTransform(Math.toRadians(getRotation()), getScaleY(), getScaleX()).transform;

			// Needs additional translation
			if (getRotation() % 270 == 0) {
				double cX = cropbox.getCenterX() / 4;
				double cY = cropbox.getCenterY() / 4;
				double factor = -1;
				if (cX > cY) {
					factor = 1;
				}

				transform.translate(factor * cX, factor * cY);
			} else if (getRotation() % 180 == 0) {
				transform.translate(cropbox.getCenterX() / 4, cropbox.getCenterY() / 4);
			} else if (getRotation() % 90 == 0) {
				double cX = cropbox.getCenterX() / 4;
				double cY = cropbox.getCenterY() / 4;
				double factor = 1;

				if (cX > cY) {
					factor = -1;
				}

				transform.translate(factor * cX, factor * cY);
			}
			// The watermark may need to be wider than the original page
			cropbox = transform.createTransformedShape(cropbox).getBounds2D();
		}

		String gsFont = resources.getFontName(pgRef, null);

		// Sizes scale with the crop box against 612 by 792 points. A4 at 595 by 842 gives hScale
		// 0.972, vScale 1.063 and a text size of about 76.6.
		double hScale = cropbox.getWidth() / 612.0;
		double vScale = cropbox.getHeight() / 792.0;

		double textSize = 72 * Math.max(hScale, vScale);

		Rectangle2D rect1 = StandardFonts.DEFAULT.atSize((float) textSize).getStringBounds("Acme Labs", null);
		// Width of the text box turned 45 degrees: each side contributes its length over the
		// square root of 2.
		double maxWidth1 = Math.sqrt((rect1.getWidth() * rect1.getWidth()) / 2) + Math.sqrt((rect1.getHeight() * rect1.getHeight()) / 2);

		double x = (cropbox.getWidth() - maxWidth1) / 2 + Math.sqrt((rect1.getHeight() * rect1.getHeight()) / 2) - 10 * hScale
				+ cropbox.getX();
		double y = (cropbox.getHeight() - maxWidth1) / 2 + 10 * vScale + cropbox.getY();

		StringBuffer stream = new StringBuffer();
		// With marked watermarks, the output is enclosed in the marked content that
		// removeWatermark looks for, and the diagonal text is left out.
		if (Environment.useMarkedWatermark()) {
			stream.append("/WI5dtTmiNf BMC\n");
		}

		if (transform != null) {
			stream.append(transform.getScaleX() + " " + transform.getShearY() + " " + transform.getShearX() + " "
					+ transform.getScaleY() + " " + transform.getTranslateX() + " " + transform.getTranslateY() + " cm\n");
		}

		if (!Environment.useMarkedWatermark()) {
			// 0.707 is cos 45 degrees, so the text runs diagonally up to the right.
			stream.append("BT\n0.707 0.707 -0.707 0.707 " + x + " " + y + " Tm\n");
			stream.append("0 0 Td\n0.85 0.85 0.85 rg\n");
			stream.append("/" + gsFont + " " + textSize + " Tf\n");
			stream.append("(Acme Labs) Tj\n");
			stream.append("ET\n");
		}

		// add the notice line at the top of the page
		double smallTextSize = 12 * Math.max(hScale, vScale);

		Rectangle2D rect2 = StandardFonts.DEFAULT.atSize((float) smallTextSize).getStringBounds(noticeText, null);

		double noticeX = (cropbox.getWidth() - rect2.getWidth()) / 2 + cropbox.getX();
		double noticeY = cropbox.getHeight() - 20 * vScale + cropbox.getY();

		stream.append("BT\n1 0 0 1 " + noticeX + " " + noticeY + " Tm\n");
		stream.append("0 0 Td\n0 0.17 0.65 rg\n");
		stream.append("/" + gsFont + " " + smallTextSize + " Tf\n");
		stream.append("(" + noticeText + ") Tj\n");
		stream.append("ET\n");
		if (Environment.useMarkedWatermark()) {
			stream.append("EMC\n");
		}

		getContentStream().appendBytes(stream.toString().getBytes());
	}

	void rebuildContents() throws PDFException {
		List l = getContentOperators();

		// Operators from the pending drawing stream are added after the cached ones. Clearing
		// contentStream makes the next drawing call start a new stream rather than append to one
		// already folded in here.
		if (contentStream != null) {
			l.addAll(parseContentStream(contentStream));
			contentStream = null;
		}

		// All operators go into one new stream that replaces the whole Contents entry, so an array
		// of streams collapses to a single stream.
		PdfContentStream stream = new PdfContentStream();

		for (int i = 0; i < l.size(); i++) {
			((ContentOperator) l.get(i)).writeTo(stream.getWriter());
		}

		this.pageDict.addIndirect("Contents", stream);
		resetTransformCache();
		renderListCache = new SoftReference<List<GraphicsObject>>(null);
		textCache = new SoftReference<>(null);

		getDocument().invalidateFields();
		getDocument().fireDocumentEvent(new DocumentEvent(getDocument(), 18, getPageIndex()));
	}

	void balanceGraphicsState() throws PDFException {
		List l = getContentOperators();

		if (needsStateWrap(l)) {
			// wrap contents in a save/restore pair
			l.add(0, new SaveState());
			l.add(new RestoreState());
		}
	}

	private boolean needsStateWrap(List<ContentOperator> l) throws PDFException {
		// A paint operator outside any save/restore pair, or unbalanced
		// save/restore operators, require wrapping the contents
		boolean missingCheck = false;

		// Depth counts open saves. A paint at depth zero, as in "q ... Q f", or a nonzero depth at
		// the end, as in "q q ... Q", means the content must be wrapped. The scan stops at the
		// first unwrapped paint.
		int depth = 0;

		for (int i = 0; i < l.size(); i++) {
			if (l.get(i) instanceof SaveState) {
				depth++;
			} else if (l.get(i) instanceof RestoreState) {
				depth--;
			} else if (l.get(i) instanceof ContentElement && depth == 0) {
				missingCheck = true;
				break;
			}
		}

		if (!missingCheck && depth == 0) {
			return false;
		}

		return true;
	}

	final void drawImage(PdfImage img) throws PDFException {
		// draw the image on the page content stream
		String imgName = resources.getImageName(new DetachedRef(img));

		ContentStream stream = getContentStream();
		stream.append("q\n");

		// Converts pixels to points; 600 pixels at 300 dpi is 144 points.
		double scaleX = 72.0 / img.getDpiX();
		double scaleY = 72.0 / img.getDpiY();

		// Transform the coordinates system from postscript to java.
		AffineTransform imageTrans = new AffineTransform(1, 0, 0, -1, 0, getMediaBox().getHeight());
		imageTrans.scale(scaleX, scaleY);

		// The image is drawn in the unit box, scale it and flip it vertically
		imageTrans.concatenate(new AffineTransform(img.getPixelWidth(), 0.0F, 0.0F, -img.getPixelHeight(), 0.0F, img.getPixelHeight()));

		stream.appendMatrix(imageTrans, "cm");
		stream.append("/" + imgName + " Do\n" + "Q\n");
	}

	/**
	 * Draws the image over the whole page, at its resolution.
	 */
	final void drawImageXObject(ImageData data) throws PDFException {
		drawImage(data.createStream());
	}

	/**
	 * Takes a PostScript content string and applies it to this page. Will throw an exception if the document is not modifiable
	 * 
	 * @param aContent
	 *            the postscript code
	 * @param aTrackPaths
	 *            if we track the paths
	 * @throws PDFException
	 *             if the document not modifiable or an invalid PS code passed in
	 */
	public void drawPSContent(String aContent, boolean aTrackPaths) throws PDFException {
		if (!DocumentLicense.isLicensed(document) && (Diagnostics.getFlags() & 8) == 0 && !BuildInfo.isInternal()) {
			drawWatermark(((FontLoader) document.getFontContext()).getFontManager().getWatermarkFont(document.getObjectStore()));
		}

		PSContentTarget target = new PSContentTarget(this, ((FontLoader) document.getFontContext()).getFontManager(),
				getContentStream(), getPageTransform());
		target.trackPaths = aTrackPaths ? 1 : 0;

		new PSInterpreter().execute(aContent, target);
		invalidate();
	}

	void removeThumbnail() {
		pageDict.removeIgnoreCase("Thumb");
	}

	@Override
	protected WidgetAnnotation createWidget(FormField field) throws PDFException {
		WidgetAnnotation widget = super.createWidget(field);
		fireEvent(new DocumentEvent(document, 12, document.indexOfPage(this), widget));
		return widget;
	}

	private AffineTransform getRendererTransform() {
		double ht = getMediaBox().getHeight() + getMediaBox().getY();

		// convert the coordinate system to use with the renderer
		// Annotation space (y down from the media box top) is flipped back to user space, then to
		// the space of the render list, which the content processor flips about the crop box top.
		AffineTransform transform = new AffineTransform(1, 0, 0, -1, 0, getCropBox().getMaxY());
		transform.translate(0, ht);
		transform.scale(1, -1);

		return transform;
	}

	private Vector<GraphicsObject> buildRenderList() throws PDFException {
		return new PgoBuilder(this, getPageHost(), null).buildPgos(getContentOperators());
	}

	private void highlight(List<GraphicsObject> result, Shape s, Color highlight, AffineTransform transform) throws PDFException {
		Shape mapped = transform.createTransformedShape(s);
		Rectangle2D r = mapped.getBounds2D();

		for (int i = 0; i < result.size(); i++) {
			StrokeFillPgo a = (StrokeFillPgo) result.get(i);
			// Bounds are tested first, and only shapes whose bounds meet the area are highlighted.
			if (a.getBounds().intersects(r)) {
				a.highlight(mapped, highlight);
			}
		}
	}

	private void collectShapes(List<GraphicsObject> result, List<GraphicsObject> candidates) {
		for (int i = 0; i < candidates.size(); i++) {
			if (candidates.get(i) instanceof StrokeFillPgo) {
				result.add(candidates.get(i));
			} else if (candidates.get(i) instanceof FormPgo) {
				collectShapes(result, ((FormPgo) candidates.get(i)).getChildren());
			}
		}
	}

	void highlightArea(Shape s, Color highlight) throws PDFException {
		// convert the coordinate system to use with the renderer
		AffineTransform transform = getRendererTransform();
		Vector<GraphicsObject> toRender = buildRenderList();
		List<GraphicsObject> result = new ArrayList<GraphicsObject>();

		collectShapes(result, toRender);
		highlight(result, s, highlight, transform);

		rebuildContents();
	}

	PageHost getPageHost() {
		if (pageHost == null) {
			pageHost = new DefaultPageHost();
		}
		return pageHost;
	}

	private static boolean requiresModifyCheck(Page page) {
		// Form pages decide for themselves; every other page is checked.
		if (page instanceof FormPage) {
			return ((FormPage) page).needsPermissionCheck();
		}
		return true;
	}

	/**
	 * Removes the watermark marked content from the page contents. If anything is removed, a DocumentEvent indicating page contents are
	 * modified is fired.
	 * 
	 * @param fireEvent
	 *            If true and the content is already modified, the contents are rebuilt and an event is fired.
	 * @return true if anything was removed.
	 * @throws PDFException
	 */
	boolean removeWatermark(boolean fireEvent) throws PDFException {
		// With fireEvent set and the content already changed, the contents are rebuilt and
		// reported without searching for the marked block.
		if (fireEvent && isContentDirty()) {
			rebuildContents();
			getDocument().fireDocumentEvent(new DocumentEvent(getDocument(), 1, getPageIndex()));
			return true;
		}

		boolean rmConstrained = false;
		List l = getContentOperators();

		boolean canRemove = false;

		// Everything from the tagged begin-marked-content operator through the next
		// end-marked-content operator is removed. The index steps back after each removal so no
		// operator is skipped. Removal stops at the first end marker, so the block is taken to
		// hold no nested marked content.
		for (int i = 0; i < l.size(); i++) {
			Object op = l.get(i);
			if (op instanceof BeginMarkedContent && "WI5dtTmiNf".equals(((BeginMarkedContent) op).getTag())) {
				l.remove(i);
				--i;
				canRemove = true;
				rmConstrained = true;
			} else if (op instanceof EndMarkedContent && canRemove) {
				l.remove(i);
				--i;
				canRemove = false;
			} else if (canRemove) {
				l.remove(i);
				--i;
			}
		}

		if (rmConstrained) {
			rebuildContents();
			getDocument().fireDocumentEvent(new DocumentEvent(getDocument(), 1, getPageIndex()));
		}
		return rmConstrained;
	}

	/**
	 * Applies the given redaction annotation to the page content.
	 * 
	 * @param anno
	 *            Redaction annotation to apply
	 * @throws PDFException
	 *             if anything goes wrong with the operation
	 */
	private void flattenRedaction(RedactAnnotation anno) throws PDFException {
		getAnnotationList();

		if (annotations != null) {
			// An annotation not on this page is skipped without error; only a missing annotation
			// list throws.
			if (annotations.indexOf(anno) >= 0) {
				FieldAppearanceHelper.prepare(document.getObjectStore(), anno, document);

				anno.appendFormOperators(getDocument(), getPageDictionary(), resources, getContentOperators());
			}
			return;
		}
		throw new PDFException("Invalid annotation reference");
	}

	/**
	 * Applies any redaction annotations on this page. If any were applied to this page, the method returns true.
	 * 
	 * @return true if any redaction annotations were applied. If false the page was not altered.
	 * @throws PDFException
	 */
	public boolean applyRedactions() throws PDFException {
		Permissions.checkAnnotate(document);
		Permissions.checkModify(document);
		try {
			// apply the graphics state transform to the area
			AffineTransform transform = getRendererTransform();

			List<AnnotationPaintable> redactions = getRedactAnnotations();
			// No redactions leaves the page untouched.
			if (redactions.size() == 0) {
				return false;
			}

			List<GraphicsObject> shapes = new ArrayList<GraphicsObject>();
			List<GraphicsObject> xobjects = new ArrayList<GraphicsObject>();
			List<GraphicsObject> images = new ArrayList<GraphicsObject>();
			// The render list is built once, before any change, and the XObject, shape and image
			// passes all work from it. The annotations are flattened and removed last.
			sortRenderables(shapes, xobjects, images);

			redactXObjects(xobjects, redactions, transform);
			redactShapes(shapes, redactions, transform);
			redactImages(images, redactions, transform);
			// finally remove the annotations.
			removeRedactions(redactions);

			return true;
		} catch (PDFException e) {
			throw e;
		} catch (Throwable t) {
			throw new PDFException("Internal Error: " + t.getMessage(), t);
		}
	}

	private void removeRedactions(List<AnnotationPaintable> redactions) throws PDFException {
		if (redactions.isEmpty()) {
			return;
		}

		// Balanced once, then each redaction is flattened and removed, and the contents are
		// rebuilt once at the end.
		balanceGraphicsState();

		for (int i = 0; i < redactions.size(); i++) {
			flattenRedaction((RedactAnnotation) redactions.get(i));
			// remove the annotation from the page.
			removeAnnotation(redactions.get(i));
		}

		rebuildContents();
	}

	private void redactXObjects(List<GraphicsObject> xobjects, List<AnnotationPaintable> redactions, AffineTransform transform)
			throws PDFException {

		// Page indexes reported by the callback go into a set, so each changed page gets one event
		// after all XObjects are done.
		final Set<Integer> changedPages = new HashSet<Integer>();
		IndexCallback callback = new IndexCallback() {
			@Override
			public void onIndex(int index) {
				changedPages.add(new Integer(index));
			}
		};

		for (int i = 0; i < xobjects.size(); i++) {
			FormPgo s = (FormPgo) xobjects.get(i);
			List annots = new ArrayList();
			for (int j = 0; j < redactions.size(); j++) {
				RedactAnnotation a = (RedactAnnotation) redactions.get(j);
				// The bounds hold every quad in page space; getShape is relative to the bounds.
				Rectangle2D transformedBounds = transform.createTransformedShape(a.getBounds()).getBounds2D();
				if (s.getBounds().intersects(transformedBounds)) {
					annots.add(a);
				}
			}
			s.redact(annots, callback);
		}
		for (Integer i : changedPages) {
			fireEvent(new DocumentEvent(document, 1, i.intValue()));
		}
	}

	private void redactShapes(List<GraphicsObject> shapes, List<AnnotationPaintable> redactions, AffineTransform transform)
			throws PDFException {
		for (int i = 0; i < shapes.size(); i++) {
			StrokeFillPgo r = (StrokeFillPgo) shapes.get(i);
			for (int j = 0; j < redactions.size(); j++) {
				for (Shape element : ((RedactAnnotation) redactions.get(j)).getQuadShapes()) {
					// Each markup shape is mapped to renderer space and applied wherever its
					// bounds meet the shape's bounds.
					Shape p = transform.createTransformedShape(element);
					Rectangle2D transformedBounds = p.getBounds2D();
					if (r.getBounds().intersects(transformedBounds)) {
						r.redact(p);
					}
				}
			}
		}
	}

	private void redactImages(List<GraphicsObject> images, List<AnnotationPaintable> redactions, AffineTransform transform)
			throws PDFException {
		for (int i = 0; i < images.size(); i++) {
			ImagePgo image = (ImagePgo) images.get(i);
			for (int j = 0; j < redactions.size(); j++) {
				for (Shape element : ((RedactAnnotation) redactions.get(j)).getQuadPaths()) {
					// Images are redacted by the bounding rectangle of each image shape.
					Rectangle2D outBounds = transform.createTransformedShape(element).getBounds2D();
					if (image.getBounds().intersects(outBounds)) {
						image.redact(outBounds);
					}
				}
			}
		}
	}

	private void sortRenderables(List<GraphicsObject> shapes, List<GraphicsObject> xobjects, List<GraphicsObject> images,
			Vector<GraphicsObject> renderables) {
		for (int i = 0; i < renderables.size(); i++) {
			if (renderables.get(i) instanceof StrokeFillPgo) {
				shapes.add(renderables.get(i));
			} else if (renderables.get(i) instanceof FormPgo) {
				xobjects.add(renderables.get(i));
			} else if (renderables.get(i) instanceof ImagePgo) {
				images.add(renderables.get(i));
			} else if (renderables.get(i) instanceof FormPgo) {
				sortRenderables(shapes, xobjects, images, ((FormPgo) renderables.get(i)).getChildren());
			}
		}
	}

	private void sortRenderables(List<GraphicsObject> shapes, List<GraphicsObject> xobjects, List<GraphicsObject> images) throws PDFException {
		sortRenderables(shapes, xobjects, images, buildRenderList());
	}

	private List<AnnotationPaintable> getRedactAnnotations() throws PDFException {
		Vector vect = getAnnotationList();
		List<AnnotationPaintable> annots = new ArrayList<AnnotationPaintable>();
		for (int i = 0; i < vect.size(); i++) {
			if (vect.get(i) instanceof RedactAnnotation) {
				annots.add((AnnotationPaintable) vect.get(i));
			}
		}
		return annots;
	}

	/**
	 * Applies the given redaction annotation on this page.
	 * 
	 * @param annots
	 *            the redaction annotation to render to the page.
	 * @return true
	 * @throws PDFException
	 */
	public boolean applyRedaction(Redaction annots) throws PDFException {
		Permissions.checkAnnotate(document);
		Permissions.checkModify(document);
		try {
			// apply the graphics state transform to the area
			AffineTransform transform = getRendererTransform();
			List<AnnotationPaintable> ants = new ArrayList<AnnotationPaintable>(1);
			ants.add(annots);

			List<GraphicsObject> shapes = new ArrayList<GraphicsObject>();
			List<GraphicsObject> xobjects = new ArrayList<GraphicsObject>();
			List<GraphicsObject> images = new ArrayList<GraphicsObject>();
			sortRenderables(shapes, xobjects, images);

			redactXObjects(xobjects, ants, transform);
			redactShapes(shapes, ants, transform);
			redactImages(images, ants, transform);
			// finally remove the annotations.
			removeRedactions(ants);

			return true;
		} catch (PDFException e) {
			throw e;
		} catch (Throwable t) {
			throw new PDFException("Internal Error: " + t.getMessage(), t);
		}
	}

	Graphics2D createScratchGraphics() throws PDFException {
		// create a temporary page
		Page page = new FormPage(getDocument(), null, getMediaBox());
		page.setRotation(getRotation());
		page.setCropBox(getCropBox());
		return new PageGraphics(page, page.getContentStream());
	}

	void addLayerContent(Layer l, PageGraphics canvas, Vector<Undoable> calculators, boolean append) throws PDFException {
		Page page = canvas.getPage();
		PdfDictionary layerPdfDict = page.getPageDictionary();
		layerPdfDict.put("OC", ((PdfLayer) l).getDictionary());

		PdfDictionary pdfPrivateDict = new PdfDictionary();
		pdfPrivateDict.put("Private", new PdfName(l.getName()));
		pdfPrivateDict.put("LastModified", PdfUtils.toPdfDate(new Date()));

		PdfDictionary pdfCompoundDict = new PdfDictionary();
		pdfCompoundDict.put("ADBE_CompoundType", pdfPrivateDict);
		layerPdfDict.put("PieceInfo", pdfCompoundDict);

		layerPdfDict.put("LastModified", PdfUtils.toPdfDate(new Date()));

		PdfRef layerRef = getDocument().getObjectStore().register(layerPdfDict);

		// Get a name for the layer
		String name = resources.getFormName(layerRef);

		// create a dictionary describing the pieces of a layer.
		PdfDictionary bmcDict = new PdfDictionary();
		bmcDict.put("Subtype", new PdfName(l.getName()));
		bmcDict.put("Type", new PdfName("Pagination"));
		Calendar cal = Calendar.getInstance();
		bmcDict.put("QInternal", new PdfName(cal.getTime().toString() + " " + l.getName()));

		List l1 = getContentOperators();
		if (MarkedContentEdit.isNeeded(l1)) {
			MarkedContentEdit markedAnn = new MarkedContentEdit(l1);
			markedAnn.undo();

			calculators.add(markedAnn);
		}

		// With append set, the block goes to the front of the operator list and is painted before
		// existing content. Otherwise it goes at the end and paints over it.
		int insertAt = append ? 0 : l1.size();

		// The block is an Artifact marked-content operator, then the form XObject, then a closing
		// marker, in that order. removeLayer matches the Subtype entry of bmcDict and
		// removeLayerContent its QInternal entry.
		l1.add(insertAt, new MarkedContentOperator("Artifact", bmcDict));
		CatalogForm fcchars = ((FontLoader) getDocument().getFontContext()).createFormContent((PdfDictionary) page.getContentStream(),
				resources);
		OptionalContentMembership ocmd = new OptionalContentMembership((PdfDictionary) ((PdfLayer) l).getDictionary().getObject(),
				((FontLoader) getDocument().getFontContext()).getOptionalContent());
		List groups = new Vector();
		groups.add(ocmd);
		l1.add(insertAt + 1, new FormXObject(fcchars, name, groups));
		l1.add(insertAt + 2, new EndMarkedContent());

		rebuildContents();

		// The modified event is posted to the Swing event thread and runs later, not before this
		// method returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Page.this.getDocument().fireDocumentEvent(new DocumentEvent(Page.this.getDocument(), 1, Page.this.getPageIndex()));
			}
		});
	}

	boolean removeLayerContent(Object layer) throws PDFException {
		// Removes the layer content that was added to the page contents.
		boolean rmConstrained = false;
		List l = getContentOperators();

		boolean canRemove = false;

		// A block is matched by its QInternal name, which addLayerContent builds from the time and
		// the layer name, compared with layer.toString(). Form resources inside the block are
		// dropped along with its operators.
		for (int i = 0; i < l.size(); i++) {
			Object op = l.get(i);
			if (op instanceof MarkedContentOperator) {
				PdfObject inode = ((MarkedContentOperator) op).getProperties();
				if (inode instanceof PdfDictionary) {
					PdfName nm = (PdfName) ((PdfDictionary) inode).getDirect("QInternal");
					if (nm != null && nm.nameEquals(layer.toString())) {
						l.remove(i);
						--i;
						canRemove = true;
						rmConstrained = true;
					}
				}
			} else if (op instanceof EndMarkedContent && canRemove) {
				l.remove(i);
				--i;
				canRemove = false;
			} else if (canRemove) {
				if (op instanceof FormXObject) {
					resources.removeXObjectIfPresent(((FormXObject) op).getResourceName());
				}
				l.remove(i);
				--i;
			}
		}

		if (rmConstrained) {
			rebuildContents();
			getDocument().fireDocumentEvent(new DocumentEvent(getDocument(), 1, getPageIndex()));
		}
		return rmConstrained;
	}

	Undoable removeLayer(String aLayerName) throws PDFException {
		Vector calcs = new Vector();
		CompositeUndoable composite = new CompositeUndoable(calcs);

		boolean rmConstrained = false;
		List l = getContentOperators();

		boolean canRemove = false;
		// Nothing is removed here. Each edit records where its operator sits once the earlier
		// edits have run, so removing operators at 5, 6 and 7 records index 5 three times, because
		// each removal shifts the rest down by one.
		int offset = 0;

		for (int i = 0; i < l.size(); i++) {
			ContentOperator next = (ContentOperator) l.get(i);
			if (next instanceof MarkedContentOperator) {
				PdfObject inode = ((MarkedContentOperator) next).getProperties();
				if (inode instanceof PdfDictionary) {
					PdfName nm = (PdfName) ((PdfDictionary) inode).getDirect("Subtype");
					if (nm != null && nm.nameEquals(aLayerName)) {
						calcs.add(new RemoveOperatorEdit(next, l, i - offset++));
						canRemove = true;
						rmConstrained = true;
					}
				}
			} else if (next instanceof EndMarkedContent && canRemove) {
				calcs.add(new RemoveOperatorEdit(next, l, i - offset++));
				canRemove = false;
			} else if (canRemove) {
				calcs.add(new RemoveOperatorEdit(next, l, i - offset++));
				if (next instanceof FormXObject) {
					calcs.add(new ResourceNameEdit((FormXObject) next));
				}
			}
		}

		// Null when no marked content with a matching Subtype was found.
		if (rmConstrained) {
			return new LayerEdit(composite);
		}

		return null;
	}

	String resolveName(PdfDictionary pgtDict) throws PDFException {
		PdfRef pgtDictRef = pgtDict.getRef();

		// A font dictionary from another store is registered in this document's store first.
		if (pgtDictRef.getStore() != getDocument().getObjectStore()) {
			// belongs to another document
			pgtDictRef = getDocument().getObjectStore().register(pgtDict);
		}
		return resources.getFontName(pgtDictRef, null);
	}

	void ensureImageResource(ImageElement aImage) throws PDFException {
		// Check if we already own this image, or if we need to add a reference to this page
		PdfDictionary origImageDict = resources.findXObject(aImage.getResourceName());
		// Compares dictionaries by identity. If the name is unused or names another image, the
		// image is added under a new name.
		if (origImageDict == null || origImageDict != aImage.getImage().getDictionary()) {
			aImage.setResourceName(resources.getImageName(aImage.getImage().getDictionary().getRef()));
		}
	}

	String getNameOf(PdfDictionary obj) throws PDFException {
		PdfRef ref = getDocument().getObjectStore().register(obj);
		return resources.getImageName(ref);
	}

	FormField createFormField(String aName, String aType, Rectangle2D aRect, int rot) throws PDFException {
		int fieldRotation = rot + getRotation();

		AcroForm pdfForm = (AcroForm) document.getAcroForm();
		if (pdfForm == null) {
			pdfForm = document.createAcroForm();
		}

		FormField field = null;

		if (aType.equalsIgnoreCase("text") || aType.equalsIgnoreCase("TextField")) {
			field = TextFormField.create(pdfForm, null, null, aName, aRect, getPageTop(), fieldRotation);
		} else if (aType.equalsIgnoreCase("checkbox") || aType.equalsIgnoreCase("CheckBox")) {
			field = CheckBoxField.create(pdfForm, null, null, aName, aRect, getPageTop(), fieldRotation);
		} else if (aType.equalsIgnoreCase("radiobutton") || aType.equalsIgnoreCase("RadioButtonGroup")) {
			// Catch if this is a button already added to the group.
			field = (FormField) pdfForm.getField(aName);
			if (field == null) {
				field = RadioButtonField.create(pdfForm, null, null, aName, aRect, getPageTop(), fieldRotation);
			} else {
				field.addWidget(ButtonWidget.create(pdfForm, field, aRect, getPageTop(), fieldRotation));
			}
		} else if (aType.equalsIgnoreCase("listbox") || aType.equalsIgnoreCase("List")) {
			field = ListBoxField.create(pdfForm, null, null, aName, aRect, getPageTop(), fieldRotation);
		} else if (aType.equalsIgnoreCase("combobox") || aType.equalsIgnoreCase("ComboBox")) {
			field = ComboBoxField.create(pdfForm, null, null, aName, aRect, getPageTop(), fieldRotation);
		} else if (aType.equalsIgnoreCase("button") || aType.equalsIgnoreCase("PushButton")) {
			field = PushButtonField.create(pdfForm, null, null, aName, aRect, getPageTop(), fieldRotation);
		} else if (aType.equalsIgnoreCase("signature") || aType.equalsIgnoreCase("Signature")) {
			// Signature fields are added to the page here already.
			return (SignatureField) addSignatureField(aName, aRect);
		}

		// An unrecognised type gives null.
		if (field == null) {
			return null;
		}
		return field;
	}

	FormNode addFormField(String aName, String aType, Rectangle2D aRect, int rot) throws PDFException {
		FormNode field = createFormField(aName, aType, aRect, rot);

		if (field != null && !(field instanceof SignatureField) && field.getWidgets() != null && field.getWidgets().size() > 0) {
			// The last widget is the newest one, which matters for a radio group that already had
			// widgets.
			WidgetAnnotation widget = (WidgetAnnotation) field.getWidgets().get(field.getWidgets().size() - 1);
			widget.setTop(getPageTop());
			addAnnotation(widget, true);

			if (widget instanceof AbstractFieldAppearance) {
				widget.updateAppearance();
			}
		}
		return field;
	}

	void moveAnnotations(Vector<AnnotationPaintable> annots, int toLocation) throws PDFException {
		PdfObject annotObj = this.pageDict.get("Annots");
		if (annotObj != null && annotObj instanceof PdfArray) {
			PdfArray annotArray = (PdfArray) annotObj;
			for (int i = 0; i < annots.size(); i++) {
				// The annotation list and the Annots array are assumed to be in the same order, so
				// both are moved by the same index. Each annotation passed must be in the list,
				// otherwise indexOf gives -1 and the remove fails.
				int tloc = annotations.indexOf(annots.get(i));
				// Taking an item out from before the target shifts the target down one; moving A
				// to 3 in [A, B, C, D] yields [B, C, A, D]. toLocation then advances, so the next
				// moved annotation lands after this one and the given order is kept.
				if (tloc < toLocation) {
					toLocation--;
				}
				annotations.remove(tloc);
				annotations.add(toLocation, annots.get(i));
				annotArray.insert(annotArray.remove2(tloc), toLocation);
				toLocation++;
			}
		}
	}

	@Override
	protected List<ContentOperator> parseContent() throws PDFException {
		// After reparsing, the next drawing call creates and appends a new stream.
		contentStream = null;
		return super.parseContent();
	}

	@Override
	public Rectangle2D getMediaBox() {
		return super.getMediaBox();
	}

	@Override
	public Rectangle2D getCropBox() {
		return super.getCropBox();
	}

	@Override
	public Rectangle2D getArtBox() {
		return super.getArtBox();
	}

	@Override
	public Rectangle2D getTrimBox() {
		return super.getTrimBox();
	}

	@Override
	public Rectangle2D getBleedBox() {
		return super.getBleedBox();
	}

	@Override
	public void paintPage(Graphics2D g2D) {
		super.paintPage(g2D);
	}

	@Override
	public void paintPage(Graphics2D g2D, boolean paintAnnotations) {
		super.paintPage(g2D, paintAnnotations);
	}

	@Override
	public void printPage(Graphics2D g2D, PageFormat pageFormat, PrintSettings printSettings) {
		super.printPage(g2D, pageFormat, printSettings);
	}

	@Override
	public double getScaleX() {
		return super.getScaleX();
	}

	@Override
	public double getScaleY() {
		return super.getScaleY();
	}

	@Override
	public double getOriginX() {
		return super.getOriginX();
	}

	@Override
	public double getOriginY() {
		return super.getOriginY();
	}

	@Override
	public int getRotation() {
		return super.getRotation();
	}

	@Override
	public Vector<AnnotationPaintable> getAnnotationList() throws PDFException {
		return super.getAnnotationList();
	}

	protected List<AnnotationPaintable> filterAnnotations(AnnotationPredicate aFilter) throws PDFException {
		Vector<AnnotationPaintable> vAnnotations = new Vector<AnnotationPaintable>();

		for (AnnotationPaintable a : getAnnotationList()) {
			if (aFilter.accept(a)) {
				vAnnotations.add(a);
			}
		}

		return vAnnotations;
	}

	@Override
	public BufferedImage renderPageRegion(int dpi, int dataType, boolean aLowQuality) {
		return super.renderPageRegion(dpi, dataType, aLowQuality);
	}

	@Override
	public Vector<TextPositionWithContext> findText(String aSearchString, boolean caseSensitive, boolean aWholeWord)
			throws PDFException {
		return super.findText(aSearchString, caseSensitive, aWholeWord);
	}

	@Override
	public String getPageIdentifier() {
		return super.getPageIdentifier();
	}

	@Override
	public String getPageText() throws PDFException {
		return super.getPageText();
	}

	/**
	 * Removes all markup on the page
	 * 
	 * @throws PDFException
	 */
	void removeMarkups() throws PDFException {
		List<StrokeFillPgo> markups = new Vector<StrokeFillPgo>();
		collectMarkupLayers(buildRenderList(), markups);

		for (StrokeFillPgo markup : markups) {
			if (markup.isMarkup()) {
				markup.remove(new Vector<Undoable>());
			}
		}

		rebuildContents();
	}

	private void collectMarkupLayers(Vector<GraphicsObject> some, List<StrokeFillPgo> result) {
		for (GraphicsObject element : some) {
			if (element instanceof StrokeFillPgo) {
				result.add((StrokeFillPgo) element);
				continue;
			}
			if (element instanceof FormPgo) {
				collectMarkupLayers(((FormPgo) element).getChildren(), result);
			}
		}
	}

	/**
	 * Cached under a soft reference, so it is rebuilt after the collector clears it or after
	 * rebuildContents or invalidate resets it.
	 */
	synchronized List<GraphicsObject> getRenderList() throws PDFException {
		List<GraphicsObject> res = renderListCache.get();
		if (res == null) {
			res = new PgoBuilder(this, null).buildPgos(getContentOperators());
			renderListCache = new SoftReference<List<GraphicsObject>>(res);
		}
		return res;
	}

	void setVisibleLayers(List<Layer> aLayers) throws PDFException {
		// Transform the layers list to a list of references
		List layers = new Vector();
		for (Layer layer : aLayers) {
			layers.add(((PdfLayer) layer).getDictionary());
		}

		// Collects the property aliases that name any of the given layers. Operators marked with
		// those aliases are removed, then form XObjects whose content is not visible.
		List toBeDeleted = new Vector();
		PdfObject resourcesObj = pageDict.get("Resources");
		if (resourcesObj instanceof PdfDictionary) {
			PdfObject propertiesObj = ((PdfDictionary) resourcesObj).get("Properties");
			if (propertiesObj instanceof PdfDictionary) {
				Enumeration keys = ((PdfDictionary) propertiesObj).keys();
				while (keys.hasMoreElements()) {
					String alias = (String) keys.nextElement();
					PdfObject props = ((PdfDictionary) propertiesObj).getRaw(alias);
					if (props instanceof PdfRef && layers.contains(props)) {
						toBeDeleted.add(alias);
					}
				}
			}
		}

		List ops = getContentOperators();

		for (GraphicsObject ol : getRenderList()) {
			if (ol instanceof MarkedRenderable) {
				for (BeginMarkedContent marker : ((MarkedRenderable) ol).getMarkers()) {
					if (marker instanceof MarkedContentOperator) {
						PdfObject propObj = ((MarkedContentOperator) marker).getProperties();
						if (propObj instanceof PdfName && toBeDeleted.contains(((PdfName) propObj).getValue())) {
							ops.remove(ol.getOperator());
						}
					}
				}
			}
		}

		for (Iterator it = ops.iterator(); it.hasNext();) {
			ContentOperator op = (ContentOperator) it.next();
			if (op instanceof FormXObject && !((FormXObject) op).getContent().isVisible()) {
				it.remove();
			}
		}
		rebuildContents();
		invalidate();
	}

	void maskContent(Color color, ProgressTracker progress) throws PDFException {
		maskContent(color, getRenderList(), progress);
		rebuildContents();
	}

	private void maskContent(Color aMaskColor, List<GraphicsObject> vObjs, ProgressTracker aPMonitor) throws PDFException {
		for (int i = 0; i < vObjs.size(); i++) {
			// Progress is reported before each object is recoloured.
			aPMonitor.progress(i, vObjs.size(), true);
			vObjs.get(i).setColor(aMaskColor, this);
		}
	}

	public boolean hasSignatureFields() throws PDFException {
		List vect = getAnnotationList();
		for (int i = 0; i < vect.size(); i++) {
			if (vect.get(i) instanceof WidgetAnnotation && ((WidgetAnnotation) vect.get(i)).getAnnotation() instanceof SignatureField) {
				return true;
			}
		}

		return false;
	}

	int nextMarkedContentId() throws PDFException {
		List l = getContentOperators();
		Set<Integer> markerSet = new HashSet<Integer>();
		for (ContentOperator op : (List<ContentOperator>) l) {
			if (op instanceof MarkedContentOperator) {
				PdfObject propNode = ((MarkedContentOperator) op).getProperties();
				if (propNode instanceof PdfDictionary) {
					PdfObject mcid = ((PdfDictionary) propNode).get("MCID");
					if (mcid instanceof PdfInteger) {
						markerSet.add(((PdfInteger) mcid).intValue());
					}
				}
			}
		}

		// Smallest non-negative MCID not in use: with 0, 1 and 3 taken it returns 2, and with none
		// taken 0.
		int j;
		for (j = 0; markerSet.contains(j); j++) {
		}

		return j;
	}

	@Override
	public Vector<TextPositionWithContext> findText(String aSearchString) throws PDFException {
		return super.findText(aSearchString);
	}

	/**
	 * Returns an object describing this page.
	 * 
	 * @return the page properties
	 * @throws PDFException
	 */
	public PageProperties getPageInfo() throws PDFException {
		Permissions.checkExtract(parentDocument);
		return new PageProperties(this);
	}

	@Override
	protected AffineTransform getInitialTransform() {
		return super.getInitialTransform();
	}

	private class DefaultPageHost implements PageHost {
		private boolean populated = false;

		@Override
		public void collectRenderPaths(Vector<GraphicsObject> result, Vector<Undoable> undoables) {
			// Reordering runs once until reset. After a failure it is logged and populated stays
			// false, so the next call tries again.
			if (!populated) {
				try {
					PgoReorderer.reorderPgos((Vector) Page.this.getContentOperators(), result, undoables);
					populated = true;
				} catch (PDFException e) {
					Diagnostics.log(e);
				}
			}
		}

		@Override
		public Shape getPageBounds() {
			return new Rectangle2D.Double(Page.this.cropBox.getX(), Page.this.cropBox.getY(), Page.this.cropBox.getWidth(),
					Page.this.cropBox.getHeight());
		}

		@Override
		public PdfDictionary getPageDictionary() {
			return Page.this.getPageDictionary();
		}

		@Override
		public String getResourceName(PdfRef ref) throws PDFException {
			return Page.this.resources.getImageName(ref);
		}

		@Override
		public PdfDocument getDocument() {
			return Page.this.getDocument();
		}

		@Override
		public void refresh() throws PDFException {
			Page.this.rebuildContents();
		}

		@Override
		public void registerName(String name) throws PDFException {
			Page.this.resources.reserveName(name);
		}

		@Override
		public String getNameForRef(PdfStream ref) throws PDFException {
			PdfRef pref = Page.this.document.getObjectStore().register(ref);
			return Page.this.resources.getImageName(pref);
		}

		@Override
		public void reset() {
			populated = false;
		}

		@Override
		public AffineTransform getInitialTransform() {
			return Page.this.getInitialTransform();
		}
	}

	private class ResourceNameEdit implements Undoable {

		private FormXObject marker;

		public ResourceNameEdit(FormXObject marker) {
			this.marker = marker;
		}

		@Override
		public void undo() throws PDFException {
			Page.this.resources.removeXObjectIfPresent(marker.getResourceName());
		}

		@Override
		public void redo() throws PDFException {
			// Redo registers the form again and may be issued a different name, so the marker
			// takes whatever name comes back.
			PdfDictionary pdfProps = marker.getContent().getDictionary();
			PdfRef propsRef = Page.this.getDocument().getObjectStore().register(pdfProps);
			String name = Page.this.resources.getFormName(propsRef);
			marker.setResourceName(name);
		}

		@Override
		public void setValue(String value) {
		}

		@Override
		public String getValue() {
			return null;
		}
	}

	private class LayerEdit extends UndoableWrapper {

		public LayerEdit(Undoable editorComposite) {
			super(editorComposite);
		}

		@Override
		public void undo() throws PDFException {
			// The wrapped edits only change the operator list, so contents are rebuilt after each
			// undo and redo.
			super.undo();
			// fire a document modified event so the change is picked up
			Page.this.rebuildContents();
			Page.this.getDocument().fireDocumentEvent(new DocumentEvent(Page.this.getDocument(), 1, Page.this.getPageIndex()));
		}

		@Override
		public void redo() throws PDFException {
			super.redo();
			// fire a document modified event so the change is picked up
			Page.this.rebuildContents();
			Page.this.getDocument().fireDocumentEvent(new DocumentEvent(Page.this.getDocument(), 1, Page.this.getPageIndex()));
		}
	}

	interface WidgetFilter {
		boolean accepts(WidgetAnnotation widget);
	}
}
