/*
 * Both readers turn each incoming entry into a PdfAnnotation through the shared add step. That
 * step drops entries whose page index lies outside the document and files the rest in a map
 * ordered by page index, with one Vector per page. After every entry is read, applyOptionalContent
 * runs once on the whole map, and the map is returned. The FDF reader copies annotation
 * dictionaries and the objects they refer to into the document; the XFDF reader builds
 * dictionaries from elements and links replies to their parents in a second pass.
 */
package com.solvalio.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.annotation.PdfAnnotation;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.parser.FdfDocument;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.xml.RenderState;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Reads FDF and XFDF annotation data into a document: each annotation goes to the page it names
 * (annotations of pages the document does not have are skipped). Returns the annotations added,
 * by page index.
 */
class FdfReader {
	static Object read(InputStream in, PdfDocument doc) throws PDFException {
		Map<Integer, Vector<AnnotationPaintable>> added = new TreeMap<Integer, Vector<AnnotationPaintable>>();
		try {
			FdfDocument fdf = new FdfDocument(in);
			PdfObject root = fdf.getTrailer().getResolved("Root");
			PdfObject fdfDict = root instanceof PdfDictionary ? ((PdfDictionary) root).getResolved("FDF") : null;
			PdfObject annots = fdfDict instanceof PdfDictionary ? ((PdfDictionary) fdfDict).getResolved("Annots") : null;
			// A missing or wrongly typed step anywhere on the Root, FDF, Annots path ends here
			// with the same error.
			if (!(annots instanceof PdfArray))
				throw new PDFException("No FDF annotations");
			// One map serves all annotations, so what importReferences records while copying one
			// annotation is still there for the next.
			Hashtable<PdfObject, PdfRef> refMap = new Hashtable<PdfObject, PdfRef>();
			for (int i = 0; i < ((PdfArray) annots).size(); i++) {
				PdfDictionary a = (PdfDictionary) ((PdfArray) annots).getResolved(i);
				PdfDictionary copy = (PdfDictionary) a.copyDeep();
				// The deep copy is what gets imported and changed. Page is dropped from the copy,
				// but the page index is still read from the original.
				copy.removeIgnoreCase("Page");
				// The objects the annotation refers to (appearance streams, popup) are copied in.
				doc.getParser().importReferences(copy, refMap);
				add(added, doc, CharUtils.getInt(a.getResolved("Page"), 0), copy);
			}
		} catch (IOException e) {
			// Only the message is kept; the IOException is not attached as a cause.
			throw new PDFException("Error reading FDF data (" + e.getMessage() + ")");
		}
		doc.applyOptionalContent(added);
		return added;
	}

	static Object read(RenderState xfdf, PdfDocument doc) throws PDFException {
		if (!"xfdf".equals(xfdf.getName()))
			throw new PDFException("Not XFDF data: " + xfdf.getName());
		Map<Integer, Vector<AnnotationPaintable>> added = new TreeMap<Integer, Vector<AnnotationPaintable>>();
		Map<String, PdfAnnotation> byName = new HashMap<String, PdfAnnotation>();
		Map<PdfAnnotation, RenderState> replies = new HashMap<PdfAnnotation, RenderState>();
		RenderState annots = xfdf.getChild("annots");
		// A missing annots element skips the loop, which leaves an empty map.
		for (int i = 0; annots != null && i < annots.childCount(); i++) {
			RenderState e = annots.getChildAt(i);
			PdfDictionary dict = PdfAnnotation.toDictionary(e);
			// Elements that do not convert to an annotation dictionary are skipped.
			if (dict == null)
				continue;
			PdfAnnotation a = add(added, doc, CharUtils.toInt(e.getAttributeOrDefault("page", "0")), dict);
			// Null means the page was out of range or the conversion failed; such an element is
			// neither named nor linked as a reply.
			if (a == null)
				continue;
			if (a.getName() != null)
				byName.put(a.getName(), a);
			if (e.getAttribute("inreplyto") != null)
				replies.put(a, e);
		}
		// Replies name the annotation they answer (NM), which may come after them.
		for (Map.Entry<PdfAnnotation, RenderState> r : replies.entrySet()) {
			// If no parent matches the name, the reply stays unlinked. The second argument is true
			// unless replyType is "group", and it is also true when replyType is missing.
			PdfAnnotation parent = byName.get(r.getValue().getAttribute("inreplyto"));
			if (parent != null)
				r.getKey().setInReplyTo(parent, !"group".equals(r.getValue().getAttribute("replyType")));
		}
		doc.applyOptionalContent(added);
		return added;
	}

	private static PdfAnnotation add(Map<Integer, Vector<AnnotationPaintable>> added, PdfDocument doc, int pageIndex, PdfDictionary dict) throws PDFException {
		// pageIndex 3 in a two-page document returns null, and so does a negative index.
		if (pageIndex < 0 || pageIndex >= doc.getPageCount())
			return null;
		Page page = doc.getPageAt(pageIndex);
		PdfAnnotation a = PdfAnnotation.fromDictionaryPublic(dict, doc.getLayerContext(), doc.getActionHandler(), page.getPageTop());
		if (a == null)
			return null;
		Vector<AnnotationPaintable> list = added.get(Integer.valueOf(pageIndex));
		// Lists are created on first use, so pages with no added annotation have no key.
		if (list == null) {
			list = new Vector<AnnotationPaintable>();
			added.put(Integer.valueOf(pageIndex), list);
		}
		list.add(a);
		return a;
	}
}
