package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.TokenTypes;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfDocument;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.util.edit.ByteEditor;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The resources class provides methods that make it easier to retrieve
 * information and objects from resources dictionary.
 *
 */
public class PdfResources {

	private ResourceNames xObjects;

	private ResourceNames colorSpaces;

	private ResourceNames extGStates;

	private ResourceNames patterns;

	private ResourceNames properties;

	private ResourceNames fonts;

	private ResourceNames shadings;

	private PdfObject procSet;

	private PdfDictionary resources;

	private PdfDictionary owner;

	private String resourceName;

	private PdfResources parent;

	private static PdfArray defaultProcSet;

	// --------------------------------------------------------------------------

	public PdfResources(PdfDictionary owner) throws PDFException {
		this(owner, "Resources", null);
	}

	// --------------------------------------------------------------------------

	public PdfResources(PdfDictionary owner, PdfResources parent) throws PDFException {
		this(owner, "Resources", parent);
	}

	// --------------------------------------------------------------------------

	public PdfResources(PdfDictionary owner, String resourceName, PdfResources parent) throws PDFException {
		this.parent = parent;
		this.owner = owner;
		this.resourceName = resourceName;

		if (this.owner != null) {
			// The cast throws ClassCastException if the entry exists but is not a dictionary.
			this.resources = (PdfDictionary) this.owner.getResolved(this.resourceName);
		} else {
			resources = null;
		}

		loadCategories(resources);
	}

	// --------------------------------------------------------------------------

	/**
	 * Return the resources owner dictionary, or null if no owner was specified
	 * 
	 * @return the resources owner dictionary
	 */
	public PdfDictionary getOwner() {
		return owner;
	}

	// --------------------------------------------------------------------------

	public void loadCategories(PdfDictionary resources) throws PDFException {
		this.resources = resources;

		if (resources != null) {
			patterns = new ResourceNames(subdictionary(resources, "Pattern"), "Pattern", "P");

			extGStates = new ResourceNames(subdictionary(resources, "ExtGState"), "ExtGState", "GS");

			properties = new ResourceNames(subdictionary(resources, "Properties"), "Properties", "PR");

			fonts = new ResourceNames(subdictionary(resources, "Font"), "Font", "f");

			shadings = new ResourceNames(subdictionary(resources, "Shading"), "Shading", "sh");

			colorSpaces = new ResourceNames(subdictionary(resources, "ColorSpace"), "ColorSpace", "cs");

			xObjects = new ResourceNames(subdictionary(resources, "XObject"), "XObject", "xo");

			procSet = resources.getResolved("ProcSet");
		} else {
			patterns = new ResourceNames(null, "Pattern", "P");
			extGStates = new ResourceNames(null, "ExtGState", "GS");
			properties = new ResourceNames(null, "Properties", "PR");
			fonts = new ResourceNames(null, "Font", "f");
			colorSpaces = new ResourceNames(null, "ColorSpace", "cs");
			shadings = new ResourceNames(null, "Shading", "sh");
			xObjects = new ResourceNames(null, "XObject", "xo");
			// Without a dictionary every category is empty and procSet holds the shared default
			// array. Nothing is written until ensureResources creates the dictionary.
			procSet = createDefaultProcSet();
		}
	}

	// --------------------------------------------------------------------------

	private static PdfDictionary subdictionary(PdfDictionary dictionary, String key) throws PDFException {
		// Missing and non-dictionary values both count as absent.
		if (dictionary.getResolved(key) instanceof PdfDictionary) {
			return (PdfDictionary) dictionary.getResolved(key);
		} else {
			return null;
		}
	}

	// --------------------------------------------------------------------------

	/**
	 * Find a shading
	 *
	 */
	public PdfDictionary findShading(String name) throws PDFException {
		// Lookup goes nearest first: this level, then each parent in turn. It returns null when no
		// level defines the name. The other find methods follow the same order.
		PdfDictionary result = shadings.getSubdictionary(name);
		if (result != null) {
			return result;
		}

		if (parent != null) {
			return parent.findShading(name);
		}

		return result;
	}

	// --------------------------------------------------------------------------

	/**
	 * Find a font
	 *
	 */
	public PdfDictionary findFont(String name) throws PDFException {
		PdfDictionary result = fonts.getSubdictionary(name);
		if (result != null) {
			return result;
		}

		if (parent != null) {
			return parent.findFont(name);
		}

		return result;
	}

	// --------------------------------------------------------------------------

	/**
	 * 
	 * @param name
	 *            The name of the color space as specified in the name resources.
	 */
	public PdfObject findColorSpace(String name) throws PDFException {
		// Uses lookupResource because a color space resource may be a name or an array, not only a
		// dictionary.
		PdfObject result = colorSpaces.lookupResource(name);
		if (result != null) {
			return result;
		}

		if (parent != null) {
			return parent.findColorSpace(name);
		}

		return result;
	}

	// --------------------------------------------------------------------------

	/**
	 * Find an XObject
	 *
	 */
	public PdfDictionary findXObject(String name) throws PDFException {
		PdfDictionary result = xObjects.getSubdictionary(name);
		if (result != null) {
			return result;
		}

		if (parent != null) {
			return parent.findXObject(name);
		}

		return result;
	}

	// --------------------------------------------------------------------------

	/**
	 * Remove an XObject
	 *
	 */
	public void removeXObject(String name) throws PDFException {
		// Removes from this level only; parents are not touched.
		xObjects.removeByName(name);
	}

	// --------------------------------------------------------------------------

	/**
	 * Find a pattern
	 *
	 */
	public PdfDictionary findPattern(String name) throws PDFException {
		PdfDictionary result = patterns.getSubdictionary(name);
		if (result != null) {
			return result;
		}

		if (parent != null) {
			return parent.findPattern(name);
		}

		return result;
	}

	// --------------------------------------------------------------------------

	/**
	 * Find an extended graphics state parameter dictionary
	 *
	 */
	public PdfDictionary findExtGState(String name) throws PDFException {
		PdfDictionary result = extGStates.getSubdictionary(name);
		if (result != null) {
			return result;
		}

		if (parent != null) {
			return parent.findExtGState(name);
		}

		return result;
	}

	// --------------------------------------------------------------------------

	/**
	 * Find a property list
	 *
	 */
	public PdfDictionary findProperties(String name) throws PDFException {
		PdfDictionary result = properties.getSubdictionary(name);
		if (result != null) {
			return result;
		}

		if (parent != null) {
			return parent.findProperties(name);
		}

		return result;
	}

	// --------------------------------------------------------------------------

	/**
	 * Get the extended graphics state associated with the indirect reference
	 *
	 */
	public String getExtGStateName(PdfRef ref) throws PDFException {
		return extGStates.assignName(ref, ensureResources(true));
	}

	// --------------------------------------------------------------------------

	/**
	 * Get the font associated with the indirect reference
	 *
	 */
	public String getFontName(PdfRef ref, String baseFont) throws PDFException {
		return fonts.allocateName(ref, ensureResources(true), null, baseFont);
	}

	// --------------------------------------------------------------------------

	/**
	 * Get the resource name of the pattern reference, making sure it exists in
	 * the resources.
	 *
	 */
	public String getPatternName(PdfDictionary pdfDict, PdfRef ref) throws PDFException {
		return patterns.assignName(ref, ensureResources(true));
	}

	// --------------------------------------------------------------------------

	/**
	 * Get the name of an image and make sure it exists in the page resources
	 *
	 */
	public String getImageName(PdfRef imageRef) throws PDFException {
		return xObjects.allocateName(imageRef, ensureResources(true), "Img", null);
	}

	// --------------------------------------------------------------------------

	/**
	 * Get the name of a color space and make sure it exists in the page
	 * resources
	 * 
	 * @param colorSpaceRef
	 *            A reference to the pdf color space
	 * @return the name of the colors space as a String, that is defined in the
	 *         resources
	 */
	public String getColorSpaceName(PdfRef colorSpaceRef) throws PDFException {
		return colorSpaces.allocateName(colorSpaceRef, ensureResources(true), "cs", null);
	}

	// --------------------------------------------------------------------------

	/**
	 * Get the name of a form and make sure it exists in the page resources
	 *
	 */
	public String getFormName(PdfRef formRef) throws PDFException {
		return xObjects.allocateName(formRef, ensureResources(true), "Frm", null);
	}

	// --------------------------------------------------------------------------

	/**
	 * Get the name of an embedded form and make sure it exists in the page
	 * resources.
	 *
	 * @param requestedName
	 *            The requested name, or null to accept the system-generated
	 *            name.
	 */
	public String getFormNameAs(PdfRef formRef, String requestedName) throws PDFException {
		return xObjects.allocateName(formRef, ensureResources(true), "Frm", requestedName);
	}

	// --------------------------------------------------------------------------

	/**
	 * Marks an XObject name as taken (with a null entry), so that names made for new XObjects
	 * skip it.
	 */
	public void reserveName(String name) throws PDFException {
		PdfDictionary res = ensureResources(true);
		if (res == null)
			return;
		PdfDictionary xobjectDict = (PdfDictionary) res.getResolved("XObject");
		if (xobjectDict == null) {
			xobjectDict = new PdfDictionary();
			res.put("XObject", xobjectDict);
		}
		if (xobjectDict.getRaw(name) == null)
			xobjectDict.put(name, new NullObject());
	}

	// --------------------------------------------------------------------------

	/**
	 * Remove the specified name from the XObject resources, if it is defined.
	 *
	 */
	public boolean removeXObjectIfPresent(String xObjName) throws PDFException {
		boolean removed = false;
		PdfObject xObjects = resources != null ? resources.getResolved("XObject") : null;

		if (xObjects != null && (xObjects instanceof PdfDictionary)) {
			PdfDictionary objDict = (PdfDictionary) xObjects;

			// The raw lookup keeps an indirect entry as a PdfRef, so the reference can also be
			// dropped from the xObjects tracking. This lookup is case-sensitive, while the removal
			// below ignores case.
			PdfObject ro = objDict.getRaw(xObjName);

			if (ro != null) {
				if (ro instanceof PdfRef) {
					this.xObjects.removeResource((PdfRef) ro);
				}

				objDict.removeIgnoreCase(xObjName);

				removed = true;
			}
		}

		return removed;
	}

	// --------------------------------------------------------------------------

	/*
	 * Copies the resources and the media box inherited from the parent nodes
	 * into the dictionary.
	 */
	public static void inheritResources(PdfDictionary pdfDict) throws PDFException {
		PdfDictionary res = (PdfDictionary) pdfDict.getResolved("Resources");
		PdfDictionary parent = (PdfDictionary) pdfDict.getResolved("Parent");

		// parentRefs ends the walk if a Parent chain loops back to a node already visited.
		Set<PdfRef> parentRefs = new HashSet<PdfRef>();
		while (parent != null && !parentRefs.contains(parent.getReference())) {
			parentRefs.add(parent.getReference());

			PdfDictionary parentResource = (PdfDictionary) parent.getResolved("Resources");

			// The walk goes nearest ancestor first, and copyCategory skips categories already
			// present. The nearest level that defines a category supplies all of it, and further
			// ancestors add nothing to it.
			if (parentResource != null) {
				// A Resources dictionary is created only when some ancestor actually has
				// resources.
				if (res == null) {
					res = new PdfDictionary();
					res.put("ProcSet", createDefaultProcSet());
					pdfDict.put("Resources", res);
				}

				// xobjects
				copyCategory(res, (PdfDictionary) parentResource.getResolved("XObject"), "XObject");

				// shadings
				copyCategory(res, (PdfDictionary) parentResource.getResolved("Shading"), "Shading");

				// fonts
				copyCategory(res, (PdfDictionary) parentResource.getResolved("Font"), "Font");

				// color spaces
				copyCategory(res, (PdfDictionary) parentResource.getResolved("ColorSpace"), "ColorSpace");

				// patterns
				copyCategory(res, (PdfDictionary) parentResource.getResolved("Pattern"), "Pattern");

				// extended graphics state
				copyCategory(res, (PdfDictionary) parentResource.getResolved("ExtGState"), "ExtGState");

				// properties
				copyCategory(res, (PdfDictionary) parentResource.getResolved("Properties"), "Properties");
			}

			parent = parent.getResolved("Parent") instanceof PdfDictionary
					? (PdfDictionary) parent.getResolved("Parent") : null;
		}

		if (pdfDict.getResolved("MediaBox") == null) {
			PdfDictionary node = (PdfDictionary) pdfDict.getResolved("Parent");
			Set<PdfRef> nodeRefs = new HashSet<PdfRef>();
			while (node != null && nodeRefs.add(node.getReference())) {
				PdfObject mediaBoxVal = node.getResolved("MediaBox");
				if (mediaBoxVal != null && (mediaBoxVal instanceof PdfArray)) {
					// Only the nearest ancestor's box is used. It is copied so the page does not
					// share the array with that ancestor.
					pdfDict.put("MediaBox", ((PdfArray) mediaBoxVal).copy());
					break;
				}
				node = (PdfDictionary) node.getResolved("Parent");
			}
		}

	}

	// --------------------------------------------------------------------------

	/**
	 * Initialize the resources dictionary if it does not already exist. The
	 * parent resources values will be copied, if available.
	 *
	 * @param ensure True to ensure that a resources dictionary exists
	 * @return The modified resources, or null in the case that the dictionary
	 * 	has no owner.
	 */
	public PdfDictionary ensureResources(boolean ensure) throws PDFException {
		// initialize resources if they don't already exist
		if (resources == null && ensure) {
			// The new dictionary is attached to the owner under resourceName and seeded from the
			// nearest ancestor that has its own dictionary. With ensure false, the current
			// dictionary is returned as is, which may be null.
			resources = new PdfDictionary();

			if (owner == null) {
				// Without an owner there is nowhere to attach the dictionary, so null is returned.
				return null;
			}

			// set the resources dictionary
			owner.put(resourceName, resources);

			PdfResources parentResources = findParentResources();
			if (parentResources != null) {
				// copy information from parent
				xObjects.copyFrom(parentResources.xObjects, resources);
				extGStates.copyFrom(parentResources.extGStates, resources);
				colorSpaces.copyFrom(parentResources.colorSpaces, resources);
				patterns.copyFrom(parentResources.patterns, resources);
				fonts.copyFrom(parentResources.fonts, resources);
				shadings.copyFrom(parentResources.shadings, resources);
				properties.copyFrom(parentResources.properties, resources);

				if (parentResources.procSet != null) {
					PdfObject parentProcSet = parentResources.procSet.resolve();
					if (parentProcSet != null && parentProcSet instanceof PdfArray) {
						// The parent's ProcSet array is copied so later edits here leave the
						// parent's unchanged.
						procSet = ((PdfArray) parentProcSet).copy();
					}
				}

				if (procSet == null) {
					procSet = createDefaultProcSet();
				}

				// The default array is shared by every caller of createDefaultProcSet, so a
				// DirectValue ProcSet is stored through its copy().
				if (procSet instanceof DirectValue) {
					procSet = ((DirectValue) procSet).copy();
				}

				resources.put("ProcSet", procSet);
			}
		}

		return resources;
	}

	// --------------------------------------------------------------------------

	private PdfResources findParentResources() throws PDFException {
		// Skips ancestors without their own dictionary and returns the nearest one that has one,
		// or null.
		PdfResources currentParent = parent;
		while (currentParent != null) {
			if (currentParent.resources != null) {
				return currentParent;
			}

			currentParent = currentParent.parent;
		}

		return null;
	}

	// --------------------------------------------------------------------------

	private static void copyCategory(PdfDictionary res, PdfDictionary category, String name) throws PDFException {
		// A category is copied whole only when absent. An existing category in res is kept as is,
		// without the parent's entries.
		if (category == null || res.getResolved(name) != null) {
			// nothing to copy, or category already present in resources
			return;
		}

		PdfDictionary subdict = new PdfDictionary();
		Enumeration<String> keys = category.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Raw values are copied, so indirect entries stay references to the same objects.
			subdict.put(key, category.getRaw(key));
		}

		res.put(name, subdict);
	}

	// --------------------------------------------------------------------------

	private static PdfArray createDefaultProcSet() {
		// Built once; the same instance is returned on every call, so callers that store it must
		// not modify it.
		if (defaultProcSet == null) {
			defaultProcSet = new PdfArray();
			defaultProcSet.add(new PdfName("PDF"));
			defaultProcSet.add(new PdfName("Text"));
			defaultProcSet.add(new PdfName("ImageB"));
			defaultProcSet.add(new PdfName("ImageC"));
			defaultProcSet.add(new PdfName("ImageI"));
		}

		return defaultProcSet;
	}

	// --------------------------------------------------------------------------

	public List<PdfObject> getFontList() {
		List<PdfObject> fontCollection = new LinkedList<PdfObject>();

		if (fonts.dictionary == null) {
			return fontCollection;
		}
		Enumeration<PdfObject> e = fonts.dictionary.elements();
		while (e.hasMoreElements()) {
			fontCollection.add(e.nextElement());
		}

		return fontCollection;
	}

	// --------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public void mapFontsByBaseFont(Hashtable<String, Object> baseFontDict) throws PDFException {
		if (fonts == null) {
			// no fonts to map
			return;
		}

		Vector<?> fontVector = fonts.getResources();
		if (fontVector == null || fontVector.size() == 0) {
			// no fonts to add
			return;
		}

		for (int i = 0; i < fontVector.size(); i++) {
			// Every entry returned by getResources is cast to PdfRef.
			PdfRef fontref = (PdfRef) fontVector.get(i);
			PdfObject f = fontref.resolve();

			if (f instanceof PdfDictionary) {
				PdfObject obj = ((PdfDictionary) f).getResolved("BaseFont");
				// Fonts without a name-valued BaseFont are skipped.
				if (obj == null || !(obj instanceof PdfName)) {
					continue;
				}

				String baseFont = obj.getStringValue();

				// Each base font maps to one PdfRef, or to a Set once a second, different
				// reference with the same base font appears. The same reference seen twice adds
				// nothing.
				Object o = baseFontDict.get(baseFont);
				if (o == null) {
					baseFontDict.put(baseFont, fontref);
				} else if (o instanceof HashSet) {
					((HashSet<Object>) o).add(fontref);
				} else if (o instanceof PdfRef && !fontref.equals(o)) {
					Set<Object> s = new HashSet<Object>();
					s.add((PdfRef) o);
					s.add(fontref);
					baseFontDict.put(baseFont, s);
				}
			}
		}
	}

	// --------------------------------------------------------------------------

	/*
	 * Matches the fonts to the fonts in the base font dictionary.
	 */
	@SuppressWarnings("unchecked")
	public void matchFonts(Hashtable<String, Object> baseFontDict, Hashtable<PdfObject, PdfRef> objMap) throws PDFException {
		// An empty map returns before any parent is visited.
		if (fonts == null || baseFontDict == null || baseFontDict.size() == 0) {
			// no fonts to add
			return;
		}

		// Ancestors are matched first, then this level.
		if (parent != null) {
			parent.matchFonts(baseFontDict, objMap);
		}

		Vector<?> fontVector = fonts.getResources();
		if (fontVector == null || fontVector.size() == 0) {
			// no fonts to add
			return;
		}

		for (int i = 0; i < fontVector.size(); i++) {
			PdfRef fontref = (PdfRef) fontVector.get(i);
			// Fonts already mapped are skipped, so a font reached through several levels is
			// matched once.
			if (objMap.get(fontref) != null) {
				continue;
			}

			PdfObject fontObject = fontref.resolve();

			if (fontObject instanceof PdfDictionary) {
				PdfObject obj = ((PdfDictionary) fontObject).getResolved("BaseFont");
				if (obj == null || !(obj instanceof PdfName)) {
					continue;
				}

				String baseFont = obj.getStringValue();

				// If a font with the same base font exists, then compare the
				// streams.
				Object o = baseFontDict.get(baseFont);
				if (o instanceof Set) {
					Iterator<PdfRef> it = ((Set<PdfRef>) o).iterator();
					while (it.hasNext()) {
						PdfRef r = it.next();
						// The first equivalent candidate wins.
						if (fontObject.isEquivalent(r.resolve())) {
							// Stream matched!
							objMap.put(fontref, r);
							break;
						}
					}
				} else if (o instanceof PdfRef) {
					PdfRef r = (PdfRef) o;
					if (fontObject.isEquivalent(r.resolve())) {
						objMap.put(fontref, r);
					}
				}
			}
		}
	}

	// --------------------------------------------------------------------------

	public List<PdfRef> getImages() {
		List<PdfRef> imgCollection = new LinkedList<PdfRef>();

		if (xObjects.dictionary == null) {
			return imgCollection;
		}
		Enumeration<PdfObject> e = xObjects.dictionary.elements();
		while (e.hasMoreElements()) {
			try {
				PdfObject obj = e.nextElement();
				if (obj instanceof PdfRef) {
					PdfRef imgRef = (PdfRef) obj;
					PdfObject imgDict = imgRef.resolve();
					if (imgDict instanceof PdfDictionary) {
						PdfObject subType = ((PdfDictionary) imgDict).getResolved("Subtype");
						if (subType != null && subType.nameEquals("Image")) {
							imgCollection.add(imgRef);
						}
					}
				}
			} catch (PDFException ex) {
				// ignore
			}
		}

		return imgCollection;
	}

	// --------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public void renumberXObjects(Hashtable<Integer, Set<PdfRef>> xobjMap, Hashtable<PdfObject, PdfRef> objMap) throws PDFException {
		// xobjMap groups candidate streams by length, so only streams of equal length are compared
		// in full.
		if (xobjMap == null || xobjMap.size() == 0) {
			// nothing to map
			return;
		}

		if (parent != null) {
			parent.renumberXObjects(xobjMap, objMap);
		}

		// Tracks form XObjects already descended into, so a form reached twice, or a cycle of
		// forms, is walked only once per call.
		Set<PdfRef> modified = new HashSet<PdfRef>();

		remapCategory(xObjects, xobjMap, objMap, modified);
	}

	// --------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private void remapCategory(ResourceNames names, Hashtable<Integer, Set<PdfRef>> xobjMap, Hashtable<PdfObject, PdfRef> objMap, Set<PdfRef> modified) throws PDFException {
		Vector<?> xobjectVector = names.getResources();
		if (xobjectVector == null || xobjectVector.size() == 0) {
			// no objects to renumber
			return;
		}

		for (int i = 0; i < xobjectVector.size(); i++) {
			PdfRef xobjectRef = (PdfRef) xobjectVector.get(i);
			if (objMap.get(xobjectRef) != null) {
				continue;
			}

			PdfObject xobjectObject = xobjectRef.resolve();
			if (xobjectObject instanceof PdfStream) {
				PdfStream stream = (PdfStream) xobjectObject;
				Integer streamLength = new Integer(stream.getLength());
				Set<PdfRef> matchingStreams = xobjMap.get(streamLength);

				// When no stream of this length is registered and the stream is a form, its own
				// XObjects are remapped instead. A form whose length has candidates but no match
				// is not descended into.
				if (matchingStreams != null) {
					Iterator<PdfRef> it = matchingStreams.iterator();
					while (it.hasNext()) {
						PdfRef r = it.next();
						// Each comparison gets a fresh visited set.
						if (((PdfStream) xobjectObject).deepEquals(r.resolve(), new HashSet<PdfObject>())) {
							// Stream matched!
							objMap.put(xobjectRef, r);
							break;
						}
					}
				} else if (stream.getResolved("Subtype").nameEquals("Form")
						&& modified.add(stream.getReference())) {
					remapCategory(new PdfResources(stream).xObjects, xobjMap, objMap, modified);
				}
			}
		}
	}

	// --------------------------------------------------------------------------

	/*
	 * Copies the resources from one page dictionary into another.
	 */
	public static Hashtable<String, Hashtable<String, String>> mergeResources(PdfDictionary dest, PdfDictionary src, Hashtable<PdfObject, PdfRef> objMap) throws PDFException {

		// Maps each category name to a table of old key to new key, for rewriteContent to apply to
		// the content stream. Only categories with renames appear.
		Hashtable<String, Hashtable<String, String>> categoryMap = new Hashtable<String, Hashtable<String, String>>();

		mergeCategory(dest, src, "Pattern", categoryMap, objMap);

		mergeCategory(dest, src, "ExtGState", categoryMap, objMap);

		mergeCategory(dest, src, "Properties", categoryMap, objMap);

		mergeCategory(dest, src, "Font", categoryMap, objMap);

		mergeCategory(dest, src, "Shading", categoryMap, objMap);

		mergeCategory(dest, src, "ColorSpace", categoryMap, objMap);

		mergeCategory(dest, src, "XObject", categoryMap, objMap);

		return categoryMap;
	}

	// --------------------------------------------------------------------------

	private static void mergeCategory(PdfDictionary dest, PdfDictionary src, String name,
			Hashtable<String, Hashtable<String, String>> categoryMap, Hashtable<PdfObject, PdfRef> objMap) throws PDFException {

		// If the destination lacks the category, the whole source subdictionary is linked in and
		// no renames are recorded. Otherwise the entries are merged one by one.
		PdfDictionary srcSubdict = (PdfDictionary) src.getDirectResolved(name);
		if (srcSubdict == null) {
			// no resources in source to merge
			return;
		}

		PdfDictionary destSubdict = (PdfDictionary) dest.getDirectResolved(name);
		if (destSubdict == null) {
			// simply create a link to the resource dictionary
			if (objMap != null && srcSubdict.getReference() != null) {
				PdfObject refsubdict = dest.getReference()
						.getDocument().importObject(srcSubdict.getReference(), srcSubdict, objMap);
				dest.put(name, refsubdict);
			} else {
				dest.addIndirect(name, srcSubdict);
			}
		} else {
			// merge the category
			Hashtable<String, String> entryMap = mergeEntries(destSubdict, srcSubdict, objMap);
			if (entryMap != null) {
				categoryMap.put(name, entryMap);
			}
		}
	}

	// --------------------------------------------------------------------------

	private static Hashtable<String, String> mergeEntries(PdfDictionary dest, PdfDictionary src, Hashtable<PdfObject, PdfRef> objMap) throws PDFException {

		Hashtable<String, String> entryMap = new Hashtable<String, String>();

		Enumeration<String> srcKeys = src.keys();
		while (srcKeys.hasMoreElements()) {
			String key = srcKeys.nextElement();
			PdfObject ro = src.getDirectResolved(key);

			// This check resolves the value, so a key whose value resolves to nothing counts as
			// free.
			if (dest.getResolved(key) == null) {
				// no conflict! simply create a link to the resource dictionary
				if (objMap != null && ro instanceof PdfDocument) {
					PdfRef ref = ((PdfDocument) ro).getReference();
					PdfObject refro = dest.getReference().getDocument().importObject(ref, ro, objMap);
					dest.put(key, refro);
				} else {
					dest.addIndirect(key, ro);
				}
			} else {
				PdfObject srcro = src.getRaw(key);
				PdfObject destro = dest.getRaw(key);
				// A raw value that is the same object from the same document needs no rename and
				// is not added to the map.
				if (destro.equals(srcro) && destro.getDocument() == srcro.getDocument()) {
					// everything's the same, no problem!
					continue;
				}

				// it looks like we have a conflict!
				// find a unique name for the object
				String newKey = key;
				// A conflicting key gets the first free suffix counting from 1. "F1" becomes
				// "F1_1", or "F1_2" if "F1_1" is already in the destination.
				int count = 1;

				newKey += "_" + count;
				while (dest.getRaw(newKey) != null) {
					++count;
					newKey = key + "_" + count;
				}

				entryMap.put(key, newKey);

				// now add the object under the new key
				if (objMap != null && ro instanceof PdfDocument) {
					PdfRef ref = ((PdfDocument) ro).getReference();
					PdfObject refro = dest.getReference().getDocument().importObject(ref, ro, objMap);
					dest.put(newKey, refro);
				} else {
					dest.addIndirect(newKey, ro);
				}
			}
		}

		// Null rather than an empty map lets mergeCategory record only categories that had
		// renames.
		if (entryMap.size() == 0) {
			entryMap = null;
		}

		return entryMap;
	}

	// --------------------------------------------------------------------------

	public static byte[] rewriteContent(Hashtable<String, Hashtable<String, String>> categoryMap, PdfStream content) throws PDFException {
		byte[] streamData = content.getDecodedData();
		ByteEditor loader = new ByteEditor();

		// With nothing to rename, the decoded data is returned, not the stream's encoded bytes.
		if (categoryMap == null || categoryMap.size() == 0) {
			// no map to rewrite
			return streamData;
		}

		Hashtable<String, String> entryMap;

		// fonts
		entryMap = categoryMap.get("Font");
		// Each category of the map is applied to the operators that name its resources.
		if (entryMap != null) {
			String tf = "Tf";
			byte[] tfData = tf.getBytes();
			// Tf takes its operands as "/Name size Tf", so the name is two tokens before the
			// operator. The first findNameStart call finds the start of the size and the second
			// finds the name. For "/F1 12 Tf" the operator starts at 7, the size at 4 and the name
			// at 0, and bytes 0 up to 4 are replaced.
			int opStart = indexOfToken(streamData, 0, tfData);

			while (opStart != -1) {
				StringBuffer c = new StringBuffer();
				int numberEnd = findNameStart(streamData, opStart, null);
				if (numberEnd != -1) {
					int nameStart = findNameStart(streamData, numberEnd, c);
					// Only operands starting with '/' are names. The map is keyed without the
					// slash.
					if (nameStart != -1 && c.charAt(0) == '/') {
						String newName = entryMap.get(c.substring(1));
						if (newName != null) {
							// Edits are recorded against offsets in the original decoded bytes and
							// applied together at the end. Earlier replacements therefore never
							// shift the offsets that later searches use.
							loader.replace(nameStart, numberEnd,
									("/" + newName + " ").getBytes());
						}
					}
				}

				opStart = indexOfToken(streamData, opStart + tfData.length, tfData);
			}
		}

		// images and forms
		entryMap = categoryMap.get("XObject");
		if (entryMap != null) {
			String t = "Do";
			byte[] tData = t.getBytes();
			renameOperator(streamData, tData, entryMap, loader);
		}

		// extended graphics states
		entryMap = categoryMap.get("ExtGState");
		if (entryMap != null) {
			String t = "gs";
			byte[] tData = t.getBytes();
			renameOperator(streamData, tData, entryMap, loader);
		}

		// color spaces
		entryMap = categoryMap.get("ColorSpace");
		if (entryMap != null) {
			String t1 = "CS";
			byte[] tData1 = t1.getBytes();
			// The stroking and non-stroking color space operators both name the resource, so both
			// are rewritten with the same map.
			renameOperator(streamData, tData1, entryMap, loader);

			String t2 = "cs";
			byte[] tData2 = t2.getBytes();
			renameOperator(streamData, tData2, entryMap, loader);
		}

		// shadings
		entryMap = categoryMap.get("Shading");
		if (entryMap != null) {
			renameOperator(streamData, "sh".getBytes(), entryMap, loader);
		}

		// patterns
		entryMap = categoryMap.get("Pattern");
		if (entryMap != null) {
			renameOperator(streamData, "scn".getBytes(), entryMap, loader);
			renameOperator(streamData, "SCN".getBytes(), entryMap, loader);
		}

		// properties
		entryMap = categoryMap.get("Properties");
		if (entryMap != null) {
			renameOperator(streamData, "BDC".getBytes(), entryMap, loader);
			renameOperator(streamData, "DP".getBytes(), entryMap, loader);
		}

		if (loader.hasEdits()) {
			// write the rewrited stream
			streamData = loader.apply(streamData);
		}

		return streamData;
	}

	// --------------------------------------------------------------------------

	private static void renameOperator(byte[] streamData, byte[] operator, Hashtable<String, String> entryMap, ByteEditor loader) {
		// Handles operators that take a single name operand directly before them, as in "/Im1 Do".
		// The bytes from the name up to the operator are replaced.
		int opStart = indexOfToken(streamData, 0, operator);
		while (opStart != -1) {
			StringBuffer c = new StringBuffer();
			int nameStart = findNameStart(streamData, opStart, c);
			if (nameStart != -1 && c.charAt(0) == '/') {
				String newName = entryMap.get(c.substring(1));
				if (newName != null) {
					loader.replace(nameStart, opStart,
							("/" + newName + " ").getBytes());
				}
			}

			opStart = indexOfToken(streamData, opStart + operator.length, operator);
		}
	}

	// --------------------------------------------------------------------------

	/*
	 * Returns the start of the next occurrence of the token that is delimited on
	 * both sides, searching from the offset, or -1 if there is none.
	 */
	private static int indexOfToken(byte[] streamData, int offset, byte[] token) {
		// Scans forward as a small state machine. tokenOff is -1 while no candidate is open;
		// otherwise it counts the token bytes matched since the last boundary byte. A match needs
		// a boundary before it and a boundary or the end of the data after it, so "Tf" inside
		// "xTf" or "Tfx" is skipped. Because tokenOff starts at -1, a token at offset 0 is never
		// reported.
		int tokenOff = -1;

		while (offset < streamData.length) {
			if (TokenTypes.isTokenBoundary(streamData[offset])) {
				tokenOff = 0;
			} else if (tokenOff == -1 || streamData[offset] != token[tokenOff]) {
				tokenOff = -1;
			} else if (++tokenOff < token.length) {
				// do nothing, this is the common case (tokenOff++)
			} else if (offset == streamData.length - 1
					|| TokenTypes.isTokenBoundary(streamData[offset + 1])) {
				// Example: in "/F1 12 Tf" the 'f' at index 8 completes the match, so 8 - 2 + 1 = 7
				// is returned.
				return offset - token.length + 1;
			} else {
				// The token bytes are followed by a non-boundary byte, so the candidate is dropped
				// until the next boundary.
				tokenOff = -1;
			}
			++offset;
		}

		return -1;
	}

	// --------------------------------------------------------------------------

	/*
	 * Returns the start of the token preceding the offset, or -1 if there is
	 * none, and appends the token to name if given.
	 */
	private static int findNameStart(byte[] doc, int offset, StringBuffer name) {

		// move back until hit non whitespace
		while (--offset > 0 && TokenTypes.isWhitespace(doc[offset])) ;
		// The loop above stops before testing index 0. A token that ends at index 0, or only
		// whitespace before the offset, therefore gives -1.
		if (offset <= 0) {
			return -1;
		}

		// name ends here
		int iNameEnd = offset;

		// move to the back of the whitespace before the name
		while (--offset > 0 && (!TokenTypes.isWhitespace(doc[offset])) && doc[offset] != '/') ;

		// if we stopped on a whitespace char, move forward one character
		if (TokenTypes.isWhitespace(doc[offset])) {
			// Stopping on '/' leaves the offset on the slash, so a returned name keeps its leading
			// '/'. Stopping on whitespace needs this step past it.
			offset++;
		}

		if (name != null) {
			// The text runs from the returned start to the last non-whitespace byte inclusive, so
			// it always holds at least one character.
			name.append(new String(doc, offset, iNameEnd - offset + 1));
		}

		return offset;
	}

	// --------------------------------------------------------------------------

	public ResourceNames getFonts() {
		return fonts;
	}

	// --------------------------------------------------------------------------

	public ResourceNames getXObjects() {
		return this.xObjects;
	}

	// --------------------------------------------------------------------------

	public ResourceNames getColorSpaces() {
		return colorSpaces;
	}

	// --------------------------------------------------------------------------

	public ResourceNames getExtGStates() {
		return extGStates;
	}

	// --------------------------------------------------------------------------

	public ResourceNames getPatterns() {
		return patterns;
	}

	// --------------------------------------------------------------------------

	public ResourceNames getProperties() {
		return properties;
	}

	// --------------------------------------------------------------------------

	public ResourceNames getShadings() {
		return shadings;
	}

	// --------------------------------------------------------------------------

	/**
	 * Adds an already create object to this resource
	 * 
	 * @param name The name to store the object as
	 * @param ref The reference to add
	 */
	public void addXObject(String name, PdfRef ref) throws PDFException {
		// When this level has no dictionary but an ancestor does, the XObject is registered there
		// instead of creating a dictionary here.
		if (resources == null) {
			PdfResources parentRes = findParentResources();
			if (parentRes != null) {
				parentRes.addXObject(name, ref);
				return;
			}
		}

		// register the resource
		xObjects.registerResource(name, ref, ensureResources(true));
	}

	// --------------------------------------------------------------------------

	/**
	 * Get the underlying resources dictionary
	 * 
	 * @return The underlying resources dictionary, or null if no resources
	 */
	public PdfDictionary getResources() {
		return resources;
	}

	// --------------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		PdfResources resObj;

		if (this == obj) {
			// same instance
			return true;
		} else if (obj instanceof PdfResources) {
			resObj = (PdfResources) obj;
		} else {
			// not same type
			return false;
		}

		// Two instances are equal when they share an equal resources dictionary or, failing that,
		// when their parents are equal. Two parentless instances with different dictionaries are
		// never equal.
		if (resources != null && resources.equals(resObj.resources)) {
			// same resources dictionary
			return true;
		}

		if (parent != null) {
			// compare the parents
			return parent.equals(resObj.parent);
		} else {
			return false;
		}
	}

	// --------------------------------------------------------------------------

	@Override
	public int hashCode() {
		// Hashes in the same order as equals: own dictionary first, then parent, then identity.
		if (resources != null) {
			// use the resources dictionary's hash code as ours
			return resources.hashCode();
		} else if (parent != null) {
			// use the parent's hash code
			return parent.hashCode();
		} else {
			// otherwise use the default
			return super.hashCode();
		}
	}
}
