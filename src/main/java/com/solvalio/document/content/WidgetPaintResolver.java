/*
 * Forwards widget changes to the page: every changed widget invalidates the page's caches, so the
 * next paint rebuilds them.
 */
package com.solvalio.document.content;

import com.solvalio.document.Page;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.markup.WidgetListener;

/**
 * Refreshes a page when one of its widgets changes, so it is painted anew.
 */
public class WidgetPaintResolver implements WidgetListener {
	private final Page page;

	public WidgetPaintResolver(Page page) {
		this.page = page;
	}

	public void widgetChanged(WidgetAnnotation widget) {
		page.invalidateCaches();
	}
}
