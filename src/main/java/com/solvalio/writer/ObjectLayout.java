/*
 * Sorts a source document's objects into linearization categories and gives them new numbers in
 * output order. The categories are head objects (the catalog first), first-page objects, the other
 * page groups, fixed, remaining and body objects. The constructor collects the objects, prunes
 * each one into a single category, numbers them, remaps references, and for xref-stream output
 * packs eligible objects into object streams and records their entries. Every step after
 * collection relies on objectsByNumber, which numberObjects fills with each object's number before
 * renumbering and which resolveReferences then uses to rewrite references. This order must hold:
 * remapping before numbering would find an empty map.
 */
package com.solvalio.writer;

import com.solvalio.document.sign.SignatureHandler;
import com.solvalio.core.xref.XrefEntry;
import com.solvalio.writer.linear.LinearizationDictionary;
import com.solvalio.writer.model.CatalogObject;
import com.solvalio.writer.model.LayoutObject;
import com.solvalio.writer.model.ObjectContent;
import com.solvalio.writer.model.ObjectFactory;
import com.solvalio.writer.model.ObjectStreamObject;
import com.solvalio.writer.model.PageObject;
import com.solvalio.writer.model.RemappableContent;
import com.solvalio.writer.model.SignatureObject;
import com.solvalio.writer.model.TrailerObjects;
import com.solvalio.writer.pages.PageGroup;
import com.solvalio.writer.pages.PageObjectCollector;
import com.solvalio.writer.pages.PageObjectResult;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.ObjectStream;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.util.Diagnostics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectLayout {
	
	/**
	 * Keyed by each object's number before renumbering; ObjectStreamObject placeholders are never
	 * added.
	 */
	private Map<Integer, LayoutObject> objectsByNumber = new HashMap<Integer, LayoutObject>();
	private LinearizationDictionary trailer;
	private int catalogNumber;
	/**
	 * Never reassigned in this class, so 0 is the index of the page group treated as the first
	 * page and is also passed to PageObjectCollector and LinearizationDictionary.
	 */
	private int baseObjNum = 0;

	// Main Categories
	private List<LayoutObject> headObjects = new ArrayList<LayoutObject>();
	private List<LayoutObject> pageObjects = new LinkedList<LayoutObject>();
	
	/**
	 * The container lists stay null unless xrefStream is set; every use of them is guarded by that
	 * flag. Despite the name, each holds the objects that were packed into object streams.
	 */
	private List<LayoutObject> pageContainers = null;
	private List<LayoutObject> bodyObjects = new ArrayList<LayoutObject>();
	private List<LayoutObject> bodyContainers = null;
	private List<List<LayoutObject>> objectGroups = new ArrayList<List<LayoutObject>>();
	private List<List<LayoutObject>> groupContainers = null;
	/**
	 * One entry per page group other than the first, parallel to objectGroups, holding that
	 * group's shared objects. removeFromGroups edits these lists in place.
	 */
	private List<List<LayoutObject>> groupSizes = new ArrayList<List<LayoutObject>>();
	private List<LayoutObject> fixedObjects = new ArrayList<LayoutObject>();
	private List<LayoutObject> fixedContainers = null;
	private Set<LayoutObject> remainingObjects = new HashSet<LayoutObject>();
	private List<LayoutObject> remainingContainers = null;
	private int size;
	private TrailerObjects sourceTable;
	private SignatureObject signature;
	private CryptContext encryption;
	private boolean xrefStream = true;
	/**
	 * Filled from page and body objects in buildSections, and returned by getPageStreamIndex.
	 */
	private List<XrefEntry> xrefEntries = null;
	private int encryptObjNum = 0;
	private int hintObjNum;
	/**
	 * Filled from groups, fixed and remaining objects in buildSections, and returned by
	 * getXrefEntries.
	 */
	private List<XrefEntry> pageStreamIndex = null;
	private int firstObjNum = 0;
	
	public ObjectLayout(DocumentSource doc, boolean xrefStream) throws PDFException, IOException {
		this.xrefStream = xrefStream;

		if (xrefStream) {
			pageContainers = new ArrayList<LayoutObject>();
			bodyContainers = new ArrayList<LayoutObject>();
			groupContainers = new ArrayList<List<LayoutObject>>();
			fixedContainers = new ArrayList<LayoutObject>();
			remainingContainers = new ArrayList<LayoutObject>();
		}

		// Setup
		encryption = doc.getEncryption();

		ObjectFactory objectSource = new ObjectFactory(encryption);
		
		SignatureHandler signatureField = doc.getSignatureField();
		if (signatureField != null) {
			signature = objectSource.createSignature(signatureField.getReference());
		}
		
		// Fetch catalog
		CatalogObject catalog = objectSource.createCatalog(doc.getCatalog().getReference());

		// Categorize objects
		sourceTable = new TrailerObjects(doc.getTrailer());

		collectObjects(catalog, sourceTable, objectSource);

		// Get objects from streams and dependencies and categorize
		PageObjectResult streams = buildObjectStreams(doc.getPageDictionaries(), objectSource);
		// The page group at index baseObjNum fills pageObjects, and each other group gets its own
		// objectGroups entry.
		distributeEntries(streams.pages(), baseObjNum);
		fixedObjects.addAll(streams.getFixedObjects());
		bodyObjects.addAll(streams.getBodyObjects());
		
		// Remaining objects may also sit in another category at this point; pruneObjects removes
		// those overlaps.
		remainingObjects.addAll(catalog.getStructure().getRemainingObjects(objectSource));
		
		remainingObjects.addAll(sourceTable.getRemainingObjects(objectSource));
		
		// Page tree details
		if (catalog.getStructure().isForFirstPage()) {
			pageObjects.addAll(catalog.getStructure().getFirstPageObjects(objectSource));
		} else {
			remainingObjects.addAll(catalog.getStructure().getFirstPageObjects(objectSource));
		}
		
		// Must run before numbering: numberObjects throws LayoutException if two objects share an
		// original number, so each object has to sit in exactly one category.
		pruneObjects();
		
		// Runs only with assertions enabled, so without them the duplicate checks are skipped.
		assert (validate());
		
		// Assign numbers
		assignObjectNumbers(objectSource);
		
		resolveReferences();
		
		if (xrefStream) {
			// Runs after numbering and remapping, so the references stored in object streams and
			// in the entries carry the new numbers.
			buildSections();
		}
	}

	/**
	 * Pairs each page group with its packed list from groupContainers by position;
	 * assignObjectNumbers adds exactly one list per group, in the same order. Groups, fixed and
	 * remaining objects go to pageStreamIndex, and page and body objects go to xrefEntries.
	 */
	private void buildSections() throws IOException, PDFException {
		pageStreamIndex = new ArrayList<XrefEntry>();
		xrefEntries = new ArrayList<XrefEntry>();
		Iterator<List<LayoutObject>> oWalk = groupContainers.iterator();
		for (List<LayoutObject> group : objectGroups) {
			fillXrefEntries(group, oWalk.next(), pageStreamIndex);
		}
		fillXrefEntries(fixedObjects, fixedContainers, pageStreamIndex);
		fillXrefEntries(remainingObjects, remainingContainers, pageStreamIndex);
		fillXrefEntries(pageObjects, pageContainers, xrefEntries);
		fillXrefEntries(bodyObjects, bodyContainers, xrefEntries);
	}
	
	/**
	 * Orders dictionaries first, then arrays, then everything else by asString. Among
	 * dictionaries, typed ones come before untyped ones and sort by their Type string. For
	 * example, Font against Page gives a negative result, two untyped dictionaries give 0, and a
	 * dictionary against an array gives -1.
	 */
	private int compareObjects(PdfObject a, PdfObject b) throws PDFException {
		if (a instanceof PdfDictionary) {
			PdfDictionary da = (PdfDictionary)a;
			if (b instanceof PdfDictionary) {
				PdfDictionary db = (PdfDictionary) b;
				PdfObject atype = da.getDirectResolved("Type");
				PdfObject btype = db.getDirectResolved("Type");
				if (atype != null) {
					if (btype != null) {
						return atype.asString().compareTo(btype.asString());
					}
					return -1;
				} else {
					if (btype != null) {
						return 1;					
					}
					return 0;
				}
			} else {
				return -1;
			}
		} else if (b instanceof PdfDictionary) {
			return 1;
		}
		
		if (a instanceof PdfArray) {
			if (b instanceof PdfArray)
				return 0;
			else
				return -1;
		} else if (b instanceof PdfArray) {
			return 1;
		}
		
		return a.asString().compareTo(b.asString());
	}
	
	private void fillXrefEntries(Collection<LayoutObject> activeObjects, List<LayoutObject> containers, List<XrefEntry> result) throws IOException, PDFException {
		ObjectStream os = null;
		int osNum = 0;
		Iterator<LayoutObject> activeWalk = activeObjects.iterator();

		// Sorting by the new number makes the packed objects enter their streams in ascending
		// number order.
		Collections.sort(containers, new Comparator<LayoutObject>() {

			@Override
			public int compare(LayoutObject arg0, LayoutObject arg1) {
				return arg0.getNumber() - arg1.getNumber();
			}
			
		});

		for (LayoutObject o : containers) {
			// Advances through activeObjects to the next ObjectStreamObject. packObjectStreams
			// appended exactly enough placeholders, one per 100 packed objects, so the walk finds
			// one for each stream that is needed.
			while (os == null) {
				LayoutObject active = activeWalk.next();
				if (active instanceof ObjectStreamObject) {
					os = ((ObjectStreamObject)active).getStream();
					osNum = active.getNumber();
				}
			}
			
			PdfRef ref = o.getReference();
			
			os.add(ref, o.getContent().getObject());
			// The index of an object within its stream is the object count minus one after adding
			// it; for example, the third object added gets index 2.
			result.add(new XrefEntry(ref.getObjectNumber(), osNum, os.getObjectCount() - 1));
			// Each stream holds at most 100 objects. For example, 250 packed objects fill streams
			// of 100, 100 and 50, and the last partial stream is finished after the loop.
			if (os.getObjectCount() >= 100) {
				os.finish();
				os = null;
			}
		}
		
		if (os != null) {
			os.finish();
		}
	}

	private PageObjectResult buildObjectStreams(List<PdfDictionary> streams, ObjectFactory objectSource) throws PDFException {
		List<PageObject> objectStreams = resolveObjects(streams, objectSource);
		// Expand
		PageObjectCollector computedStream = new PageObjectCollector(objectStreams, baseObjNum, objectSource);
		// Return extracted objects
		return computedStream.collect();
	}

	/**
	 * Precedence: page, body, group and fixed objects win over remaining and head objects, and
	 * head objects win over remaining ones. For example, an object in both head and body stays
	 * only in body.
	 */
	private void pruneObjects() {
		Set<LayoutObject> pruneSet = new HashSet<LayoutObject>(pageObjects);
		pruneSet.addAll(bodyObjects);
		for (Collection<LayoutObject> group : objectGroups) {
			pruneSet.addAll(group);
		}
		pruneSet.addAll(fixedObjects);

		remainingObjects.removeAll(pruneSet);
		remainingObjects.removeAll(headObjects);
		headObjects.removeAll(pruneSet);
	}

	private boolean hasNoDuplicates(Collection<LayoutObject> objects) {
		Set<LayoutObject> uniques = new HashSet<LayoutObject>(objects);
		if (uniques.size() == objects.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks that each category has no duplicates and that no object appears in two categories.
	 * Equality follows LayoutObject's equals and hashCode.
	 */
	private boolean validate() {

		if (!hasNoDuplicates(headObjects)) {
			return false;
		}
		if (!hasNoDuplicates(pageObjects)) {
			return false;
		}
		
		if (!hasNoDuplicates(bodyObjects)) {
			return false;
		}
		
		if (!hasNoDuplicates(fixedObjects)) {
			return false;
		}
		
		if (!hasNoDuplicates(headObjects)) {
			return false;
		}
		
		Set<LayoutObject> globalObjects = new HashSet<LayoutObject>(pageObjects);
		
		if (!addAllUnique(globalObjects, bodyObjects)) {
			return false;
		}
		
		for (Collection<LayoutObject> group : objectGroups) {
			if (!addAllUnique(globalObjects, group)) {
				return false;
			}
			
			if (!hasNoDuplicates(group)) {
				return false;
			}
		}
		
		if (!addAllUnique(globalObjects, fixedObjects)) {
			return false;
		}
		
		Set<LayoutObject> remaining = new HashSet<LayoutObject>(globalObjects);
		remaining.retainAll(remainingObjects);
		if (!addAllUnique(globalObjects, remainingObjects)) {
			return false;
		}
		
		if (!addAllUnique(globalObjects, headObjects)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Stops at the first object already present and returns false; objects added before that stay
	 * in the set.
	 */
	private boolean addAllUnique(Set<LayoutObject> objects, Collection<LayoutObject> input) {
		for (LayoutObject o : input) {
			if (!objects.add(o)) {
				return false;
			}
		}
		return true;
	}

	private static List<PageObject> resolveObjects(List<PdfDictionary> refs, ObjectFactory objectSource) throws PDFException {
		List<PageObject> objects = new ArrayList<PageObject>();
		for (PdfDictionary ref : refs) {
			objects.add(objectSource.createPage(ref.getReference()));
		}
		return objects;
	}

	/**
	 * Each RemappableContent and the trailer table rewrite their references through the map from
	 * original numbers to layout objects, which by now carry their new numbers.
	 */
	private void resolveReferences() throws LayoutException {
		for (LayoutObject fo : objectsByNumber.values()) {
			ObjectContent d = fo.getContent();
			if (d instanceof RemappableContent) {
				((RemappableContent)d).remap(objectsByNumber);
			}
		}
		
		sourceTable.remap(objectsByNumber);
	}

	/**
	 * Numbering order: page groups other than the first, fixed objects, then remaining objects.
	 * For xref-stream output, firstObjNum comes next, followed by the packed group objects, packed
	 * fixed objects and the sorted packed remaining objects. Then come catalogNumber, head
	 * objects, page objects, body objects, encryptObjNum (xref-stream output only), hintObjNum,
	 * and finally the packed page and body objects. Without xref streams, for example, groups of 3
	 * and 2 objects take 1 to 5, one fixed object takes 6, and two remaining objects take 7 and 8,
	 * leaving 9 for catalogNumber.
	 */
	private void assignObjectNumbers(ObjectFactory objectSource) throws LayoutException {
		int nextNum = 1;
		for (List<LayoutObject> group : objectGroups) {
			// The Object Streams
			if (xrefStream) {
				List<LayoutObject> packed = new ArrayList<LayoutObject>();
				// Moves the group's packable objects into packed and leaves placeholders in the
				// group, so the group is numbered with its stream objects and the packed objects
				// are numbered later.
				packObjectStreams(group, packed, objectSource);
				groupContainers.add(packed);
			}
			nextNum = numberObjects(group, nextNum);
		}
		if (xrefStream) {
			packObjectStreams(fixedObjects, fixedContainers, objectSource);
			// Packed fixed objects are also dropped from every shared-object list in groupSizes.
			removeFromGroups(fixedContainers);
		}
		nextNum = numberObjects(fixedObjects, nextNum);
		if (xrefStream) {
			packObjectStreams(remainingObjects, remainingContainers, objectSource);
		}
		nextNum = numberObjects(remainingObjects, nextNum);
		
		if (xrefStream) {
			firstObjNum = nextNum++;
			for (List<LayoutObject> groupage : groupContainers) {
				nextNum = numberObjects(groupage, nextNum);
			}
			nextNum = numberObjects(fixedContainers, nextNum);
			
			ArrayList<LayoutObject> packing = new ArrayList<LayoutObject>(remainingContainers);
			Collections.sort(packing, new Comparator<LayoutObject>() {

				@Override
				public int compare(LayoutObject arg0, LayoutObject arg1) {
					try {
						return compareObjects(arg0.getContent().getObject(), arg1.getContent().getObject());
					} catch (PDFException e) {
						return 0;
					}
				}
				
			});
			
			nextNum = numberObjects(packing, nextNum);
			
		}
		
		catalogNumber = nextNum++;
		
		nextNum = numberObjects(headObjects, nextNum);

		if (xrefStream) {
			packObjectStreams(pageObjects, pageContainers, objectSource);
		}
		
		nextNum = numberObjects(pageObjects, nextNum);
		
		if (xrefStream) {
			packObjectStreams(bodyObjects, bodyContainers, objectSource);
			removeFromGroups(bodyContainers);
		}
		
		nextNum = numberObjects(bodyObjects, nextNum);
		
		if (xrefStream) {
			encryptObjNum = nextNum++;
		}
		// Reserved for the hint stream, ahead of the compressed objects.
		hintObjNum = nextNum++;
		if (xrefStream) {
			nextNum = numberObjects(pageContainers, nextNum);
			nextNum = numberObjects(bodyContainers, nextNum);
		}
		
		// Holds one more than the highest number assigned.
		size = nextNum;
	}

	/**
	 * Rebuilds a list only if it contained something to remove, and does so in place, so anyone
	 * else holding that list sees the change.
	 */
	private void removeFromGroups(List<LayoutObject> remove) {
		Set<LayoutObject> removeSet = new HashSet<LayoutObject>(remove);
		
		for (List<LayoutObject> group : groupSizes) {

			List<LayoutObject> savings = new ArrayList<LayoutObject>();

			for (LayoutObject o : group) {
				if (!removeSet.contains(o)) {
					savings.add(o);
				}
			}

			if (savings.size() < group.size()) {
				group.clear();
				group.addAll(savings);
			}
		}
	}

	/**
	 * Moves the objects that isPackable accepts into compressed, keeps the others in objects in
	 * their order, then appends one new ObjectStreamObject per 100 packed objects, rounded up. For
	 * example, 250 give 3, 100 give 1, and 0 give none.
	 */
	private void packObjectStreams(Collection<LayoutObject> objects, List<LayoutObject> compressed, ObjectFactory objectSource) {
		List<LayoutObject> canStay = new ArrayList<LayoutObject>();
		for (LayoutObject o : objects) {
			if (isPackable(o)) {
				compressed.add(o);
			} else {
				canStay.add(o);
			}
		}

		objects.clear();
		objects.addAll(canStay);

		int containers = compressed.size() / 100;

		if (compressed.size() % 100 > 0) {
			containers++;
		}

		for (int k = 0; k < containers; k++) {
			ObjectStream os = new ObjectStream();
			objects.add(new ObjectStreamObject(os, objectSource));
		}
	}

	private boolean isPageDict(PdfObject target) {
		if (target instanceof PdfDictionary) {
			try {
				PdfObject type = ((PdfDictionary)target).getResolved("Type");
				if (type != null && type.isName("Page")) {
					return true;
				}
			} catch (PDFException e) {
				// A dictionary whose Type cannot be read counts as not a page.
				return false;
			}
		}
		return false;
	}

	/**
	 * Compares by value with the encryption context's encrypt dictionary. Read errors are reported
	 * to Diagnostics and treated as no match.
	 */
	private boolean isEncryptionDict(PdfObject target) {
		try {
			if (target instanceof PdfDictionary &&
					getEncryption() != null &&
					((PdfDictionary)target).equalsValue(getEncryption().getEncryptDictionary())) {
				return true;
			}
		} catch (PDFException e) {
			Diagnostics.report(e);
		}
		return false;
	}

	/**
	 * Assigns consecutive numbers in iteration order and returns the next free one; for example,
	 * three objects starting at 5 get 5, 6 and 7, and 8 is returned. Each object is recorded under
	 * its number from before the call.
	 */
	private int numberObjects(Collection<LayoutObject> refs, int startNum) throws LayoutException {
		int nextNum = startNum;
		for (LayoutObject ref : refs) {
			int originalNum = ref.getNumber();
			ref.setNumber(nextNum++);
			if (!(ref instanceof ObjectStreamObject)) {
				if (objectsByNumber.containsKey(originalNum)) {
					throw new LayoutException("Duplicate object number of sorted objects encountered, all must be unique.");
				}
				objectsByNumber.put(originalNum, ref);
			}
		}
		return nextNum;
	}

	/**
	 * The group at index startGroup fills pageObjects; each other group gets its own objectGroups
	 * entry plus its shared objects in groupSizes. Every group's other objects go to remaining,
	 * where they are pruned later. A group holds the page object and the objects only that page
	 * uses.
	 */
	private void distributeEntries(PageObjectResult.PageIterator groups, int startGroup) throws PDFException {
		int curGroup = 0;

		while (groups.hasNext()) {
			PageGroup group = groups.next();
			List<LayoutObject> groupCollection;

			// The post-increment compares before counting, so the first group has index 0.
			if (startGroup == curGroup++) {
				groupCollection = pageObjects;
			} else {
				groupCollection = new ArrayList<LayoutObject>();
				objectGroups.add(groupCollection);
				groupSizes.add(group.getSharedObjects());
			}
			groupCollection.add(group.getPageObject());
			groupCollection.addAll(group.getPrivateObjects());

			remainingObjects.addAll(group.getOtherObjects());


		}
	}

	/**
	 * The catalog goes first. Head objects from the trailer are appended only if not already
	 * present, so list order is kept without duplicates.
	 */
	private void collectObjects(CatalogObject catalog, TrailerObjects objectSource, ObjectFactory objectGetter) throws PDFException, IOException {
		headObjects.add(catalog);
		headObjects.addAll(catalog.getStructure().getHeadObjects(objectGetter));
		
		Set<LayoutObject> catalogObjects = new HashSet<LayoutObject>(headObjects);

		for (LayoutObject ref : objectSource.getHeadObjects(objectGetter)) {
			if (catalogObjects.add(ref))
				headObjects.add(ref);
		}
	}

	/**
	 * Streams, integers, signature handlers, page dictionaries and the encryption dictionary stay
	 * outside object streams.
	 */
	private boolean isPackable(LayoutObject ref) {
		PdfObject target = ref.getContent().getObject();
		return !(isEncryptionDict(target)
				|| target instanceof PdfStream
				|| target instanceof PdfInteger || target instanceof SignatureHandler
				|| isPageDict(target));
	}

	public List<List<LayoutObject>> getGroups() {
		return objectGroups;
	}

	public List<LayoutObject> getHeadObjects() {
		return headObjects;
	}

	public List<LayoutObject> getPageObjects() {
		return pageObjects;
	}

	public List<LayoutObject> getBodyObjects() {
		return bodyObjects;
	}

	public List<LayoutObject> getFixedObjects() {
		return fixedObjects;
	}

	public List<LayoutObject> getRemainingObjects() {
		return new ArrayList<LayoutObject>(remainingObjects);
	}

	public List<List<LayoutObject>> getGroupSizes() {
		return groupSizes;
	}

	/**
	 * Built once and cached, so it must not be called before numbering. pageObjects must be
	 * non-empty, because its first entry supplies the first page's number.
	 */
	public LinearizationDictionary getTrailer() throws IOException, PDFException {
		if (trailer == null) {
			LayoutObject firstPage = pageObjects.get(0);
			trailer = new LinearizationDictionary(catalogNumber, baseObjNum, firstPage.getNumber(), getGroupCount());
		}
		return trailer;
	}

	public int getGroupCount() {
		// The extra one counts the first page group, which is kept in pageObjects rather than
		// objectGroups.
		return objectGroups.size() + 1;
	}

	public int getSize() {
		return size;
	}

	public Set<Integer> getObjectNumbers() {
		// Returns the key view of the map, so it holds the source numbers rather than the new
		// ones.
		return objectsByNumber.keySet();
	}

	public TrailerObjects getSourceTable() {
		return sourceTable;
	}

	public SignatureObject getSignature() {
		return signature;
	}

	public CryptContext getEncryption() {
		return encryption;
	}

	/**
	 * Returns the entries for page and body objects; it is null unless buildSections has run.
	 */
	public List<XrefEntry> getPageStreamIndex() {
		return xrefEntries;
	}

	/**
	 * Returns the entries for groups, fixed and remaining objects; it is null unless buildSections
	 * has run.
	 */
	public List<XrefEntry> getXrefEntries() {
		return pageStreamIndex;
	}

	public boolean isXrefStream() {
		return xrefStream;
	}

	public int getEncryptObjNum() {
		return encryptObjNum;
	}

	public int getHintObjNum() {
		return hintObjNum;
	}

	public int getFirstObjNum() {
		return firstObjNum;
	}
	
}
