/*
 * Tracks the names under which indirect objects appear in one sub-dictionary of a PDF resources
 * dictionary, the one stored under resourceKey, plus a reverse map from reference to name. The map
 * is seeded from existing entries. allocateName and registerResource add to both, creating the
 * sub-dictionary in the given resources when absent. removeByName drops the sub-dictionary from
 * its parent once it empties. So dictionary may be null, and most queries then return null or do
 * nothing.
 */
package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceNames {
	private String resourceKey;
	private String defaultPrefix;
	PdfDictionary dictionary;

	/**
	 * Only grows, so generated names are never reissued by the counter.
	 */
	private int nameCounter = 1;

	private Hashtable<PdfObject, String> resourceNames = new Hashtable<PdfObject, String>();

	public ResourceNames(PdfDictionary dictionary, String resourceKey,
			String defaultPrefix) {
		this.dictionary = dictionary;
		this.resourceKey = resourceKey;
		this.defaultPrefix = defaultPrefix;

		if (this.dictionary != null && this.dictionary.size() > 0) {
			Enumeration names = this.dictionary.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();

				PdfObject ref = this.dictionary.getDirect(name);

				// Only indirect references are recorded. Direct objects get no reverse entry.
				if (ref instanceof PdfRef) {
					resourceNames.put(ref, name);
				}
			}
		}
	}

	public String assignName(PdfRef ref, PdfDictionary resourcesDict)
			throws PDFException {
		return allocateName(ref, resourcesDict, defaultPrefix, null);
	}

	/**
	 * Each name whose direct value equals removeRef goes through removeByName, which may also drop
	 * the whole sub-dictionary.
	 */
	public void removeResource(PdfRef removeRef) throws PDFException {
		if (dictionary != null && dictionary.size() > 0) {
			Enumeration<?> names = dictionary.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();

				PdfObject ref = dictionary.getDirect(name);

				if (removeRef.equals(ref)) {
					removeByName(name);
				}
			}
		}
	}

	public String allocateName(PdfRef ref, PdfDictionary resources,
			String namePrefix, String name) throws PDFException {
		String existingName = resourceNames.get(ref);

		// A reference that already has a name keeps it, whatever prefix or name is requested.
		if (existingName != null) {
			return existingName;
		} else {
			PdfDictionary resourcesDict = (PdfDictionary) resources
					.getResolved(resourceKey);

			// With nothing under resourceKey, a new empty dictionary is added to resources and
			// becomes the managed one.
			if (resourcesDict == null) {
				resourcesDict = new PdfDictionary();
				resources.put(resourceKey, resourcesDict);
				dictionary = resourcesDict;
			}

			if (dictionary == null) {
				dictionary = resourcesDict;
			}

			if (namePrefix == null) {
				namePrefix = defaultPrefix;
			}

			// Generated names skip taken ones. With prefix F, counter 1 and F1 present, the result
			// is F2 and the counter moves to 3.
			if (name == null) {
				synchronized (this) {
					name = namePrefix + nameCounter++;

					// Ensure the the generated name is unique
					while (resourcesDict.getResolved(name) != null) {
						name = namePrefix + nameCounter++;
					}
				}
			}

			// An explicit name is stored as given, replacing any entry under it.
			resourcesDict.put(name, ref);
			resourceNames.put(ref, name);

			return name;
		}
	}

	public void copyFrom(ResourceNames resourceNames, PdfDictionary dict)
			throws PDFException {
		// A missing source clears this manager and removes resourceKey from dict. Otherwise dict
		// gets a new sub-dictionary filled with the source's raw entries.
		if (resourceNames == null || resourceNames.dictionary == null) {
			dictionary = null;

			if (dict.getResolved(resourceKey) != null) {
				dict.removeIgnoreCase(resourceKey);
			}
		} else {
			dictionary = new PdfDictionary();

			Enumeration myEnum = resourceNames.dictionary.keys();

			while (myEnum.hasMoreElements()) {
				String name = (String) myEnum.nextElement();
				dictionary.put(name, resourceNames.dictionary.getRaw(name));
			}

			dict.put(resourceKey, dictionary);
		}
	}

	public Vector<PdfRef> getResources() {
		if (dictionary == null) {
			return null;
		}

		Vector<PdfRef> refs = new Vector<PdfRef>();
		Enumeration myEnum = dictionary.elements();
		while (myEnum.hasMoreElements()) {
			PdfObject obj = (PdfObject) myEnum.nextElement();
			if (obj instanceof PdfRef) {
				refs.add((PdfRef) obj);
			}
		}
		return refs;
	}

	public Enumeration<String> getNames() {
		if (dictionary != null) {
			return dictionary.keys();
		}
		return null;
	}

	public void putResource(String name, PdfRef ref) {
		if (dictionary != null) {
			dictionary.put(name, ref);
			resourceNames.put(ref, name);
		}
	}

	public String getNameOf(PdfRef ref) {
		if (dictionary != null && resourceNames != null) {
			return resourceNames.get(ref);
		} else {
			return null;
		}
	}

	public void registerResource(String displayName, PdfRef ref,
			PdfDictionary resources) throws PDFException {
		// A reference may have one name, and a name one reference; either conflict throws
		// IllegalArgumentException. Repeating the same pair changes nothing.
		String existingName = resourceNames.get(ref);

		if (existingName != null) {
			if (!existingName.equals(displayName)) {
				throw new IllegalArgumentException(
						"Tried to add resource under multiple names");
			}
		} else {
			PdfDictionary resourcesDict = (PdfDictionary) resources
					.getResolved(resourceKey);
			if (resourcesDict == null) {
				resourcesDict = new PdfDictionary();
				resources.put(resourceKey, resourcesDict);
				this.dictionary = resourcesDict;
			}

			if (dictionary == null) {
				dictionary = resourcesDict;
			}

			// Check if the resource is already defined
			PdfRef existingRef = (PdfRef) dictionary.getDirect(displayName);
			if (existingRef == null) {
				existingRef = (PdfRef) dictionary.getRaw(displayName);
			}

			if (existingRef != null) {
				if (!existingRef.equals(ref)) {
					throw new IllegalArgumentException(
							"Resource already exists for different object");
				}
			} else {
				dictionary.put(displayName, ref);
				resourceNames.put(ref, displayName);
			}
		}
	}

	public void removeByName(String name) throws PDFException {
		if (dictionary != null) {
			PdfObject ref = dictionary.getRaw(name);
			if (ref instanceof PdfRef) {
				resourceNames.remove(ref);
			}

			// Removal ignores case. Once the sub-dictionary is empty, it is removed from its
			// parent under resourceKey and this manager lets it go.
			dictionary.removeIgnoreCase(name);

			if (dictionary.size() == 0) {
				if (dictionary.getParent() instanceof PdfDictionary) {
					((PdfDictionary) dictionary.getParent())
							.removeIgnoreCase(resourceKey);
				}

				dictionary = null;
			}
		}
	}

	public PdfDictionary getSubdictionary(String key) throws PDFException {
		if (dictionary != null) {
			// Tried with getDirectResolved, then getResolved. Only a dictionary result is
			// returned.
			PdfObject fontsObj = dictionary.getDirectResolved(key);

			if (fontsObj instanceof PdfDictionary) {
				return (PdfDictionary) fontsObj;
			}

			fontsObj = dictionary.getResolved(key);

			if (fontsObj instanceof PdfDictionary) {
				return (PdfDictionary) fontsObj;
			}
		}

		return null;
	}

	public PdfObject lookupResource(String resourceName) throws PDFException {
		if (dictionary != null) {
			PdfObject resource = dictionary.getDirectResolved(resourceName);

			if (resource == null) {
				resource = dictionary.getResolved(resourceName);
			}

			return resource;
		}
		
		return null;
	}

	public PdfObject findResource(String resourceName) throws PDFException {
		if (dictionary != null) {
			// Unlike lookupResource, this uses getDirect and then getRaw.
			PdfObject resource = dictionary.getDirect(resourceName);

			if (resource == null) {
				resource = dictionary.getRaw(resourceName);
			}

			return resource;
		}
		
		return null;
	}
}
