/*
 * Gives the editing context of a page, which is simply the page's own PageHost.
 */
package com.solvalio.document;

import com.solvalio.graphics.edit.RenderContext;

/**
 * The editing context of a page's content.
 */
public class RenderContextFactory {
	public static RenderContext create(Page page) {
		return page.getPageHost();
	}
}
