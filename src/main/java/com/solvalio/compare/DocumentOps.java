/*
 * Static helpers that forward document-level calls to a Document, so callers work through one
 * entry point instead of the Document methods themselves. Most methods delegate one to one. A few
 * combine steps: they reach the DocumentStore by a cast to get its ResourceStore, build a
 * RenderContext page, fill it and insert it, or write an annotation through AnnotationWriter with
 * the document's widget manager. Others fix an argument the caller cannot choose. The class has no
 * fields, so all state lives in the Document passed in.
 */
package com.solvalio.compare;

import com.solvalio.compare.support.AnnotationWriter;
import com.solvalio.navigation.NameTree;
import com.solvalio.navigation.NamedDestinations;
import com.solvalio.pdf.DocumentViewPrefs;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.PageContent;
import com.solvalio.pdf.content.annotation.AnnotationEntry;
import com.solvalio.pdf.content.annotation.AnnotationItem;
import com.solvalio.pdf.edits.StreamEdit;
import com.solvalio.pdf.fonts.FontFile;
import com.solvalio.pdf.form.widget.FieldTree;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.storage.document.DocumentStore;
import com.solvalio.pdf.storage.document.ResourceStore;
import com.solvalio.pdf.widgets.WidgetManager;

import java.util.Hashtable;
import java.util.List;

public class DocumentOps {

	/**
	 * Adapts a single predicate to the ElementVisitor contract: accept answers exactly what test
	 * returns, so subclasses only implement test.
	 */
	public abstract static class AnnotationVisitor implements RenderContext.ElementVisitor {
		/**
		 * Tests whether the given annotation is accepted.
		 */
		public abstract boolean test(AnnotationItem annotation);
		
	 	@Override
		public boolean accept(AnnotationItem annotation) {
			return test (annotation);
		}
	}

	public static RenderContext newPage(Document doc, double w, double h) throws PDFException {
		return new RenderContext(doc, w, h);
	}

	public static WidgetManager getWidgetManager(Document doc) {
		return doc.getWidgetManager();
	}


	public static void addFont(Document doc, String fontName, FontFile font, String encoding, int embedType) throws PDFException {
		doc.addFont(fontName, font, encoding, embedType);
	}


	public static void invalidate(Document doc) {
		doc.invalidate();
	}


	public static void refresh(Document doc) throws PDFException {
		doc.refresh();
	}
	
	public static boolean isValid(Document doc) throws PDFException {
		return doc.isValid();
	}


	public static void update(Document tr) throws PDFException {
		tr.update();
	}


	public static void setSource(Document document, PDFSource source) {
		document.setSource(source);
	}


	public static PdfReference getWidgetReference(Document doc) {
		// The cast assumes the document store is a DocumentStore and throws ClassCastException
		// otherwise. The widget manager is then looked up in that store's ResourceStore to get its
		// reference.
		DocumentStore commDoc = (DocumentStore) doc.getDocumentStore();
		ResourceStore resources = commDoc.getResources();
		return resources.lookup(getWidgetManager(doc));
	}


	public static RenderContext insertPage(Document doc, PageContent srcPdf, double width, double height, int pageNum) throws PDFException {
		// Builds the page at the given size and loads the source content into it before inserting
		// it at pageNum. The same context is returned, so the caller can keep working on the
		// inserted page.
		RenderContext xobjPg = new RenderContext(doc, width, height);
		xobjPg.loadContent(srcPdf);
		doc.insertPage(xobjPg, pageNum);
		return xobjPg;
	}


	public static StreamEdit applyEdits(Document doc, PdfReference symbol, PdfStream edits) throws PDFException {
		DocumentStore commDoc = (DocumentStore) doc.getDocumentStore();
		// The symbol is registered with the store before the edit is created from the stream, and
		// createEdit gets null as its second argument.
		commDoc.register(symbol);
		return commDoc.createEdit(edits, null);
	}


	public static void resetDocument (Document doc) {
		doc.reset();
	}


	/**
	 * Passes the flag to every page of the document.
	 * @return <code>true</code> if any page reported a change.
	 */
	public static boolean setAllowPrint(Document _this, boolean allowPrint) throws PDFException {
		// Non-short-circuit |= makes every page receive the flag even after one has reported a
		// change. A document with no pages returns false.
		boolean modify  = false;
		for (int i = 0; i < _this.getPageCount(); i++) {
			RenderContext pageCtx = _this.getPage(i);
			modify |= pageCtx.setAllowPrint(allowPrint);
		}
		return modify;
	}


	public static void setThreadImages (Document _this, boolean shouldThreadImages) {
		_this.setThreadImages(shouldThreadImages);
	}


	/**
	 * Appends the second document to this document.
	 * @param doc PDF document to append
	 * @throws PDFException
	 */
	public static void append(Document _this, Document doc, boolean cloneAnnots)  throws PDFException {
		_this.append(doc, cloneAnnots);
	}
	
	public static RenderContext importPage(Document _this, RenderContext pageNode, boolean cloneAnnots) throws PDFException {
		return _this.importPage(pageNode, cloneAnnots);		
	}

	
	public static boolean isTagged(Document _this) {
		return _this.isTagged();		
	}


	public static RenderContext importPageAt(Document _this, RenderContext pageNode, int insertAt, boolean updateDocStructure) throws PDFException {
		// Always passes true as the fourth importPageAt argument; callers of this helper cannot
		// change it.
		return _this.importPageAt(pageNode, insertAt, updateDocStructure, true);

	}


	public static ResourceStore getResources(Document _this) {
		DocumentStore commDoc = (DocumentStore) _this.getDocumentStore();
		return commDoc.getResources();
	}
	
	
	public static FieldTree getFieldTree(Document _this) throws PDFException {
		return _this.getFieldTree();
	}
	
	public static void updatePages(Document _this, int[] destPageIndices, String srcDoc, String badges, int appendOp) throws PDFException {
		_this.updatePages(destPageIndices, srcDoc, badges, appendOp);
	}


	public static PdfDictionary getRoot(Document _this) throws PDFException {
		return _this.getRoot();
	}


	public static Hashtable<String, Object> getProperties(Document _this) throws PDFException {
		// Goes through the static Document.getProperties with the document as argument rather than
		// through an instance call.
		return Document.getProperties(_this);
	}


	public static void setGlobalFlags(int typerFlags) {
		// Takes no document: the flags are set through a static Document method.
		Document.setGlobalFlags(typerFlags);
	}

	public static void setPages(Document _this, int[] destPageIndices) throws PDFException {
		_this.setPages(destPageIndices);
	}


	public static String getLabel(Document _this) throws PDFException {
		return _this.getLabel();
	}


	public static void setText(Document _this, String text) throws PDFException {
		_this.setText(text);
	}

	public static NamedDestinations getDocumentSettings(Document _this) {
		return _this.getNamedDestinations();
	}

	public static NameTree getCachedPages(Document _this) {
		return _this.getNameTree();
	}

	public static boolean reload(Document _this, int flags, boolean reloadOnInconsistent, boolean reloadOnNoTrailer, boolean validateBookmarks) throws PDFException {
		return _this.reload(flags, reloadOnInconsistent, reloadOnNoTrailer, validateBookmarks);
	}


	public static void reloadAll(Document _this, int flags, boolean validateBookmarks) throws PDFException {
		// Same as reload with both reloadOnInconsistent and reloadOnNoTrailer set to true; only
		// the flags and bookmark validation are left to the caller.
		_this.reload(flags, true, true, validateBookmarks);
	}

	public static void addAnnotation(Document _this, AnnotationEntry annot) throws PDFException {
		// AnnotationWriter writes the entry using this document's widget manager and also receives
		// the document itself.
		AnnotationWriter.write(_this.getWidgetManager(), annot, _this);
	}

	public static void visitAnnotations(Document _this, AnnotationVisitor visitor) throws PDFException {
		_this.visitAnnotations(visitor);
	}

	
	public static Hashtable<String, PdfReference> getNamedObjects(Document _this) {
		return _this.getNamedObjects();
	}

	public static void copyObjects(Document _this, Document globs, Hashtable<PdfObject, PdfReference> namesMap) throws PDFException {
		_this.copyObjects(globs, namesMap);
	}


	public static void flushDocument(Document doc) throws PDFException {
		doc.flush();
	}


	public static void setAllPages(Document doc, boolean allPages) throws PDFException {
		doc.setAllPages(allPages);
	}
	

 	/**
 	 * Adds the given optional layers to this document.
 	 * @throws PDFException 
 	 */
 	public static void addLayers(Document doc, List<Layer> newLayers) throws PDFException {
 		doc.addLayers(newLayers);
 	}


	public static void releaseCaches(Document tr) throws PDFException {
		tr.releaseCaches();
	}


	public static void setHideDescriptions(Document doc, boolean hideAnnotDescription) {
		doc.setHideDescriptions(hideAnnotDescription);
	}
	

	public static DocumentViewPrefs getViewPrefs(Document doc) throws PDFException {
		return doc.getViewPrefs();
	}

}
