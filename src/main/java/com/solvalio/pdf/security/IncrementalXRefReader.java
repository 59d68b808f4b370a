/*
 * Reads every cross-reference section of a PDF into its own table, alongside the merged entries
 * that the inherited parser keeps, so that an object can be resolved as a given section records
 * it. readXrefTable and readXrefStream each append one table per section, in the order the
 * inherited readXref visits them. The merged table keeps only the first entry read for each object
 * number. isLatestRevision finds the section that holds a signature field and inspects the
 * sections at lower indices, allowing only DSS updates, signature fields, and the catalog, info,
 * metadata, form and object-stream objects tied to them.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.SignatureField;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfDocument;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.CompressedRef;
import com.solvalio.pdf.parser.FreeEntry;
import com.solvalio.pdf.parser.IndirectObjectEntry;
import com.solvalio.pdf.parser.ObjectEntry2;
import com.solvalio.pdf.parser.ObjectStreamRef;
import com.solvalio.pdf.parser.PDFContentInputStream;
import com.solvalio.pdf.parser.PdfObjectParser;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.support.PeekableInputStream;
import com.solvalio.util.Diagnostics;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class IncrementalXRefReader extends XrefParser {
	/**
	 * One table per section, in reading order. Unlike the merged entries, an object number may
	 * appear in several tables, and free entries are never stored here.
	 */
	private Vector<Hashtable<PdfRef, ObjectEntry2>> sectionTables;
	
	public IncrementalXRefReader(PDFSource inputSource) throws PDFException, IOException {
		source = inputSource;
		content = inputSource.getContent();

		readXRefs();
	}

	/**
	 * This reads all the xref sections and streams in document entries.
	 *
	 * @throws PDFException
	 * @throws IOException
	 */
	private void readXRefs() throws IOException, PDFException {
		sectionTables = new Vector<Hashtable<PdfRef,ObjectEntry2>>();
		
		// Runs before the sections are read because pruneOlderEntries consults isLinearized.
		checkLinearized();
		readXref();
	}
	
	/**
	 * Returns true when the field is in no section, or when the section just before the
	 * signature's holds a DSS that is not clean. Without a DSS it also returns true when some
	 * lower-index section lacks an unsigned signature field, changes unrelated objects, or leaves
	 * a field unsigned that only a section past the signature's own signs. Returns false when the
	 * field is in section 0.
	 */
	public boolean isLatestRevision(SignatureField sigField) throws PDFException {
		int sigVersion = -1;
		for (int i = 0; i < sectionTables.size(); i++) {
			if (containsRef(sectionTables.get(i), sigField.getDictionary().getReference())) {
				sigVersion = i;
				break;
			}
		}
		
		if (sigVersion == -1) {
			Diagnostics.debug("Signature not found");
			return true;
		} else if (sigVersion == 0) {
			return false;
		} else {
			// Check for DSS modification
			Hashtable<PdfRef, ObjectEntry2> dss = sectionTables.get(sigVersion - 1);
			PdfDictionary dssDict = findDss(dss);
			if (dssDict != null) {
				if (!isDssClean(dssDict, dss)){
					return true;
				} else {
					return false;
				}
			}
			
			for (int i = 0; i < sigVersion; i++) {
				// Check for document signature field modification
				dss = sectionTables.get(i);
				PdfDictionary sigDict = findSignatureField(dss);
				if (sigDict == null){
					return true;
				}
					
				if (!hasNoUnrelatedSignatures(sigDict, dss)) {
					return true;
				}
				
				// Check whether this field was already signed
				if (sigDict.getResolved("V") == null) {
					// Not signed, look ahead to see if signed by update
					for (int j = i+1; j < sectionTables.size(); j++) {
						dss = sectionTables.get(j);
						if (containsRef(dss, sigDict.getReference())) {
							PdfObject laterObj = getObjectFrom(sigDict.getReference(), dss);
							if (laterObj instanceof PdfDictionary && ((PdfDictionary) laterObj).getResolved("V") != null) {
								if (j > sigVersion) {
									return true;
								}
								break;
							}
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Matches on object and generation numbers alone by scanning the keys, rather than using the
	 * table's key lookup.
	 */
	private boolean containsRef(Hashtable<PdfRef, ObjectEntry2> section, PdfRef ref) {
		for (Enumeration<PdfRef> e = section.keys(); e.hasMoreElements();) {
			PdfRef check = e.nextElement();
			if (check.getObjectNumber() == ref.getObjectNumber() && check.getGeneration() == ref.getGeneration()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first dictionary, in table iteration order, whose FT is Sig and that has no
	 * Contents entry. A resolution failure gives null, the same as a missing field.
	 */
	private PdfDictionary findSignatureField(Hashtable<PdfRef, ObjectEntry2> section) {
		try {
			PdfObject obj;
			for (Enumeration<PdfRef> e = section.keys(); e.hasMoreElements();) {
				obj = getObjectFrom(e.nextElement(), section);
				if (obj instanceof PdfDictionary) {
					PdfDictionary sigFieldDict = (PdfDictionary) obj;
					if ((sigFieldDict.getResolved("FT") != null) && 
							(sigFieldDict.getResolved("FT").stringValue().equals("Sig")) && 
							(sigFieldDict.getResolved("Contents") == null)) {
						return sigFieldDict;
					}
				}
			}
			return null;
		} catch (PDFException e) {
			return null;
		}
	}
	
	/**
	 * Returns the DSS dictionary of the first section object that has one; any PDFException ends
	 * the search with null.
	 */
	private PdfDictionary findDss(Hashtable<PdfRef, ObjectEntry2> section) {
		try {
			PdfObject obj;
			for (Enumeration<PdfRef> e = section.keys(); e.hasMoreElements();) {
				obj = getObjectFrom(e.nextElement(), section);
				if (obj instanceof PdfDictionary) {
					PdfObject dss = ((PdfDictionary) obj).getResolved("DSS");
					if (dss instanceof PdfDictionary) {
						return (PdfDictionary) dss;
					}
				}
			}
		} catch (PDFException e) {
		}
		
		return null;
	}

	private PdfObject getObjectFrom(PdfRef ref, Hashtable<PdfRef, ObjectEntry2> section) throws PDFException {
		// Swaps the inherited entries map for the section so that getObject resolves offsets as
		// that section records them. The finally block restores the map even when parsing throws.
		Hashtable<PdfRef, ObjectEntry2> saved = entries;
		entries = section;
		try {
			return getObject(ref);
		} finally {
			entries = saved;
		}
	}

	/**
	 * True only when every reference in the section is the DSS itself, reachable from its entries,
	 * the trailer's Info, the catalog, the catalog's Metadata, or an object stream.
	 */
	private boolean isDssClean(PdfDictionary dssDict, Hashtable<PdfRef, ObjectEntry2> section) throws PDFException {
		Set<PdfRef> related = collectReferences(dssDict);
		
		// Check trailer refs
		if (getTrailer().getResolved("Info") != null) {
			related.add(((PdfDictionary)getTrailer().getResolved("Info")).getReference());
		}
		if (getTrailer().getResolved("Root") != null) {
			PdfDictionary root = (PdfDictionary) getTrailer().getResolved("Root");
			related.add(root.getReference());
			if (root.getResolved("Metadata") != null) {
				related.add(((PdfStream)root.getResolved("Metadata")).getReference());
			}
		}

		/*
		 * Check for unrelated xref
		 */
		Vector<PdfRef> test = new Vector<PdfRef>();
		test.addAll(section.keySet());
		test.removeAll(related);
		PdfObject obj;
	    // Vector.remove(int) deletes by index, and i-- stops the loop from skipping the element
	    // that shifts into the freed slot.
	    for (int i = 0; i < test.size(); i++) {
	    	obj = getObjectFrom(test.get(i), section);
	    	if (
	    			(obj instanceof PdfStream) &&
	    			(((PdfStream)obj).getResolved("Type") != null) &&
	    			(((PdfStream)obj).getResolved("Type").stringValue().equalsIgnoreCase("ObjStm"))) {
	    		// Ignore object streams.
	    		test.remove(i--);
	    	}
	    }
	    
		if (Diagnostics.isDebugEnabled() && test.size() > 0) {
			System.out.println("\nUnrelated DSS XRefs:");
			for (int i = 0; i < test.size(); i++) {
				System.out.println(" " + test.get(i) + ": " + test.get(i).resolve());
			}
		}
		// If section ref's > 0 the DSS has been modified
		return (test.size() == 0);
	}

	/**
	 * Works like isDssClean, but the allowed set also includes the xref stream references
	 * collected while following Prev, the AcroForm and its Fields array when that is indirect, and
	 * any other signature field dictionary in the section.
	 */
	private boolean hasNoUnrelatedSignatures(PdfDictionary sigFieldDict, Hashtable<PdfRef, ObjectEntry2> section) throws PDFException {
		Set<PdfRef> related = collectReferences(sigFieldDict);
		if (xrefSections != null) {
			related.addAll(xrefSections);
		}
		
		// Check trailer refs
		if (getTrailer().getResolved("Info") != null) {
			related.add(((PdfDictionary)getTrailer().getResolved("Info")).getReference());
		}
		if (getTrailer().getResolved("Root") != null) {
			PdfDictionary root = (PdfDictionary) getTrailer().getResolved("Root");
			related.add(root.getReference());
			if (root.getResolved("Metadata") != null) {
				related.add(((PdfStream)root.getResolved("Metadata")).getReference());
			}
			if (root.getResolved("AcroForm") != null) {
				PdfDictionary acroform = (PdfDictionary) root.getResolved("AcroForm");
				related.add(acroform.getReference());
				PdfObject fieldsRef = acroform.getDirect("Fields");
				if (fieldsRef instanceof PdfRef) {
					related.add((PdfRef) fieldsRef);
				}
			}
		}

		/*
		 * Check for unrelated xref
		 */
		Vector<PdfRef> test = new Vector<PdfRef>();
		test.addAll(section.keySet());
		test.removeAll(related);
		PdfObject obj;
	    for (int i = 0; i < test.size(); i++) {
	    	obj = getObjectFrom(test.get(i), section);
	    	if (obj instanceof PdfStream && ((PdfStream)obj).getResolved("Type") != null) {
	    		if (((PdfStream)obj).getResolved("Type").stringValue().equalsIgnoreCase("ObjStm")) {
		    		// Ignore object streams.
		    		test.remove(i--);
	    		}
	    	} else if (obj instanceof PdfDictionary && ((PdfDictionary)obj).getResolved("FT") != null && ((PdfDictionary)obj).getResolved("FT").stringValue().equals("Sig")) {
				// Another signature field
	    		test.remove(i--);
	    	}
	    }
	    
		if (Diagnostics.isDebugEnabled() && test.size() > 0) {
			System.out.println("\nUnrelated Signature XRefs:");
			for (int i = 0; i < test.size(); i++) {
				System.out.println(" " + test.get(i) + ": " + test.get(i).resolve());
			}
		}
		// If section ref's > 0 the section changed more than the signature field
		return test.size() == 0;
	}

	/**
	 * Collects the dictionary's own reference. For P it adds the page and its Annots array; for
	 * each PdfDocument value it adds the value's own reference when it is a DirectValue, plus the
	 * references it reports. A P or Annots of another type throws ClassCastException.
	 */
	private Set<PdfRef> collectReferences(PdfDictionary dict) throws PDFException {
		Set<PdfRef> set = new HashSet<PdfRef>();
		
		set.add(dict.getReference());
		PdfObject obj;
		String key;
		for (Enumeration<String> e = dict.keys(); e.hasMoreElements();) {
			key = e.nextElement();
			obj = dict.getResolved(key);
			
			if (key.equals("P")) {
				// Get page and page annotation array references
				set.add(((PdfDictionary) obj).getReference());
				obj = ((PdfDictionary) obj).getResolved("Annots");
				if (obj != null) {
					set.add(((PdfArray)obj).getReference());
				}
			} else if (obj instanceof PdfDocument) {
				if (obj instanceof DirectValue) {
					set.add(((DirectValue) obj).getReference());
				}
				set.addAll(((PdfDocument) obj).getReferences());
			}
		}
	
		return set;
	}
	
	/**
	 * This reads in an xref table.
	 * @param content
	 * @param refs
	 * @throws PDFException
	 */
	@Override
	protected void readXrefTable(PeekableInputStream content, Set<Integer> refs) throws PDFException {
		// Delete old xref entries
		pruneOlderEntries(content);
		
		// Pruning has to happen before the new table is appended, because pruneOlderEntries works
		// on the last table in the list.
		sectionTables.add(new Hashtable<PdfRef, ObjectEntry2>());
		
		PdfObject tok;

		// Each subsection is a start number and a count, followed by that many entries of offset,
		// generation and keyword. For example, the header 10 3 covers objects 10, 11 and 12 and
		// raises objectCount to at least 12.
		while ((tok = PdfObjectParser.readToken(content)) instanceof PdfInteger) {
			int refnum = tok.intValue();
			PdfObject num = PdfObjectParser.readToken(content);

			if (num instanceof PdfInteger) {
				int curObj = refnum;
				objectCount = Math.max(objectCount, refnum + (num.intValue() - 1)); //determine the last obj

				for (int i = 0; i < num.intValue(); i++) {
					PdfObject off = PdfObjectParser.readToken(content);
					PdfObject gen = PdfObjectParser.readToken(content);
					PdfObject use = PdfObjectParser.readToken(content);

					if (off instanceof PdfInteger && gen instanceof PdfInteger) {
						//get the last in use entry
						if (use.isKeyword("n") && curObj != 0 && off.intValue() > 0) {
							//that don't have the same refNum and gen as an earlier section
							PdfRef ref = new PdfRef(this, curObj, gen.intValue());
							// An in-use entry always goes into this section's table. It enters the
							// merged entries only the first time its object number is seen, so
							// earlier-read sections win there. Object 0 and zero offsets are
							// skipped.
							if (!refs.contains(curObj)) {
								entries.put(new PdfRef(this, curObj, gen.intValue()), new IndirectObjectEntry(off.intValue()));
								refs.add(curObj);
							}
							sectionTables.get(sectionTables.size() - 1).put(ref, new IndirectObjectEntry(off.intValue()));
						}
						else if (curObj != 0 && use.isKeyword("f")) {
							// Free entries only block later-read entries with the same number in
							// the merged table; they are not recorded in the section.
							PdfRef ref = new PdfRef(this, curObj, gen.intValue());
							if (!refs.contains(curObj)) {
								entries.put(ref, new FreeEntry());
								refs.add(curObj);
							}
						}
					}
					else {
						throw new PDFException("Invalid token at cross-reference table: " + off + " and " + gen);
					}
					++curObj;
				}
			}
		}

		// The first non-integer token ends the entries and must be the trailer keyword;
		// readTrailer then continues with the same refs set.
		if (tok.isKeyword("trailer")) {
			readTrailer(content, refs);
		}
		else {
			throw new PDFException("Invalid token at cross-reference table: " + tok);
		}
	}

	/**
	 * This removes the entries of the last read section that lie before the current xref position.
	 *
	 * @param content
	 */
	private void pruneOlderEntries(PeekableInputStream content) {
		// Nothing is pruned for linearized files or before the first table exists. Otherwise,
		// entries of the previously read table whose offsets lie before this xref table's position
		// are dropped from that table.
		if (isLinearized() || sectionTables.size() < 1){
			return;
		}
		
		long offset = content.getPosition();
		ObjectEntry2 entry;
		PdfRef ref;
		
		Hashtable<PdfRef, ObjectEntry2> section = sectionTables.get(sectionTables.size()-1);
		for (Enumeration<PdfRef> e = section.keys(); e.hasMoreElements();) {
			ref = e.nextElement();
			entry = section.get(ref);
			if (entry instanceof IndirectObjectEntry) {
				if(((IndirectObjectEntry) entry).offset < offset) {
					section.remove(ref);
				}
			}
		}
	}

	/**
	 * This reads in a cross-reference stream.
	 *
	 * @param xrefStream
	 * @param refs
	 * @throws PDFException
	 */
	@Override
	protected void readXrefStream(PdfStream xrefStream, Set<Integer> refs) throws PDFException {
		PdfArray wEntries = (PdfArray) xrefStream.getResolved("W");
		// An entry's size is the sum of the W widths. For example, W [1 2 1] gives 4-byte entries:
		// 1 byte of type, 2 of offset or stream number, and 1 of generation.
		int[] w = new int[wEntries.size()];
		int entrySize = 0;

		for (int i = 0; i < w.length; i++) {
            w[i] = wEntries.getResolved(i).intValue();
			entrySize += w[i];
		}

		PdfArray indices = (PdfArray) xrefStream.getResolved("Index");

		// Without Index the stream covers objects 0 to Size-1. Without an integer Size as well,
		// the stream is ignored and no section table is added.
		if (indices == null) {
			PdfObject objCount = xrefStream.getResolved("Size");
			if (objCount == null || !(objCount instanceof PdfInteger)) {
				return;
			}
			indices = new PdfArray();
			indices.add(new PdfInteger(0));
			indices.add(objCount);
		}
		
		sectionTables.add(new Hashtable<PdfRef, ObjectEntry2>());

		byte[] data = xrefStream.getDecodedData();
		int off = 0;

		for (int i = 0; i + 1 < indices.size(); i += 2) {
			int objNum = indices.getResolved(i).intValue();
			int count = indices.getResolved(i + 1).intValue();
			objectCount = Math.max(objectCount, objNum + count - 1);

			for (int j = 0; j < count; j++) {
				// A zero-width type field makes every entry type 1.
				int type = 1;

				if (w[0] != 0) {
					type = readField(data, off, w[0]);
				}

				int offset = off + w[0];

				if (type == 1) {
					long objPos = readField(data, offset, w[1]);
					int gen = readField(data, offset + w[1], w[2]);
					PdfRef ref = new PdfRef(this, objNum, gen);

					if (!refs.contains(objNum)) {
						entries.put(ref, new IndirectObjectEntry(objPos));
						refs.add(objNum);
					}
					sectionTables.get(sectionTables.size() -1).put(ref, new IndirectObjectEntry(objPos));
				}
				else if (type == 2) {
					PdfRef ref = new PdfRef(this, objNum, 0);

					if (!refs.contains(objNum)) {
						Integer objStream = new Integer(readField(data, offset, w[1]));

						if (compressedEntries == null) {
							compressedEntries = new Hashtable<Integer, CompressedRef>();
						}

						CompressedRef cref = compressedEntries.get(objStream);

						if (cref == null) {
							cref = new CompressedRef(objStream, this);
							compressedEntries.put(objStream, cref);
						}

						entries.put(ref, new ObjectStreamRef(cref, ref));

						refs.add(objNum);
						sectionTables.get(sectionTables.size() -1).put(ref, new ObjectStreamRef(cref, ref));
					}
				}

				++objNum;
				off += entrySize;
			}
		}
		
        // Only a Prev that parses as an indirect stream object of Type xref is followed,
        // recursively and with the same refs set. Its reference goes into xrefSections, which
        // hasNoUnrelatedSignatures counts as related. Anything else at that offset ends the chain
        // here.
        PdfObject prev = xrefStream.getResolved("Prev");

        if (prev == null || !(prev instanceof PdfInteger)) {
            return;
        }
        
        int offset = prev.intValue();
		PDFContentInputStream in = new PDFContentInputStream(content, offset);
		PdfObject obj = PdfObjectParser.readToken(in);
		if (obj instanceof PdfInteger) {
			int prevObjNum = obj.intValue();
			obj = PdfObjectParser.readToken(in);
			if (obj instanceof PdfInteger) {
				int gen = ((PdfInteger)obj).intValue();
				obj = PdfObjectParser.readToken(in);
				if (obj.isKeyword("obj")) {
		            obj = PdfObjectParser.readObject(in, this);
		            if (obj != null && obj instanceof PdfStream && ((PdfDictionary) obj).getResolved("Type") != null && ((PdfDictionary) obj).getResolved("Type").nameEquals("xref")) {
				            // XRef Stream
		        		xrefSections.add(new PdfRef(this, prevObjNum, gen));
						readXrefStream((PdfStream)obj, refs);
						return;
		            }
				}
			}
		}
	}
}
