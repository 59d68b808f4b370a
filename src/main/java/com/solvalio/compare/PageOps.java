/*
 * Static helpers that forward page-level operations to a RenderContext, giving callers one place
 * for a page's drawing, text, widgets, annotations, rendering and output. Nearly every method
 * delegates one to one. The exceptions reach the document store for resources, clear a thumbnail
 * while checking for it, chain close and flush, wrap a page dictionary in a new context, or fix an
 * argument the caller cannot choose. The class has no fields and keeps no state of its own.
 */
package com.solvalio.compare;

import com.solvalio.compare.path.edit.EditContext;
import com.solvalio.compare.path.edit.EditItem;
import com.solvalio.compare.support.OutlineNode;
import com.solvalio.compare.support.PageTransform;
import com.solvalio.core.navigation.ItemFilter;
import com.solvalio.core.navigation.NavigationInfo;
import com.solvalio.core.text.TextItem;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.ResizePageOptions;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.common.PageContent;
import com.solvalio.pdf.common.PaintOptions;
import com.solvalio.pdf.content.TextObject;
import com.solvalio.pdf.content.annotation.AnnotationEntry;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.widget.WidgetItem;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.output.target.OutputTarget;
import com.solvalio.pdf.storage.document.AnnotationContext;
import com.solvalio.pdf.storage.document.DocumentStore;
import com.solvalio.pdf.storage.document.ResourceStore;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class PageOps {

	public static PdfDictionary getPageBox (RenderContext ctx) {
		return ctx.getDictionary();
	}

	public static AnnotationContext getPageInfo (RenderContext ctx) {
		return ctx.getAnnotationContext();
	}

	public static ResourceStore getPageResources (RenderContext ctx) {
		// Resources come from the store of the page's owning document, cast to DocumentStore, not
		// from the page itself, so the result depends only on which document the page belongs to.
		DocumentStore commDoc = (DocumentStore) ctx.document.getDocumentStore();
		return commDoc.getResources();
	}


	public static boolean hasThumbnail (RenderContext ctx) {
		PdfDictionary pdfDict = ctx.getDictionary();

		// Checking has a side effect: when the page dictionary holds a Thumb entry, the thumbnail
		// is cleared before true is returned, so a later call may return false.
		if (pdfDict.getValue("Thumb") != null) {
			ctx.clearThumbnail();
			return true;
		}
		return false;
	}


	public static void fill (RenderContext ctx, Shape shape, Color color) throws PDFException {
		ctx.fill(shape, color);
	}


	public static void addReference (RenderContext ctx, PdfReference annot) throws PDFException {
		ctx.addReference(annot);
	}


	public static void loadContent (RenderContext ctx, PageContent codec) throws PDFException {
		ctx.loadContent(codec);
	}


	public static Graphics2D getGraphics (RenderContext ctx) throws PDFException {
		return ctx.getGraphics();
	}


	public static EditContext getTextContext (RenderContext ctx) {
		return ctx.getEditContext();
	}


	public static void renderTo (RenderContext ctx, Layer layer, ContentSink sink, Vector<TextItem> indentList, boolean flipX) throws PDFException {
		ctx.renderTo(layer, sink, indentList, flipX);
	}

	public static TextItem createTextItem (RenderContext ctx, String text) throws PDFException {
		return ctx.createTextItem(text);
	}

	public static boolean process (RenderContext ctx, Object obj) throws PDFException {
		return ctx.process(obj);
	}

	public static String getResourceName(RenderContext ctx, PdfDictionary dict) throws PDFException {
		return ctx.getResourceName(dict);
	}

	public static void writeTo(RenderContext ctx, OutputTarget targetSource) throws PDFException {
		ctx.writeTo(targetSource);
	}

	public static String getFontName(RenderContext ctx, PdfDictionary font) throws PDFException {
		return ctx.getFontName(font);
	}

	public static WidgetItem createWidget(RenderContext ctx, String resKey, String fontKey, Rectangle2D rectForDims, int mk) throws PDFException {
        return ctx.createWidget(resKey, fontKey, rectForDims, mk);
	}
	
	public static FormField createField(RenderContext ctx, String resKey, String fontKey, Rectangle2D rectForDims, int mk) throws PDFException {
		return ctx.createField(resKey, fontKey, rectForDims, mk);
	}
	
	public static void appendTextObjects(RenderContext ctx, Vector<TextObject> txtObjs, int appendOp) throws PDFException {
		ctx.appendTextObjects(txtObjs, appendOp);
	}
	
	public static int appendTextObject(RenderContext ctx, TextObject txtObj, int appendOp) throws PDFException {
		return ctx.appendTextObject(txtObj, appendOp);
	}

	public static void flushPage(RenderContext ctx) {
		ctx.flush();
	}

	public static void closePage(RenderContext ctx) throws PDFException {
		ctx.close();
	}

	public static void closeAndFlush(RenderContext ctx) throws PDFException {
		// Closes before flushing; flushPage and closePage offer each step on its own.
		ctx.close();
		ctx.flush();
	}
		
	public static void addAnnotations (RenderContext ctx, List<AnnotationEntry> annotations) throws PDFException {
		ctx.addAnnotations(annotations);
	}
	
	public static List<TextObject> getTextObjects (RenderContext ctx, ItemFilter condition) throws PDFException {
		return ctx.getTextObjects(condition);
	}
	
	public static int getPageCount(RenderContext ctx) throws PDFException {
		return ctx.getPageCount();
	}

	public static OutlineNode getOutlines(RenderContext ctx) throws PDFException {
		return ctx.getOutlines();
	}

	public static void finishPage(RenderContext ctx) throws PDFException {
		ctx.finish();
	}

	public static void copyFrom(RenderContext ctx, RenderContext srcPage, Rectangle2D rectOnSrcPage, AffineTransform toThis, Hashtable<PdfObject,PdfReference> formMatchTable) throws PDFException {
		ctx.copyFrom(srcPage, rectOnSrcPage, toThis, formMatchTable);
	}

	public static void resize(RenderContext ctx, ResizePageOptions opt, boolean preserveAspect) throws PDFException {
		ctx.resize(opt, preserveAspect);
	}

	/**
	 * Create a new page in the specified document
	 */
	public static RenderContext createPage(Document doc, PdfDictionary pageDict) throws PDFException {
		// Wraps an existing page dictionary in a new context for the given document, with a newly
		// created NavigationInfo.
		return new RenderContext(doc, pageDict, new NavigationInfo());
	}

	public static int getMode(Document doc) {
		return doc.getMode();
	}

	public static List<EditItem> getEditItems(RenderContext ctx) throws PDFException {
		return ctx.getEditItems();
	}

	public static void paintBackground(RenderContext ctx, Color bgColor, PaintOptions unused) throws PDFException {
		// The third argument is forwarded to paintBackground as given; PageComparer passes null
		// here.
		ctx.paintBackground(bgColor, unused);
	}
	
	
	public static void overlay(RenderContext target, RenderContext src, PageTransform xform, Layer layer, String blendMode, boolean rasterize) throws PDFException {
		// Draws src onto target through xform into the given layer; PageComparer calls this with
		// the Darken blend mode and rasterize set to true.
		target.overlay(src, xform, layer, blendMode, rasterize);
	}


	public static void reset(RenderContext ctx, boolean eraseBG) {
		ctx.reset(eraseBG);
	}


	public static BufferedImage toImage(RenderContext ctx, int dpiX) throws PDFException {
		return ctx.toImage(dpiX);
	}


	public static int getWidthInfo(RenderContext ctx) throws PDFException {
		return ctx.getWidthInfo();
	}

	
	public static AffineTransform getTransform(RenderContext ctx) {
		return ctx.getTransform();
	}

	
	public static Object collect(RenderContext ctx, boolean annotsOnly, List<String> excludeTags, Layer layer) throws PDFException {
		// Passes false as the first collect argument, which this helper does not expose; the
		// remaining arguments are forwarded as given.
		return ctx.collect(false, annotsOnly, excludeTags, layer);
	}
	
	
	public static void resetPage (RenderContext ctx) throws PDFException {
		// The cast gives the null argument the PdfDictionary type expected by resetContent.
		ctx.resetContent((PdfDictionary) null);
	}


	public static BufferedImage renderImage(RenderContext ctx, int dpiX, boolean eraseBG) throws PDFException {
		// Unlike toImage, which takes only a resolution, this also forwards the eraseBG flag to
		// the context.
		return ctx.renderImage(dpiX, eraseBG);
	}


	public static void reflowText(RenderContext ctx, Vector<TextPositionWithContext> chars, String reflowedText, Vector<TextItem> indentList) throws PDFException {
		ctx.reflowText(chars, reflowedText, indentList);
	}


	public static void appendText(RenderContext ctx, String text, boolean lineBreak, boolean paraBreak) throws PDFException {
		ctx.appendText(text, lineBreak, paraBreak);
	}


	public static AffineTransform getMatrix(RenderContext ctx) {
		return ctx.getMatrix();
	}


	public static String registerFont(RenderContext ctx, Font newFont, boolean diacritical) throws PDFException {
		return ctx.registerFont(newFont, diacritical);
	}


	public static void begin(RenderContext ctx) throws PDFException {
		ctx.begin();
	}

}
