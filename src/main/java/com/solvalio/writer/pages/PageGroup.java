/*
 * Holds one page and its objects in three lists that PageObjectCollector fills and the layout
 * reads page by page. The getters return the live lists, so the collector adds to them directly.
 */
package com.solvalio.writer.pages;

import com.solvalio.writer.model.LayoutObject;
import com.solvalio.writer.model.PageObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page with the objects it uses: its own, those it shares with other pages, and others that
 * belong to no page part of the file.
 */
public class PageGroup {
	private PageObject page;
	private List<LayoutObject> privateObjects = new ArrayList<LayoutObject>();
	private List<LayoutObject> sharedObjects = new ArrayList<LayoutObject>();
	private List<LayoutObject> otherObjects = new ArrayList<LayoutObject>();

	public PageGroup(PageObject page) {
		this.page = page;
	}

	public PageObject getPageObject() {
		return page;
	}

	/**
	 * The objects only this page uses; they follow the page object.
	 */
	public List<LayoutObject> getPrivateObjects() {
		return privateObjects;
	}

	/**
	 * The objects of the first page section or the shared objects section that this page uses.
	 */
	public List<LayoutObject> getSharedObjects() {
		return sharedObjects;
	}

	/**
	 * Holds thumbnail objects, and objects that a single non-first page uses but a document-level
	 * entry also reaches; they go to the end of the file.
	 */
	public List<LayoutObject> getOtherObjects() {
		return otherObjects;
	}
}
