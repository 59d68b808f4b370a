/*
 * Prepares an annotation's appearance for output. It first has the appearance built when the
 * annotation is flagged as changed or has no normal appearance. It then walks the appearance
 * dictionary and every dictionary nested in it, and turns each stream held directly into an
 * indirect object of the given store. The dictionary entries are replaced in place, so the
 * appearance dictionary afterwards refers to the registered objects.
 */
package com.solvalio.document.content;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.annotation.PdfAnnotation;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.XrefParser;

import java.util.Enumeration;

/**
 * Readies an annotation's appearance before it is flattened or its page is saved or copied.
 */
public class FieldAppearanceHelper {
	private FieldAppearanceHelper() {
	}

	/**
	 * Builds the appearance when the annotation is new or changed or has none, then registers
	 * every appearance stream that is held directly (N, R, D, and their state entries) as an
	 * indirect object of the store, since a stream must be indirect in the file.
	 */
	public static void prepare(XrefParser store, AnnotationPaintable annotation, PdfDocument doc) throws PDFException {
		// Callers must pass a PdfAnnotation; any other AnnotationPaintable throws
		// ClassCastException here.
		PdfAnnotation annot = (PdfAnnotation) annotation;
		// hasPopupFlag is the "appearance needed" flag: set when the annotation is new or changed
		if (annot.hasPopupFlag() || annot.getNormalAppearanceStream() == null) {
			// buildAppearance writes the appearance into AP only while the flag is set
			annot.setNeedsAppearance(true);
			annot.buildAppearance();
		}
		// Read after the build, so a freshly built appearance is the one that gets registered.
		PdfDictionary ap = annot.getAppearanceDictionary();
		if (ap != null) {
			registerStreams(store, ap);
		}
	}

	/**
	 * Recurses into nested dictionaries because state appearances (for example the on and off
	 * states under N) are streams one level below N, R and D.
	 */
	private static void registerStreams(XrefParser store, PdfDictionary dict) throws PDFException {
		Enumeration<String> keys = dict.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			PdfObject raw = dict.getRaw(key);
			if (raw instanceof PdfStream) {
				// A stream that already has a reference is left alone, so running prepare twice
				// registers nothing new; a direct one is replaced by the value register returns.
				if (((DirectValue) raw).getRef() == null) {
					dict.put(key, store.register(raw));
				}
			} else if (raw instanceof PdfDictionary) {
				registerStreams(store, (PdfDictionary) raw);
			}
		}
	}
}
