/*
 * Declares the one step that prepares a page's dictionary for saving, and it may throw
 * PDFException.
 */
package com.solvalio.document.support;

import com.solvalio.document.Page;
import com.solvalio.pdf.PDFException;

/**
 * Brings a page's dictionary up to date just before the document is saved.
 */
public interface PageUpdater {
	public void update(Page page) throws PDFException;
}
