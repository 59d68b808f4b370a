/*
 * Describes the numbered sections of a linearized layout, so the cross reference and hint writers
 * can walk them in file order without knowing how they were built.
 */
package com.solvalio.writer.parts.groups;

import com.solvalio.writer.linear.sections.ObjectSection;
import com.solvalio.writer.model.LayoutObject;

/**
 * The object sections of a linearized file, as its cross reference parts list them. The first
 * page cross reference covers the linearization dictionary, the free section (catalog and the
 * objects needed to open the document), the section pair (the first page) and the hint stream;
 * the main one covers the section list (the other pages), the main section (their shared
 * objects) and the trailing section (everything else).
 */
public interface DocumentParts {
	/**
	 * Starts at the linearization dictionary.
	 */
	Section getFirstSection();

	/**
	 * The number of objects in the first page cross reference.
	 */
	int getFirstSectionCount();

	ObjectSection getFreeSection();

	SectionPair getSectionPair();

	SectionList getSectionList();

	ObjectSection getMainSection();

	ObjectSection getTrailingSection();

	/**
	 * The Size of the whole file: one past the highest object number.
	 */
	int getObjectCount();

	/**
	 * The Size of the main cross reference: the number of the linearization dictionary.
	 */
	int getXrefSize();

	LayoutObject getRoot();
}
