/*
 * Models one page for reading and display. The constructor resolves the boxes, rotation and
 * resources from the page dictionary and the page tree; everything else is computed on demand.
 * Content is parsed once into an operator list that rendering and text extraction share, and text
 * positions are held under a soft reference and rebuilt after memory pressure or forgetContent.
 * Rendering, printing and image output all go through paint, which maps user space to display
 * space with one cached transform and then draws the content and annotations. Annotations are
 * loaded once: form widgets are taken from the document's AcroForm, and replies are linked to
 * their parents.
 */
package com.solvalio.catalog;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.annotation.PdfAnnotation;
import com.solvalio.pdf.annotation.TextAnnotation;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.content.OperatorCollector;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.RenderHints;
import com.solvalio.pdf.content.operators.ContentElement;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.font.AcroForm;
import com.solvalio.pdf.font.FormField;
import com.solvalio.pdf.form.FormNode;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.page.BasePage;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.ContentReader;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.support.PermissionUtil;
import com.solvalio.pdf.support.StreamSequence;
import com.solvalio.pdf.text.TextUtil;
import com.solvalio.util.Diagnostics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The read side of a page: its dictionary, boxes and rotation, its parsed content, rendering,
 * text and annotation list. Display space, used by rendering, text positions and annotations, has
 * its origin at the top left of the rotated crop box, y down, in points.
 */
public abstract class PageInfo implements BasePage {
	/**
	 * Its pages list supplies this page's index, so a page missing from that list has index -1.
	 */
	protected BaseDocument parentDocument;
	protected PdfDictionary pageDict;
	/**
	 * Fonts and resource dictionaries used to parse and render the content.
	 */
	protected PdfResources resources;
	protected Rectangle2D mediaBox;
	protected Rectangle2D cropBox;
	/**
	 * Always 0, 90, 180 or 270 after the reading constructor.
	 */
	protected int rotation;
	/**
	 * Loaded on first use; null until then.
	 */
	protected Vector<AnnotationPaintable> annotations;
	/**
	 * Cleared whenever the content is reparsed or forgotten, so positions from older operators are
	 * not returned after those calls.
	 */
	protected SoftReference<Vector<TextPosition>> textCache = new SoftReference<Vector<TextPosition>>(null);
	/**
	 * The notice line of the demo watermark.
	 */
	protected String noticeText = "Examplesoft PDF SDK - Demo Version";

	/**
	 * Parsed content, null until first requested; a non-null value also marks the content as
	 * dirty.
	 */
	private List<ContentOperator> operators;
	/**
	 * Cached user-to-display transform; any code that changes the boxes or the rotation must clear
	 * it with resetTransformCache.
	 */
	private AffineTransform userSpaceTransform;

	/**
	 * Leaves the dictionary, boxes and resources unset, for subclasses that fill them in
	 * themselves.
	 */
	protected PageInfo(BaseDocument doc) {
		this.parentDocument = doc;
	}

	/**
	 * Reads the page from its dictionary. MediaBox, CropBox, Rotate and Resources may be inherited
	 * from the Pages nodes above it.
	 */
	protected PageInfo(BaseDocument doc, PdfDictionary dict, PageTreeWalker walker) throws PDFException {
		this(doc);
		this.pageDict = dict;
		// Without a usable MediaBox the page is US Letter, 612 by 792 points.
		mediaBox = toBox(getInherited(walker, "MediaBox"), new Rectangle2D.Double(0, 0, 612, 792));
		cropBox = toBox(getInherited(walker, "CropBox"), mediaBox);
		// The visible area is the part of the crop box inside the media box.
		if (cropBox != mediaBox && cropBox.intersects(mediaBox)) {
			cropBox = cropBox.createIntersection(mediaBox);
		} else {
			cropBox = (Rectangle2D) mediaBox.clone();
		}
		PdfObject rot = getInherited(walker, "Rotate");
		// Rotate must be a multiple of 90; any other value counts as none.
		rotation = rot == null || rot.intValue() % 90 != 0 ? 0 : ((rot.intValue() % 360) + 360) % 360;
		// Inheritance is applied only when the page lacks its own Resources but an ancestor has
		// them, and it runs before the PdfResources object is built from the dictionary.
		if (dict.getResolved("Resources") == null && getInherited(walker, "Resources") != null) {
			PdfResources.inheritResources(dict);
		}
		resources = new PdfResources(dict);
	}

	private PdfObject getInherited(PageTreeWalker walker, String key) throws PDFException {
		// Lookup order is the page itself, then the walker's inherited values, then the Parent
		// chain.
		PdfObject value = pageDict.getResolved(key);
		if (value == null && walker != null) {
			value = walker.getInherited(key);
		}
		// A page made outside a page tree walk still has its Parent chain; depth is bounded
		// against loops.
		PdfDictionary node = pageDict;
		// At most 64 parents are visited; a deeper or looping chain yields null.
		for (int depth = 0; value == null && node != null && depth < 64; depth++) {
			PdfObject parent = node.getResolved("Parent");
			node = parent instanceof PdfDictionary ? (PdfDictionary) parent : null;
			if (node != null) {
				value = node.getResolved(key);
			}
		}
		return value;
	}

	private static Rectangle2D toBox(PdfObject box, Rectangle2D fallback) throws PDFException {
		// Anything other than a four-element array falls back.
		if (box instanceof PdfArray && ((PdfArray) box).size() == 4) {
			// Corners may come in any order; an empty box counts as none.
			Rectangle2D r = PdfUtils.toRectangle((PdfArray) box);
			// A rectangle at x 612 with width -612 becomes x 0 with width 612.
			if (r.getWidth() != 0 && r.getHeight() != 0)
				return new Rectangle2D.Double(Math.min(r.getX(), r.getMaxX()), Math.min(r.getY(), r.getMaxY()), Math.abs(r.getWidth()),
						Math.abs(r.getHeight()));
		}
		return fallback;
	}

	public PdfDictionary getPageDict() {
		return pageDict;
	}

	public int getPageIndex() {
		// Searches the document's list on every call; -1 when the page is not listed.
		return parentDocument.pages.indexOf(this);
	}

	public int getIndex() {
		return getPageIndex();
	}

	/**
	 * 1-based.
	 */
	public int getPageNumber() {
		// Gives 0 for a page that is not in the document's list.
		return getPageIndex() + 1;
	}

	/**
	 * The object reference of the page dictionary ("12 0 R"), or its index for a page not yet in a
	 * file.
	 */
	public String getPageIdentifier() {
		PdfRef ref = pageDict.getRef();
		return ref != null ? ref.toString() : String.valueOf(getPageIndex());
	}

	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	public Rectangle2D getCropBox() {
		return cropBox;
	}

	/**
	 * The box the page is shown with: the crop box.
	 */
	public Rectangle2D getBox() {
		return cropBox;
	}

	/**
	 * The media box, the area content is laid out on.
	 */
	public Rectangle2D getBounds() {
		return mediaBox;
	}

	public Rectangle2D getArtBox() {
		return getBox("ArtBox");
	}

	public Rectangle2D getTrimBox() {
		return getBox("TrimBox");
	}

	public Rectangle2D getBleedBox() {
		return getBox("BleedBox");
	}

	/**
	 * Art, trim and bleed boxes default to the crop box.
	 */
	private Rectangle2D getBox(String key) {
		// A malformed box is logged and the crop box is used instead, so these getters never
		// throw.
		try {
			return toBox(pageDict.getResolved(key), cropBox);
		} catch (PDFException e) {
			Diagnostics.log(e);
			return cropBox;
		}
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Width of the page as displayed (its crop box, turned by the rotation), in points.
	 */
	public double getPageWidth() {
		return CharUtils.computePageTransform(Math.toRadians(getRotation()), getScaleY(), getScaleX()).size.getX();
	}

	public double getPageHeight() {
		return CharUtils.computePageTransform(Math.toRadians(getRotation()), getScaleY(), getScaleX()).size.getY();
	}

	/**
	 * The resources of the page, or null when it has no resource dictionary.
	 */
	public PdfResources getFontCache() {
		// Callers must handle null for a page without resources.
		return resources == null || resources.getResources() == null ? null : resources;
	}

	/**
	 * Width of the crop box, in points.
	 */
	public double getScaleX() {
		return cropBox.getWidth();
	}

	/**
	 * Height of the crop box, in points.
	 */
	public double getScaleY() {
		return cropBox.getHeight();
	}

	public double getOriginX() {
		return cropBox.getX();
	}

	public double getOriginY() {
		return cropBox.getY();
	}

	/**
	 * The transform from user space to display space.
	 */
	public AffineTransform getUserSpaceTransform() {
		if (userSpaceTransform == null) {
			AffineTransform t = CharUtils.computePageTransform(Math.toRadians(getRotation()), getScaleY(), getScaleX()).transform;
			// Crop box coordinates become relative to its own corner: with origin 50 50, user
			// point 50 50 moves to 0 0 before the page transform is applied.
			t.translate(-getOriginX(), -getOriginY());
			userSpaceTransform = t;
		}
		// A copy, so callers can concatenate onto it without altering the cache.
		return new AffineTransform(userSpaceTransform);
	}

	/**
	 * From display space back to user space, for painting a watermark over a render.
	 */
	protected AffineTransform getWatermarkTransform() {
		try {
			return getUserSpaceTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			// Falls back to the identity transform rather than failing.
			return new AffineTransform();
		}
	}

	protected AffineTransform getInitialTransform() {
		return getUserSpaceTransform();
	}

	/**
	 * The transform text positions are given in (user to display space).
	 */
	AffineTransform getPageTransform() {
		return getUserSpaceTransform();
	}

	/**
	 * To be called after the boxes or rotation change; the next getUserSpaceTransform rebuilds the
	 * transform.
	 */
	protected void resetTransformCache() {
		userSpaceTransform = null;
	}

	protected FontLoader getFontLoader() {
		return (FontLoader) parentDocument.getLayerContext();
	}

	// --------------------------------------------------------------------------
	// content

	/**
	 * The parsed operators of the page content. The list is the page's own: changes to it are
	 * written back by rebuilding the contents.
	 */
	public List<ContentOperator> getContentOperators() throws PDFException {
		// Parsed only once; later calls return the same list, including any edits made to it.
		if (operators == null) {
			operators = parseContent();
		}
		return operators;
	}

	/**
	 * The page content as one element (the operator list), for content processors.
	 */
	public ContentElement getContent() throws PDFException {
		// Relies on the list from OperatorCollector being a ContentElement; any other list type
		// fails this cast.
		return (ContentElement) getContentOperators();
	}

	/**
	 * Forgets the parsed operators and text: drawing has changed the content under them.
	 */
	public void forgetContent() {
		// Needed after writing to the content, so the next read parses it again.
		operators = null;
		textCache = new SoftReference<Vector<TextPosition>>(null);
	}

	/**
	 * True once the operator list has been handed out, so it may differ from the stored contents.
	 */
	protected boolean isContentDirty() {
		// A page whose operators were only read, for example for rendering, also counts as dirty.
		return operators != null;
	}

	protected List<ContentOperator> parseContent() throws PDFException {
		// Cleared first, because positions built from the previous operators would no longer
		// match.
		textCache = new SoftReference<Vector<TextPosition>>(null);
		List<PdfStream> streams = new ArrayList<PdfStream>();
		PdfObject contents = pageDict.getResolved("Contents");
		// Contents may be one stream or an array of streams; entries that are not streams are
		// skipped, and a missing Contents gives no streams at all.
		if (contents instanceof PdfStream) {
			streams.add((PdfStream) contents);
		} else if (contents instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) contents).size(); i++) {
				PdfObject o = ((PdfArray) contents).getResolved(i);
				if (o instanceof PdfStream) {
					streams.add((PdfStream) o);
				}
			}
		}
		return parse(streams);
	}

	/**
	 * The operators of one stream, parsed with this page's resources.
	 */
	protected List<ContentOperator> parseContentStream(PdfStream stream) throws PDFException {
		List<PdfStream> streams = new ArrayList<PdfStream>();
		streams.add(stream);
		return parse(streams);
	}

	private List<ContentOperator> parse(List<PdfStream> streams) throws PDFException {
		OperatorCollector collector = new OperatorCollector(resources, getFontLoader(), null);
		// The streams are read in order as one input.
		ContentReader reader = new ContentReader(new StreamSequence(streams));
		try {
			collector.parse(reader);
		} finally {
			// The reader is closed even when parsing throws; a failure to close is only logged and
			// does not hide the parse result.
			try {
				reader.close();
			} catch (IOException e) {
				Diagnostics.log(e);
			}
		}
		return collector.getOperators();
	}

	/**
	 * Paints the content on the target, whose graphics are in user space.
	 */
	protected void renderContent(RenderContext target) throws PDFException {
		Graphics2D g = target.graphics;
		Shape clip = g.getClip();
		// Clipping to the crop box in user space keeps content outside the visible area from
		// showing; the caller's clip is restored afterwards.
		g.clip(cropBox);
		try {
			// the page's resources tell the renderer which optional content is hidden
			target.setResources(resources, getFontLoader());
			target.render(getContentOperators());
		} finally {
			g.setClip(clip);
		}
	}

	/**
	 * Paints the annotations on the target, whose graphics are in user space.
	 * 
	 * @param printing
	 *            paint as for printing (only printable annotations)
	 * @param comments
	 *            include markup annotations (all but widgets and links)
	 * @param widgets
	 *            include form field widgets
	 */
	protected void renderAnnotations(RenderContext target, boolean printing, boolean comments, boolean widgets) throws PDFException {
		Vector<AnnotationPaintable> list = getAnnotationList();
		// Works on a copy, so the flip below does not leak into the caller's graphics.
		Graphics2D g = (Graphics2D) target.graphics.create();
		try {
			// Annotations are laid out top down from the media box top.
			g.translate(0, mediaBox.getMaxY());
			// Flipping about the media box top turns an annotation y measured down from that top
			// into user space: 0 becomes 792 on a 792-point page.
			g.scale(1, -1);
			for (int i = 0; i < list.size(); i++) {
				AnnotationPaintable a = list.get(i);
				boolean widget = a instanceof WidgetAnnotation;
				// Widgets follow the widgets flag alone; links are drawn even when comments are
				// off; every other annotation needs comments.
				if (widget ? !widgets : !comments && !(a instanceof LinkAnnotation)) {
					continue;
				}
				if (printing) {
					// Each annotation decides from its own flags whether it prints or shows.
					a.printIfAllowed(g);
				} else {
					a.paintIfVisible(g);
				}
			}
		} finally {
			g.dispose();
		}
	}

	/**
	 * Paints the page and its annotations in display space.
	 */
	public void paintPage(Graphics2D g2D) {
		paintPage(g2D, true);
	}

	public void paintPage(Graphics2D g2D, boolean paintAnnotations) {
		// The screen path: printing is false, so annotations use their visibility flags rather
		// than their print flags.
		paint(g2D, paintAnnotations, false);
	}

	private void paint(Graphics2D g2D, boolean paintAnnotations, boolean printing) {
		Graphics2D g = (Graphics2D) g2D.create();
		try {
			// Maps user space onto the caller's display space, which renderContent and
			// renderAnnotations both expect.
			g.transform(getUserSpaceTransform());
			RenderContext target = new RenderContext(g);
			target.setPrinting(printing);
			renderContent(target);
			if (paintAnnotations) {
				renderAnnotations(target, printing, PDFRenderHints.isRenderComments(), true);
			}
		} catch (PDFException e) {
			// Drawing stops at the failure, and the exception is logged rather than thrown.
			Diagnostics.log(e);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Prints the page into the imageable area of the page format. The page is shrunk to fit when
	 * the settings ask for it (or are null), centred when asked, and turned a quarter when that
	 * fits the paper better and auto rotation is on.
	 */
	public void printPage(Graphics2D g2D, PageFormat pageFormat, PrintSettings printSettings) {
		Graphics2D g = (Graphics2D) g2D.create();
		try {
			AffineTransform t = getUserSpaceTransform();
			Rectangle2D bounds = t.createTransformedShape(cropBox).getBounds2D();
			double w = bounds.getWidth();
			double h = bounds.getHeight();
			double iw = pageFormat.getImageableWidth();
			double ih = pageFormat.getImageableHeight();
			g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			// A 612 by 792 page on a 720 by 540 landscape area is a portrait page on landscape
			// paper, so the graphics turn a quarter and iw and ih swap to 540 and 720.
			if (printSettings != null && printSettings.isAutoRotate() && (w > h) != (iw > ih)) {
				g.translate(iw, 0);
				g.rotate(Math.PI / 2);
				double swap = iw;
				iw = ih;
				ih = swap;
			}
			double scale = 1;
			if (printSettings == null || printSettings.isShrinkToMargins()) {
				// Never enlarges; in that example the scale is min(1, 540/612, 720/792), about
				// 0.882.
				scale = Math.min(1, Math.min(iw / w, ih / h));
			}
			if (printSettings == null || printSettings.isCenterInPage()) {
				// Centres the scaled page: in the example (540 - 540)/2 = 0 across and (720 -
				// 698.8)/2, about 10.6, down.
				g.translate((iw - w * scale) / 2, (ih - h * scale) / 2);
			}
			g.scale(scale, scale);
			// Clips in page units after scaling, so nothing outside the page reaches the paper.
			g.clip(new Rectangle2D.Double(0, 0, w, h));
			// Annotations print unless the settings turn them off; null settings print them.
			paint(g, printSettings == null || printSettings.isPrintAnnotations(), true);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Renders the whole page at the given resolution into an image of the given BufferedImage
	 * type, over white, as the page images are: with the library's rendering hints (fast ones
	 * when aLowQuality is set) and the document's watermark.
	 */
	public BufferedImage renderPageRegion(int dpi, int dataType, boolean aLowQuality) {
		// At 72 points per inch, 96 dpi gives a scale of 1.333 and turns a 612 by 792 page into an
		// 816 by 1056 image.
		double scale = dpi / 72.0;
		AffineTransform t = getUserSpaceTransform();
		Rectangle2D bounds = t.createTransformedShape(cropBox).getBounds2D();
		// Rounded up and never below 1 pixel, since BufferedImage rejects a zero size.
		int w = Math.max(1, (int) Math.ceil(bounds.getWidth() * scale));
		int h = Math.max(1, (int) Math.ceil(bounds.getHeight() * scale));
		BufferedImage image = new BufferedImage(w, h, dataType);
		Graphics2D g = new RenderContext(image).graphics;
		if (aLowQuality) {
			g.setRenderingHint(RenderHints.KEY_QUALITY, RenderHints.VALUE_FAST);
		}
		g.setColor(Color.white);
		// A new image starts black or transparent depending on its type, so it is filled white
		// before painting.
		g.fillRect(0, 0, w, h);
		g.scale(scale, scale);
		paint(g, true, false);
		// The watermark is drawn after the page, in display points, so it lies over the content
		// and annotations.
		if (parentDocument.getWatermark() != null) {
			parentDocument.getWatermark().drawWatermark(g, 0, getPageIndex(), (int) getPageWidth(), (int) getPageHeight());
		}
		g.dispose();
		return image;
	}

	// --------------------------------------------------------------------------
	// text

	/**
	 * The glyph runs of the page, in display space, kept while memory allows.
	 */
	public Vector<TextPosition> getTextPositions() throws PDFException {
		// The soft reference may have been cleared by the garbage collector; the positions are
		// then rebuilt from the operator list.
		Vector<TextPosition> positions = textCache.get();
		if (positions == null) {
			positions = TextUtil.getTextPositions(getContentOperators(), resources, getFontLoader(), getUserSpaceTransform(),
					getPageNumber());
			textCache = new SoftReference<Vector<TextPosition>>(positions);
		}
		// A copy, since callers replace entries.
		return new Vector<TextPosition>(positions);
	}

	public String getText() throws PDFException {
		return TextUtil.getText(getTextPositions());
	}

	/**
	 * The page text, when the document's permissions allow extracting it.
	 */
	public String getPageText() throws PDFException {
		// The permission check runs before any text is built.
		PermissionUtil.checkExtractPermission(parentDocument);
		return getText();
	}

	/**
	 * The page text, or null when the page has none.
	 */
	public String extractText() throws PDFException {
		String text = getPageText();
		return text == null || text.length() == 0 ? null : text;
	}

	public Vector<TextPosition> getWordPositions(String delimiters) throws PDFException {
		return TextUtil.getWordPositions(getTextPositions(), delimiters);
	}

	public Vector<TextPosition> searchText(String aString, boolean caseSensitive, boolean aWholeWord) throws PDFException {
		return TextUtil.search(getTextPositions(), aString, caseSensitive, aWholeWord);
	}

	public Vector<TextPositionWithContext> findText(String aSearchString) throws PDFException {
		return findText(aSearchString, false, false);
	}

	public Vector<TextPositionWithContext> findText(String aSearchString, boolean caseSensitive, boolean aWholeWord)
			throws PDFException {
		return TextUtil.find(getTextPositions(), aSearchString, caseSensitive, aWholeWord);
	}

	/**
	 * The text between two points of display space.
	 */
	public TextSelection selectText(Point2D aStart, Point2D anEnd) throws PDFException {
		return TextUtil.select(getTextPositions(), aStart, anEnd);
	}

	/**
	 * The text inside an area of display space.
	 */
	public TextSelection selectText(Rectangle2D aBoundingBox) throws PDFException {
		return TextUtil.select(getTextPositions(), aBoundingBox);
	}

	// --------------------------------------------------------------------------
	// annotations

	public abstract void addAnnotation(AnnotationPaintable anAnnotation) throws PDFException;

	public Vector<AnnotationPaintable> getAnnotationList() throws PDFException {
		// Loaded once; the same vector is then returned and shared by rendering, selection and any
		// code that adds to it.
		if (annotations == null) {
			annotations = loadAnnotations();
		}
		return annotations;
	}

	public List<AnnotationPaintable> getAnnotations() throws PDFException {
		return getAnnotationList();
	}

	/**
	 * Builds the annotations of the Annots array. Widgets of the document form are taken from
	 * their fields; a popup is held by its parent annotation and is not listed on its own.
	 */
	protected Vector<AnnotationPaintable> loadAnnotations() throws PDFException {
		Vector<AnnotationPaintable> list = new Vector<AnnotationPaintable>();
		PdfObject annots = pageDict.getResolved("Annots");
		// A page without an Annots array gets an empty list, never null.
		if (!(annots instanceof PdfArray)) {
			return list;
		}
		PdfArray array = (PdfArray) annots;
		// Each annotation gets the media box top so it can convert PDF y into the page's top-down
		// space.
		double top = mediaBox.getMaxY();
		for (int i = 0; i < array.size(); i++) {
			PdfObject o = array.getResolved(i);
			if (!(o instanceof PdfDictionary)) {
				continue;
			}
			PdfDictionary dict = (PdfDictionary) o;
			PdfObject subtype = dict.getResolved("Subtype");
			// Only popups with a Parent are skipped; a lone popup is loaded like any other
			// annotation.
			if (subtype != null && subtype.equalsName("Popup") && dict.getResolved("Parent") != null) {
				continue;
			}
			try {
				// A widget that is not found in the form, or that has no object reference, falls
				// through to the generic annotation factory.
				WidgetAnnotation widget = subtype != null && subtype.equalsName("Widget") ? findWidget(dict) : null;
				if (widget != null) {
					// A widget is read in PDF space; the page flips it to its own space.
					widget.setTop(top);
					addWidget(list, widget);
				} else {
					PdfAnnotation annot = PdfAnnotation.fromDictionaryPublic(dict, getFontLoader(), parentDocument.getActionHandler(),
							top);
					if (annot != null) {
						// Ties the annotation to this page; the widget branch does not do this.
						annot.setPageInfo(this);
						list.add(annot);
					}
				}
			} catch (PDFException e) {
				// One broken annotation does not hide the others.
				Diagnostics.log(e);
			}
		}
		// Runs after the whole list is built, so a reply can find a parent that comes later in
		// Annots.
		linkReplies(list);
		return list;
	}

	/**
	 * A reply (IRT) is linked to the annotation of this page it answers; a text reply with a
	 * state also joins that annotation's review or marked group.
	 */
	private static void linkReplies(Vector<AnnotationPaintable> list) throws PDFException {
		// Compares every annotation with every other, so the cost grows with the square of the
		// count; a reply whose parent is on another page stays unlinked.
		for (AnnotationPaintable ap : list) {
			PdfAnnotation a = (PdfAnnotation) ap;
			if (a.getIrtDictionary() == null)
				continue;
			for (AnnotationPaintable pp : list) {
				PdfAnnotation p = (PdfAnnotation) pp;
				// Parents are matched by dictionary identity, not by equal content.
				if (p.getDictionary() != a.getIrtDictionary())
					continue;
				a.setInReplyToQuiet(p, !a.isGroupReplyFlag());
				p.addChild(a);
				if (a instanceof TextAnnotation && ((TextAnnotation) a).getState() != null) {
					PdfObject model = a.getDictionary().getResolved("StateModel");
					// Replies without a StateModel join the Marked group.
					p.addRelatedReply(model == null ? "Marked" : model.asString(), a);
				}
			}
		}
	}

	private WidgetAnnotation findWidget(PdfDictionary dict) throws PDFException {
		AcroForm form = getAcroForm();
		PdfRef ref = dict.getRef();
		if (form == null || ref == null) {
			return null;
		}
		Vector<FormNode> fields = form.getFields();
		for (int i = 0; i < fields.size(); i++) {
			// Matches by object and generation number; the first matching field wins.
			WidgetAnnotation w = FormField.findWidget(fields.get(i), ref.getObjectNumber(), ref.getGeneration());
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/**
	 * A hook subclasses can override to act when a widget is listed.
	 */
	protected void addWidget(Vector<AnnotationPaintable> vAnnots, WidgetAnnotation widget) {
		vAnnots.add(widget);
	}

	protected AcroForm getAcroForm() throws PDFException {
		return (AcroForm) parentDocument.getForm();
	}

	/**
	 * Places the newest widget of the field on this page.
	 */
	protected WidgetAnnotation createWidget(FormField field) throws PDFException {
		Vector<AnnotationPaintable> widgets = field.getWidgets();
		// The field must have at least one widget; the last one is taken as the newest.
		WidgetAnnotation widget = (WidgetAnnotation) widgets.get(widgets.size() - 1);
		// Adding only when the widget is absent keeps it from being listed twice; on a
		// DefaultPage, addAnnotation throws.
		if (getAnnotationList().indexOf(widget) < 0) {
			addAnnotation(widget);
		}
		return widget;
	}

	/**
	 * The annotations that can be selected: the visible ones, widgets only when asked.
	 */
	public Object selectAllAnnotations(boolean selectWidgets) throws PDFException {
		Vector<AnnotationPaintable> result = new Vector<AnnotationPaintable>();
		for (AnnotationPaintable a : getAnnotationList()) {
			// Hidden annotations are left out even when widgets are wanted.
			if (!a.isHidden() && (selectWidgets || !(a instanceof WidgetAnnotation))) {
				result.add(a);
			}
		}
		// Declared as Object, though the value is always a Vector of annotations.
		return result;
	}
}
