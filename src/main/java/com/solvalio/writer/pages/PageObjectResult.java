/*
 * Hands the result of the page sorting to the layout: the groups in page order through a small
 * iterator, plus the body and fixed lists, each in the order the collector first met its objects.
 */
package com.solvalio.writer.pages;

import com.solvalio.writer.model.LayoutObject;

import java.util.Iterator;
import java.util.List;

/**
 * The pages sorted into groups, with the objects they share: those the first page uses (body)
 * and those only other pages share (fixed).
 */
public class PageObjectResult {
	private List<PageGroup> groups;
	private List<LayoutObject> fixed;
	private List<LayoutObject> body;

	public PageObjectResult(List<PageGroup> groups, List<LayoutObject> fixed, List<LayoutObject> body) {
		this.groups = groups;
		this.fixed = fixed;
		this.body = body;
	}

	/**
	 * Each call starts a new pass over the groups.
	 */
	public PageIterator pages() {
		return new PageIterator(groups.iterator());
	}

	public List<LayoutObject> getFixedObjects() {
		return fixed;
	}

	public List<LayoutObject> getBodyObjects() {
		return body;
	}

	public static class PageIterator {
		private Iterator<PageGroup> it;

		PageIterator(Iterator<PageGroup> it) {
			this.it = it;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public PageGroup next() {
			return it.next();
		}
	}
}
