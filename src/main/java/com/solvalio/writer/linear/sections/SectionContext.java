/*
 * Turns a finished ObjectLayout into the sections the linearized writer asks for through
 * DocumentParts, and builds maps from object number to layout object. Sections are made once in
 * the constructor, so object lengths are measured then, and several getters under different names
 * return the same five sections. For objects stored in object streams it records the holding
 * stream, so users of an object become users of its stream and lookups by number resolve to what
 * is written.
 */
package com.solvalio.writer.linear.sections;

import com.solvalio.core.xref.XrefEntry;
import com.solvalio.pdf.PDFException;
import com.solvalio.writer.ObjectLayout;
import com.solvalio.writer.linear.LinearizationDictionary;
import com.solvalio.writer.model.LayoutObject;
import com.solvalio.writer.parts.groups.DocumentParts;
import com.solvalio.writer.parts.groups.Section;
import com.solvalio.writer.parts.groups.SectionList;
import com.solvalio.writer.parts.groups.SectionPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sections of a linearized file, made from a finished layout: the head (catalog and the
 * objects needed to open the document), the first page, the other pages, their shared objects
 * and the rest.
 */
public class SectionContext implements DocumentParts {
	private ObjectLayout layout;
	private LinearizationDictionary linearization;
	private ObjectSection head;
	private ObjectGroupSection firstPage;
	private ObjectListSection otherPages = new ObjectListSection();
	private ObjectSection shared;
	private ObjectSection remaining;
	/**
	 * Number to object: referenced factory objects, overridden by written ones; holders maps a
	 * number stored in an object stream to that stream.
	 */
	private Map<Integer, LayoutObject> objects = new HashMap<Integer, LayoutObject>();
	private Map<Integer, LayoutObject> holders = new HashMap<Integer, LayoutObject>();

	public SectionContext(ObjectLayout layout) throws IOException, PDFException {
		this.layout = layout;
		// The layout's getTrailer supplies the linearization dictionary.
		linearization = layout.getTrailer();
		head = new ObjectSection(layout.getHeadObjects());
		firstPage = new ObjectGroupSection(new ObjectSection(layout.getPageObjects()), new ObjectSection(layout.getBodyObjects()));
		for (List<LayoutObject> group : layout.getGroups())
			otherPages.add(new Section(group.get(0).getNumber(), new ObjectSection(group)));
		shared = new ObjectSection(layout.getFixedObjects());
		remaining = new ObjectSection(layout.getRemainingObjects());

		// an object stream is used by whatever uses the objects in it
		for (LayoutObject o : getRoot().getFactory().getObjects())
			if (o.getReference() != null)
				objects.put(o.getNumber(), o);
		// Written objects go in after the factory's, so for a number present in both the written
		// object wins.
		List<LayoutObject> written = new ArrayList<LayoutObject>(layout.getPageObjects());
		written.addAll(layout.getBodyObjects());
		for (List<LayoutObject> group : layout.getGroups())
			written.addAll(group);
		written.addAll(layout.getFixedObjects());
		written.addAll(layout.getRemainingObjects());
		for (LayoutObject o : written)
			objects.put(o.getNumber(), o);
		// Users are linked only after the map is filled, since each entry needs both its stream
		// and its object found there.
		addUsers(layout.getPageStreamIndex());
		addUsers(layout.getXrefEntries());
	}

	/**
	 * For each entry the holding stream gains the object's users and becomes the object's holder;
	 * a null list is skipped, and every stream number listed must be in objects.
	 */
	private void addUsers(List<XrefEntry> entries) {
		if (entries != null)
			for (XrefEntry e : entries) {
				LayoutObject holder = objects.get(e.getStreamNumber());
				holder.addUsers(objects.get(e.getObjectNumber()));
				holders.put(e.getObjectNumber(), holder);
			}
	}

	public ObjectLayout getLayout() {
		return layout;
	}

	/**
	 * The object written under the new number, or for an object in an object stream that stream.
	 */
	public LayoutObject getWrittenObject(int number) {
		// Holders are checked first, so an object inside an object stream resolves to the stream.
		LayoutObject holder = holders.get(number);
		return holder != null ? holder : objects.get(number);
	}

	public LinearizationDictionary getLinearizationDictionary() {
		return linearization;
	}

	/**
	 * Same head section as getFreeSection.
	 */
	public ObjectSection getPagesSection() {
		return head;
	}

	/**
	 * Same first page pair as getSectionPair.
	 */
	public ObjectGroupSection getFontsSection() {
		return firstPage;
	}

	/**
	 * Same later-page list as getSectionList.
	 */
	public ObjectListSection getImagesSection() {
		return otherPages;
	}

	/**
	 * Same shared section as getMainSection.
	 */
	public ObjectSection getResourcesSection() {
		return shared;
	}

	/**
	 * Same remaining section as getTrailingSection.
	 */
	public ObjectSection getExtrasSection() {
		return remaining;
	}

	public Section getFirstSection() {
		// A new Section on each call, keyed by the linearization dictionary's number.
		return new Section(linearization.getNumber(), head);
	}

	public int getFirstSectionCount() {
		// Objects numbered from the linearization dictionary up: a layout size of 40 and
		// dictionary number 30 give 10.
		return layout.getSize() - linearization.getNumber();
	}

	public ObjectSection getFreeSection() {
		return head;
	}

	public SectionPair getSectionPair() {
		return firstPage;
	}

	public SectionList getSectionList() {
		return otherPages;
	}

	public ObjectSection getMainSection() {
		return shared;
	}

	public ObjectSection getTrailingSection() {
		return remaining;
	}

	public int getObjectCount() {
		return layout.getSize();
	}

	public int getXrefSize() {
		// The size given to the main trailer, taken as the linearization dictionary's number.
		return linearization.getNumber();
	}

	public LayoutObject getRoot() {
		// The root is the first head object, so the layout needs at least one.
		return layout.getHeadObjects().get(0);
	}
}
