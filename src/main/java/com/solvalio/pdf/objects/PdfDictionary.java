/*
 * Stores a PDF dictionary in two hash tables: `objects` keeps each key as spelled, and
 * `lowerCaseIndex` maps the lowercased key to the same value so most getters can match names
 * case-insensitively. `put` and the remove methods update both tables together. `put` makes this
 * dictionary the parent of each direct value it stores, and removal clears that parent. Output
 * goes through `writeTo` (byte stream with an optional crypt context) or `write` (writer). The
 * encryption passes skip a signature's Contents and stop scanning once the dictionary looks like
 * an encryption dictionary. The merge helpers copy missing keys and recurse into nested
 * dictionaries, and the two iterators walk raw values or every reference slot.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.support.ObjectTypeException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.xml.RenderState;
import com.solvalio.util.Debug;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class PdfDictionary extends DirectValue {
	/**
	 * Keys as originally spelled. Writing, equality checks, key enumeration and both iterators all
	 * walk this table.
	 */
	protected Hashtable<String, PdfObject> objects;
	/**
	 * Lowercased key to value. Keys that differ only by case, such as "Type" and "TYPE", share one
	 * slot here, and the last one stored wins, while `objects` keeps both.
	 */
	protected Hashtable<String, PdfObject> lowerCaseIndex;
	
	/**
	 * When false, `writeTo` drops the crypt context and the encrypt methods do nothing.
	 * `updateScanEnabled` can switch it off, and nothing but `setScanEnabled` switches it back on.
	 */
	private boolean scanEnabled = true;
 
	public PdfDictionary() {
		objects = new Hashtable<String, PdfObject>();
		lowerCaseIndex = new Hashtable<String, PdfObject>();
	}

	/**
	 * The given table is used as is rather than copied, so later puts through this dictionary also
	 * change the caller's table. If keys in it differ only by case, the index keeps whichever of
	 * them the enumeration reaches last.
	 */
	public PdfDictionary(Hashtable<String, PdfObject> objects) {
		this.objects = objects;
		
		lowerCaseIndex = new Hashtable<String, PdfObject>();
		Enumeration<String> enumeration = objects.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			lowerCaseIndex.put(key.toLowerCase(), objects.get(key));
		}
	}
	
	/**
	 * Creates a `PdfRef` for the value against this dictionary, stores the ref (not the value)
	 * under the key, and returns it.
	 */
	public PdfRef addIndirect(String key, PdfObject value) throws PDFException {
		PdfRef ref = PdfRef.create(this, value);
		put(key, ref);
		
		return ref;
	}
	
	/**
	 * Adds the specified value into the dictionary.
	 * <p>
	 * Note: to create indirect references, use addIndirect() instead.
	 */
	public void put(String key, PdfObject value) {
		// Add the item itself into the table
		lowerCaseIndex.put(key.toLowerCase(), value);
		objects.put(key, value);
		
		// If the item is a direct value, set it's parent
		if (value instanceof DirectValue) {
			DirectValue dvValue = (DirectValue) value;
			// In debug mode, a direct value that already belongs to a different parent is rejected
			// with a `RuntimeException`; otherwise it is silently given this dictionary as its
			// parent.
			if (Debug.isEnabled() && dvValue.getParent() != null && dvValue.getParent() != this)
				throw new RuntimeException();
			
			dvValue.setParent(this);
		}
		
		markModified();
	}
	
	public String getString(String key) throws PDFException {
		// Returns null both when the key is missing and when the resolved value is not a byte
		// string, so callers cannot tell those two cases apart.
		PdfObject obj = getResolved(key);
		if (obj == null || !(obj instanceof PdfByteString))
			return null;
		
		return ((PdfByteString) obj).getText();
	}
	
	public PdfObject getResolved(String key) throws PDFException {
		// The lookup ignores case, so `"type"` finds an entry stored as `"Type"`. A reference is
		// followed through `resolve()`.
		PdfObject obj = lowerCaseIndex.get(key.toLowerCase());
		if (obj != null)
			obj = obj.resolve();

		return obj;
	}
	
	public <T> T getAs(String key, Class<T> type) throws PDFException, ObjectTypeException {
		PdfObject obj = getResolved(key);
		// An explicit null object counts as absent. A value of the wrong type throws
		// `ObjectTypeException` instead of returning null.
		if ((obj == null) || (obj instanceof NullObject))
			return null;

		if (type.isInstance(obj))
			return type.cast(obj);
		
		throw new ObjectTypeException();
	}
	
	public PdfObject get(String key) throws PDFException {
		return getResolved(key);
	}
	
	public PdfObject getRaw(String key) {
		return lowerCaseIndex.get(key.toLowerCase());
	}
	
	/**
	 * Returns the value in the dictionary associated with "key".
	 * <p>
	 * If the value is of type PdfRef, the PdfRef will be resolved to 
	 * provide the object.
	 */
	public PdfObject getObject(String key) throws PDFException {
		PdfObject obj = getRaw(key);

		if (obj != null) {
			if (obj instanceof PdfRef) {
				// Unlike `getResolved`, a reference here is followed with `resolveNew()`, while
				// other values still go through `resolve()`.
				obj = ((PdfRef) obj).resolveNew();
			} else {
				obj = obj.resolve();
			}
		}

		return obj;
	}

	/**
	 * Returns the dictionary value associated with the key.  This method is 
	 * exact, whereas getObject()'s search is case-insensitive.
	 * <p>
	 * If the value is a PdfRef, the PdfRef object will be returned.
	 */
	public PdfObject getDirect(String key) {
		return objects.get(key);
	}
	
	public PdfObject getDirectResolved(String key) throws PDFException {
		// Exact-case lookup like `getDirect`, but the result is resolved.
		PdfObject obj = objects.get(key);
		
		if (obj != null)
			obj = obj.resolve();
		
		return obj;
	}
		
	/**
	 * Returns an enumeration of all the keys in this dictionary.
	 */
	public Enumeration<String> keys() {
		return objects.keys();
	}
	
	/**
	 * Returns an enumeration of all objects in this dictionary.
	 */
	public Enumeration<PdfObject> elements() {
		return objects.elements();
	}
	
	/**
	 * Removes a dictionary entry.
	 */
	public void removeIgnoreCase(String key) {
		// The index entry goes first. Then only the first key in `objects` that matches ignoring
		// case is removed, because the loop breaks after one hit.
		PdfObject obj = lowerCaseIndex.remove(key.toLowerCase());
		
		Enumeration<String> enumeration = objects.keys();
		while (enumeration.hasMoreElements()) {
			String curKey = enumeration.nextElement();
			if (curKey.equalsIgnoreCase(key)) {
				objects.remove(curKey);
				break;
			}
		}
		
		// Only the value taken from the index loses its parent.
		if (obj instanceof DirectValue)
			((DirectValue) obj).setParent((PdfDocument) null);

		markModified();
	}
	
	public void removeExact(String key) {
		PdfObject obj = objects.remove(key);
		// The index entry is removed only if it still maps to this same object. A key with
		// different case that shares the lowercase slot therefore keeps its index entry.
		if (obj != null)
			lowerCaseIndex.remove(key.toLowerCase(), obj);

		if (obj instanceof DirectValue)
			((DirectValue) obj).setParent((PdfDocument) null);
		
		markModified();
	}

	public void clear() {
		Enumeration<String> enumeration = objects.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			lowerCaseIndex.remove(key.toLowerCase());

			PdfObject obj = objects.remove(key);
			
			if (obj instanceof DirectValue)
				((DirectValue) obj).setParent((PdfDocument) null);
		}

		markModified();
	}
	
	public void setScanEnabled(boolean scanEnabled) {
		this.scanEnabled = scanEnabled;
	}
	
	@Override
	public void writeTo(PdfOutputStream stream, CryptContext cryptContext, final int level, int bound) throws IOException, PDFException {
		// Writes "<<", then one line per entry (escaped name, a space, the value), then ">>".
		// Entries whose value resolves to null are left out.
		stream.writeString("<<\n");

		// If this dictionary is not enabled for encryption scanning, clear
		// the CryptContext so no related objects will be encrypted/decrypted.
		if (!scanEnabled)
			cryptContext = null;
		
		Enumeration<String> enumeration = objects.keys();

		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			PdfObject obj = objects.get(key);
			
			if (obj.resolve() != null) {
				PdfName.writeEscaped(stream, key);
				stream.write(' ');
				
				obj.writeTo(stream, cryptContext, level, bound);
				stream.writeString("\n");
			}
		}

		stream.writeString(">>");
	}
	
	@Override
	public void write(PdfWriter writer) throws PDFException {
		writer.writeString("<<\n");

		// Unlike `writeTo`, this resolves nothing. It leaves out only references that are not
		// cached and writes every other entry.
		Enumeration<String> enumeration = objects.keys();
		
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			PdfObject obj = objects.get(key);
			
			// Skip references that are not cached
			if((obj  instanceof  PdfRef) && !((PdfRef) obj).isCached()) {
				continue;
			}
			PdfName.writeEscaped(writer, key);
			writer.writeByte(' ');
			
			obj.write(writer);
			writer.writeString("\n");
		}
		
		writer.writeString(">>");
	}
	
	@Override
	public void encryptValues(CryptContext cryptContext, final int level, int bound) throws PDFException {
		if (updateScanEnabled()) {
			// the Contents of a signature dictionary is never encrypted
			PdfObject plain = getRaw("ByteRange") != null ? getRaw("Contents") : null;
			Enumeration<PdfObject> enumeration = objects.elements();
			while (enumeration.hasMoreElements()) {
				PdfObject obj = enumeration.nextElement();
				if (obj != plain)
					obj.encryptValues(cryptContext, level, bound);
			}
		}
	}
	
	@Override
	public void encryptStrings(CryptContext cryptContext, final int level, int bound) throws PDFException {
		if (updateScanEnabled()) {
			// Byte strings are encrypted here, with their key name passed along. Every other value
			// goes to `encryptValues`, not to `encryptStrings`.
			Enumeration<String> enumeration = objects.keys();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				PdfObject obj = objects.get(key);
				
				if (obj instanceof PdfByteString && key.equals("Contents") && getRaw("ByteRange") != null)
					continue; // the Contents of a signature dictionary is never encrypted
				if (obj instanceof PdfByteString)
					((PdfByteString) obj).encryptString(cryptContext, level, bound, key);
				else
					obj.encryptValues(cryptContext, level, bound);
			}
		}
	}

	@Override
	public void encryptNonContents(CryptContext cryptContext, final int level, int bound) throws PDFException {
		if (updateScanEnabled()) {
			// This is the resolved Contents, and entries are compared to it by identity, so a raw
			// entry is skipped only when it is that same object.
			PdfObject contentObj = getResolved("Contents");
	
			Enumeration<PdfObject> enumeration = objects.elements();
			while (enumeration.hasMoreElements()) {
				PdfObject obj = enumeration.nextElement();
				if (obj != contentObj)
					obj.encryptNonContents(cryptContext, level, bound);
			}
		}
	}

	// An encryption dictionary (Filter, O and U present) is never scanned
	private boolean updateScanEnabled() throws PDFException {
		// An encryption dictionary is recognised by having Filter, O and U all present. Once it is
		// detected the flag stays false, so the check does not repeat.
		if (scanEnabled && getResolved("Filter") != null && getResolved("O") != null && getResolved("U") != null)
			scanEnabled = false;
		
		return scanEnabled;
	}
	
	/**
	 * Merges the entries of another dictionary into this dictionary. Keys that are
	 * missing here are copied; dictionaries present in both are merged recursively.
	 */
	public void mergeFrom(PdfDictionary other, Hashtable<PdfObject, PdfRef> refMap) throws PDFException {
		// A null source, or this dictionary itself (resources may hold themselves), leaves it
		// unchanged and does not mark it modified.
		if (other == null || other == this)
			return;

		// Iterates over the source's exact keys, but `getResolved` tests for presence here
		// ignoring case, so "Font" in the source does not overwrite "font" here.
		Enumeration<String> comingKeys = other.objects.keys();
		while (comingKeys.hasMoreElements()) {
			String key = comingKeys.nextElement();

			PdfObject obj = getResolved(key);
			if (obj == null) {
				// For a key missing here, the source value is resolved. Dictionaries and arrays
				// are duplicated shallowly and their references are rewritten through `refMap`
				// before insertion.
				obj = other.getDirectResolved(key);
				PdfObject raw = other.getRaw(key);
				if (obj instanceof PdfDictionary) {
					obj = ((PdfDictionary) obj).duplicate();
					((PdfDictionary) obj).replaceRefs(refMap);
				} else if (obj instanceof PdfArray) {
					obj = ((PdfArray) obj).duplicate();
					((PdfArray) obj).replaceRefs(refMap);
				}

				// If the source held a reference, the copy is stored behind a new indirect ref.
				// Otherwise it is stored directly, after this dictionary's document merges any
				// `PdfDocument` value through `mergeRecursive`.
				if (raw instanceof PdfRef) {
					addIndirect(key, obj);
				} else {
					if (obj instanceof PdfDocument && getDocument() != null)
						getDocument().mergeRecursive(obj, refMap);
					
					put(key, obj);
				}
			} else if (obj instanceof PdfDictionary) {
				// When the key exists on both sides and both values are dictionaries, they are
				// merged recursively. Any other existing value here is kept unchanged.
				PdfDictionary dict = (PdfDictionary) obj;
				obj = other.getDirectResolved(key);
				
				if (obj instanceof PdfDictionary)
					dict.mergeFrom((PdfDictionary) obj, refMap);
			}
		}

		// Marked modified even when no key was added.
		markModified();
	}
	
	public int size() {
		return objects.size();
	}

	@Override
	public PdfObject duplicate() {
		// Shallow copy: the new tables hold the same value objects, and those children are not
		// re-parented, so their parent is still the original dictionary.
		PdfDictionary dup = new PdfDictionary();
		dup.parent = null;
		dup.objects = new Hashtable<String, PdfObject>(objects);
		dup.lowerCaseIndex = new Hashtable<String, PdfObject>(lowerCaseIndex);
		
		return dup;
	}
	
	@Override
	public PdfDocument copyWithKey(Hashtable<PdfObject, PdfRef> replMap, String newKey) throws PDFException {
		// The copy's references are replaced, leaving this dictionary untouched.
		PdfDictionary dup = (PdfDictionary) duplicate();
		dup.replaceRefsWithKey(replMap, newKey);
		return dup;
	}
	
	@Override
	public PdfDocument copyRefs(Hashtable<PdfObject, PdfRef> replMap) throws PDFException {
		return copyWithKey(replMap, "");
	}

	@Override
	public void replaceRefs(Hashtable<PdfObject, PdfRef> replacements) throws PDFException {
		replaceRefsWithKey(replacements, "");
	}
	
	@Override
	public void replaceRefsWithKey(Hashtable<PdfObject, PdfRef> replacements, String newKey) throws PDFException {
		// A non-empty `newKey` is first removed (ignoring case) from this dictionary. Each
		// `PdfDocument` value is then swapped for its `copyWithKey` result, parented here and
		// stored in both tables. A null result leaves the old value in place.
		if (!CharUtils.isEmpty(newKey))
			removeIgnoreCase(newKey);
		
		Enumeration<String> enumeration = objects.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			PdfObject obj = objects.get(key);

			if (obj instanceof PdfDocument) {
				obj = ((PdfDocument) obj).copyWithKey(replacements, newKey);
				 
				if (obj instanceof DirectValue)
					((DirectValue) obj).setParent(this);
				
				if (obj != null) {
					objects.put(key, obj);
					lowerCaseIndex.put(key.toLowerCase(), obj);
				}
			}
		}
	}
	
	/**
	 * `processedObjs` records target objects that have already been merged into, so shared or
	 * circular structures are handled once.
	 */
	public static PdfObject merge(PdfObject mergeTarget, PdfObject mergeSource) throws PDFException {
		return mergeInto(mergeTarget, mergeSource, new Hashtable<PdfObject, PdfObject>());
	}

	private static PdfObject mergeInto(PdfObject mergeTarget, PdfObject mergeSource, Hashtable<PdfObject, PdfObject> processedObjs) throws PDFException {
		// A null target returns the source itself, uncopied. A null source returns the target. Any
		// pair that is not two dictionaries returns the target unchanged.
		if (mergeTarget == null && mergeSource != null)
			return mergeSource;
		
		if (mergeSource == null)
			return mergeTarget;
		
		if (mergeTarget instanceof PdfDictionary && mergeSource instanceof PdfDictionary) {
			PdfDictionary targetDict = (PdfDictionary) mergeTarget;
			PdfDictionary sourceDict = (PdfDictionary) mergeSource;
			
			Enumeration<String> sourceKeys = sourceDict.keys();
			while (sourceKeys.hasMoreElements()) {
				String sourceKey = sourceKeys.nextElement();

				PdfObject targetObj1 = targetDict.getResolved(sourceKey);
				// If we haven't processed this before, then process
				PdfObject targetObj2 = null;
				if (targetObj1 != null)
					targetObj2 = processedObjs.get(targetObj1);
				// A key whose resolved target value is already in `processedObjs` is skipped
				// entirely.
				if (targetObj2 == null) {
					if (targetObj1 == null) {
						//Copy the entire object
						PdfObject targetObj = sourceDict.getRaw(sourceKey);
						if (targetObj instanceof PdfDictionary) {
							targetObj = ((PdfDictionary) targetObj).duplicate();
						} else if (targetObj instanceof PdfArray) {
							targetObj = ((PdfArray) targetObj).duplicate();
						}
						processedObjs.put(targetObj, targetObj);// processed the (original new object)
						targetDict.put(sourceKey, targetObj);
					} else {
						// Mark the object as being processed
						processedObjs.put(targetObj1, targetObj1);
						// Recursing with a value that is not a dictionary is harmless, because
						// `mergeInto` then returns it unchanged.
						mergeInto(targetObj1, sourceDict.getResolved(sourceKey), processedObjs);
					}
				}
			}
			return mergeTarget;
		}
		return mergeTarget;
	}

	@Override
	public boolean deepEquals(PdfObject obj, Set<PdfObject>visited) throws PDFException {
		if (obj instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) obj;
			
			// Keys are matched in exact case. A key that appears in only one dictionary makes them
			// unequal.
			if (objects.size() != dict.objects.size())
				return false;
			
			Enumeration<String> keys = objects.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				
				PdfObject srcChild = dict.objects.get(key);
				if (srcChild == null)
					return false;
				
				PdfObject myChild = objects.get(key);
				
				// Break circular references
				if (myChild instanceof PdfRef) {
					// A reference already in `visited` counts as matching, which ends cycles. Only
					// this side's references are recorded.
					if (visited.contains(myChild))
						continue;
					
					visited.add(myChild);
					myChild = myChild.resolve();
				}
				
				srcChild = srcChild.resolve();
				// Direct values are compared deeply with the shared `visited` set, and all other
				// values with `equalsValue`.
				if (myChild instanceof DirectValue) {
					if (!((DirectValue)myChild).deepEquals(srcChild, visited))
						return false;
				} else if (!myChild.equalsValue(srcChild)) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean equalsValue(PdfObject obj) throws PDFException {
		if (obj instanceof PdfDictionary) {
			// Shallow counterpart of `deepEquals`: both sides are resolved and compared with
			// `equalsValue`, with no visited set. Nested dictionaries recurse through this same
			// method.
			PdfDictionary dict = (PdfDictionary) obj;
			
			if (objects.size() != dict.objects.size())
				return false;
			
			Enumeration<String> keys = objects.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				
				PdfObject myChild = objects.get(key).resolve();
				PdfObject srcChild = dict.objects.get(key);
				if (srcChild == null)
					return false;
				
				srcChild = srcChild.resolve();
				if (!myChild.equalsValue(srcChild))
					return false;
					
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public PdfCollectionIterator iterator() {
		return new ValueIterator();
	}
	
	@Override
	public DeepIterator deepIterator() {
		return new DeepEntryIterator();
	}

	/**
	 * Lets deep-iterator callers read or replace one slot that holds a reference. Writes bypass
	 * `put`, so no parent is set and `markModified` is not called.
	 */
	private class EntryRef implements EntryAccess {
		private String key;
		
		public EntryRef(String key) {
			this.key = key;
		}

		@Override
		public PdfRef getValue() {
			// The cast relies on the slot holding a `PdfRef`. `DeepEntryIterator` creates an
			// `EntryRef` only for such keys.
			return (PdfRef) objects.get(key);
		}

		@Override
		public void setValue(PdfRef val) {
			objects.put(key, val);
			lowerCaseIndex.put(key.toLowerCase(), val);
		}

		@Override
		public void clear() {
			// The key is kept and now holds a null object, which `getAs` then reports as null.
			NullObject nullObj = new NullObject();
			objects.put(key, nullObj);
			lowerCaseIndex.put(key.toLowerCase(), nullObj);
		}
	}

	/**
	 * Yields raw values, so references come back unresolved. `remove` is not supported.
	 */
	private class ValueIterator implements PdfCollectionIterator {
		Enumeration<PdfObject> values;
		
		public ValueIterator() {
			values = elements();
		}
		
		@Override
		public PdfObject next() {
			return values.nextElement();
		}

		@Override
		public boolean hasNext() {
			return values.hasMoreElements();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Yields an `EntryRef` for each top-level reference and, depth-first, every entry of each
	 * nested direct value's own deep iterator, in key-enumeration order. Other kinds of values are
	 * skipped.
	 */
	private class DeepEntryIterator implements DeepIterator {
		private Enumeration<String> keys;
		private String currentKey;
		private DeepIterator currentIterator;
		private EntryAccess currentEntry;
		
		public DeepEntryIterator() {
			keys = objects.keys();
			advance();
		}
		
		/**
		 * The next entry is always fetched ahead of time, so hasNext only has to check whether
		 * currentKey or currentEntry is set.
		 */
		private void advance() {
			currentKey = null;
			currentEntry = null;
			
			// A running child iterator is drained first. When it is exhausted, scanning resumes
			// with the next key.
			if (currentIterator != null) {
				if (currentIterator.hasNext()) {
					currentEntry = currentIterator.next();
				} else {
					currentIterator = null;
				}
			} 
			
			if (currentIterator == null) {
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					PdfObject obj = objects.get(key);
					if (obj instanceof PdfRef) {
						currentKey = key;
						break;
					} else if (obj instanceof DirectValue) {
						currentIterator = ((DirectValue)obj).deepIterator();
						
						// A nested value with no entries is passed over and the scan continues.
						if (currentIterator.hasNext()) {
							currentEntry = currentIterator.next();
							break;
						}
					}
				}
			}
		}

		@Override
		public boolean hasNext() {
			return currentKey != null || currentEntry != null;
		}

		@Override
		public EntryAccess next() {
			// The prefetched item is captured before `advance` overwrites it. A child's entry is
			// returned as is; otherwise an `EntryRef` is built for the captured key.
			String key = currentKey;
			EntryAccess entry = currentEntry;
			
			advance();
			
			if (entry != null)
				return entry;
			
			return new EntryRef(key);
		}
		
	}
	
	private void resolveAll() {
		Enumeration<String> keys = objects.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			PdfObject obj = objects.get(key);
			// Goes through `put`, so each copy gets this dictionary as parent and the dictionary
			// is marked modified.
			if (obj instanceof DirectValue)
				put(key, ((DirectValue) obj).resolvedCopy());
		}

	}

	@Override
	public DirectValue resolvedCopy() {
		// The copy is made first, so this dictionary's tables are left as they are; on the copy,
		// each nested direct value is swapped for its own `resolvedCopy`.
		PdfDictionary copy = (PdfDictionary) duplicate();
		copy.resolveAll();
		return copy;
	}
	
	@Override
	public RenderState describe(String key) throws PDFException {
		// Builds a node tagged with the given key, then adds one child per entry from the resolved
		// value's `describe`. The parameter `key` is reused as the loop variable after it is
		// stored, and null children are dropped.
		RenderState node = createNode();
		node.set("KEY", key);
		
		Enumeration<String> keys = keys();
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			RenderState child = getResolved(key).describe(key);
			if (child != null)
				node.addChild(child);
		}
		
		return node;
	}
	
	/**
	 * Subclasses can override this to give their node a different name.
	 */
	protected RenderState createNode() {
		return new RenderState("DICT");
	}
		
}
