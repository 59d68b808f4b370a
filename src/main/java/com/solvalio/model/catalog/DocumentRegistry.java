/*
 * Keeps a static weak map from each document to the licence mode it was built under; every access
 * is synchronized on the class.
 */
package com.solvalio.model.catalog;

import com.solvalio.document.PdfDocument;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Every document made or opened is registered here with the licence mode in force when it was
 * built (-1 in demo mode). Documents are held weakly.
 */
public class DocumentRegistry {
	/**
	 * Weak keys let an otherwise unreachable document drop out, so the map never keeps it alive;
	 * registering again replaces the stored mode.
	 */
	private static final Map<PdfDocument, Integer> documents = new WeakHashMap<PdfDocument, Integer>();

	public static synchronized void register(PdfDocument document, int licenseMode) {
		documents.put(document, Integer.valueOf(licenseMode));
	}

	public static synchronized boolean isRegistered(PdfDocument document) {
		return documents.containsKey(document);
	}
}
