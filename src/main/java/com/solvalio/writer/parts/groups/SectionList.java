/*
 * Keeps sections in the order they were added, which is their order in the file. cursor walks them
 * from the start each time it is called.
 */
package com.solvalio.writer.parts.groups;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sections that follow one another in the file, such as the pages after the first.
 */
public class SectionList {
	protected List<Section> sections = new ArrayList<Section>();

	public void add(Section section) {
		sections.add(section);
	}

	public Cursor cursor() {
		return new Cursor(sections.iterator());
	}

	public static class Cursor {
		private Iterator<Section> it;

		Cursor(Iterator<Section> it) {
			this.it = it;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public Section next() {
			return it.next();
		}
	}
}
