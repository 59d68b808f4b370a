package com.solvalio.pdf.parser;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.support.PeekableInputStream;
import com.solvalio.pdf.support.ResourceEntry;
import com.solvalio.util.Diagnostics;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Parses the PDF cross reference sections and trailer. Xref classes use this class to map the
 * contents of the PDF file.
 */
public class XrefParser {
	/**
	 * The source for the PDFDocument
	 */
	protected PDFSource source;

	/**
	 * The contents of the PDF document. This is used to dereference objects.
	 */
	protected PDFContent content;

	/**
	 * The hashtable of all the refs in the current document. The keys are of
	 * type PdfRef and the values are of type ObjectEntry2.
	 */
	protected Hashtable<PdfRef, ObjectEntry2> entries = new Hashtable<PdfRef, ObjectEntry2>();
	
	/**
	 * Map of streams containing compressed entries.
	 */
	protected Hashtable<Integer, CompressedRef> compressedEntries;
	
	/**
	 * The highest object number in the document.
	 */
	protected int objectCount = 0;
	
	/**
	 * Whether to cache uncompressed content for all compressed streams
	 */
	protected boolean cacheCompressed;

	/**
	 * The pdf document trailer.
	 */
	protected PdfDictionary trailer;

	/**
	 * The position where the cross reference section was found.
	 */
	protected long xrefOffset;
	
	/**
	 * The chain of xref streams
	 */
	protected Vector<PdfRef> xrefSections;

	/**
	 * Document encryption context. Set if this document is encrypted by a
	 * security handler.
	 */
	protected CryptContext encryption;

	private Hashtable<String, ResourceEntry> resources;

	/**
	 * Whether the document index had to be rebuilt manually.
	 */
	private boolean manuallyIndexed;
	
	/**
	 * Pdf version details
	 */
	private int majorVersion = 1;
	/**
	 * Defaults kept when no header is found.
	 */
	private int minorVersion = 7;

	private boolean linearized = false;
	private String linearizedVersion = null;

	protected XrefParser() {
		super();
	}

	/**
	 * Parse the file passed as a PDFcontent.
	 * 
	 * @param source
	 *            the PDF source to obtain the content from
	 * @param passwordHandler
	 *            the password handler used for encrypted documents
	 * @throws PDFException
	 * @throws IOException 
	 */
	public XrefParser(PDFSource source, IPassword passwordHandler) throws PDFException, IOException {
		super();
		// Set the content for the current document
		this.source = source;
		content = source.getContent();
		
		if (content.length() == 0)
			throw new PDFException("Zero length document.");
		
		// Runs on the content before readXref may replace it with a header-relative source.
		checkLinearized();

		// Parse the xRef section of the document
		readXref ();
		
		readIdentifier();

		// Encryption is set up only after the trailer and ID are read, because CryptContext takes
		// the ID bytes. A missing ID passes null.
		PdfObject encryptObj = trailer.getDirectResolved("Encrypt");

		// Create and initialize the security stuff.
		if (encryptObj != null && encryptObj instanceof PdfDictionary)
		{
			// ID is optional for security dictionary. Use null if not available
			byte[] idBytes = null;
			PdfByteString idString = getIdentifier();
			if (idString != null)
				idBytes = idString.getBytes();

			PdfDictionary encryptDict = (PdfDictionary) encryptObj;
			encryptDict.setScanEnabled(false);
			encryption = new CryptContext(encryptDict, passwordHandler, idBytes);
		}

	}

	/**
	 * The pdf header may be preceded by other characters, so the first
	 * 1024 bytes are searched for it.
	 * 
	 * @return the offset in the file to start the header
	 * @throws IOException
	 */
	private int findHeader() throws IOException {
		byte[] buf = new byte[1024];
		int read = content.read(0, buf, 0, buf.length);

		// search for the pdf header
		for (int i = 0; i < read - 7; i++) {
			if (buf[i] == PDF_HEADER[0] && buf[i + 1] == PDF_HEADER[1]
					&& buf[i + 2] == PDF_HEADER[2] && buf[i + 3] == PDF_HEADER[3]
					&& buf[i + 4] == PDF_HEADER[4]) {
				majorVersion = (int) (buf[i + 5] & 0xff) - '0';
				minorVersion = (int) (buf[i + 7] & 0xff) - '0';
				return i;
			}
		}

		return -1;
	}
		
	protected void checkLinearized() throws IOException, PDFException{
		linearized = false;

		// The first object in the document should be of the following form:
		//
		// 12 0 obj <<   /Linearized 1.0 /L 148708  /H [1080 403]  /N 16  /O 18  /E 54676  /T 146698 >>
		// 
		// where:
		//* the number following /Linearized shall be a version number for this standard.
		//* the integer following /L shall be the file's length, in bytes.
		//* the array following /H shall be hint stream's offset and length.
		//* O the object number of the first object in the first page.
		//* E the offset of the end of first page in the PDF file.
		//* N the number of pages in the document.
		//* T the offset of the first entry in the main xref table.
		PdfObject firstObj = null;

		PDFContentInputStream cin = new PDFContentInputStream(content, 0);
		try{
			firstObj = PdfObjectParser.readToken(cin);
		}catch(PDFException pe){
			// A parse failure here is logged and leaves the document non-linearized rather than
			// failing the open.
			Diagnostics.logError(pe);
		}

		PdfObject gen = null;
		if (firstObj instanceof PdfInteger){

			gen = PdfObjectParser.readToken(cin);
			if (gen instanceof PdfInteger && PdfObjectParser.readToken(cin).isToken("obj")) {
				gen = PdfObjectParser.readObject(cin, this);
				if (gen instanceof PdfDictionary){
					PdfDictionary dicLIN = (PdfDictionary)gen;
					PdfObject L = dicLIN.getResolved("L");
					// Linearization is accepted only when /L equals the content length exactly, so
					// a file with bytes appended afterwards is reported as not linearized.
					if (L instanceof PdfInteger && ((PdfInteger) L).getValue() == content.length()){
						PdfObject linearizedVersionObj = dicLIN.getResolved("Linearized");
						if (linearizedVersionObj != null){
							linearizedVersion = linearizedVersionObj.getStringValue();
							linearized = true;
						}
					}
				}
			}
		}
	}

	private long locateXref(long fileOffset, int fileoffset) throws PDFException {

		long xrefOffset = -1;

		// the end offset now points to the offset in the file
		PdfObject obj = PdfObjectParser.readToken(new PDFContentInputStream(content, fileOffset));
		if (obj instanceof PdfInteger) {
			long startxref = obj.getIntValue();

			// At first try to locate the XREF position assuming the
			// %PDF- marker position is the position where it must start
			if (fileoffset > 0) {
				OffsetSource offsetSrc = new OffsetSource(content, fileoffset);

				PdfObject probeXrefObj = PdfObjectParser.readToken(new PDFContentInputStream(offsetSrc, startxref));

				// If the file starts with "xref" or an integer
				if (probeXrefObj.isToken("xref") || probeXrefObj instanceof PdfInteger) {
					Diagnostics.logMessage("Found xref at offset position: " + fileoffset);
					xrefOffset = startxref;
					// From here on, every offset is read relative to the header position,
					// including all Prev and XRefStm offsets, because the content itself is
					// replaced by the shifted source.
					this.content = offsetSrc;
					return xrefOffset;
				}
			}

			// The file could contain an xref table or a xref stream
			obj = PdfObjectParser.readToken(new PDFContentInputStream(content, startxref));

			// If the file starts with "xref" or an integer
			if (obj.isToken("xref") || obj instanceof PdfInteger) {
				xrefOffset = startxref;
			} else if (fileoffset == 0) {
				throw new PDFException("xref not found at position " + startxref);
			} else {

				throw new PDFException("xref not found at position " + startxref);

			}
		} else{
			throw new PDFException("Invalid startxref value");
		}
		
		return xrefOffset;
	}

	/**
	 * This section will search the pdf document for the last cross reference
	 * section. It will then parse the cross reference section and the trailer.
	 * The xref section starts with the keyword "xref". The keyword "startxref"
	 * near the end of the file is followed by the offset of the last cross
	 * reference section. More than one cross-reference section can exist as
	 * long as one cross reference section has a prev reference to a previous
	 * section.
	 * 
	 * If no valid trailer can be read, the index is rebuilt manually.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	protected void readXref() throws IOException, PDFException {

		// At first try to locate the XREF position assuming the
		// %PDF- marker position is the position where it must start
		int fileoffset = findHeader();

		try {
			long endOffset = findStartXrefOffset();

			// Without a startxref keyword in the last 2048 bytes, the index is rebuilt from the
			// content.
			if (endOffset == -1) {
				rebuildIndex(); // We have no xref section, we will try to rebuild it
				return;
			}

			// the end offset now points to the offset in the file
			xrefOffset = locateXref(endOffset + STARTXREF_KEYWORD.length, fileoffset);

			// The file could contain an xref table or a xref stream
			PDFContentInputStream cin = new PDFContentInputStream(content, xrefOffset);
			// The stream above is opened only after locateXref, because that call may swap content
			// for a header-relative source, and xrefOffset is only valid against the swapped
			// content.
			PdfObject obj = PdfObjectParser.readToken(cin);

			// If the file starts with "xref"
			if (obj.isToken("xref")) {
				readXrefTable(cin, new HashSet<Integer>());
				checkTrailerObjects();
			}

			// Else if the file contains a xref stream
			else if (obj instanceof PdfInteger) {
				int objKey = obj.getIntValue();

				obj = PdfObjectParser.readToken(cin);
				if (obj instanceof PdfInteger) {
					int gen = obj.getIntValue();

					if (PdfObjectParser.readToken(cin).isToken("obj")) {
						obj = PdfObjectParser.readObject(cin, this);
						if (obj != null && obj instanceof PdfStream) {
							PdfDictionary dic = (PdfDictionary) obj;
							obj = dic.getResolved("Type");
							if (obj != null && obj.isName("xref")) {
								// So we have a XrefStream here
								objectCount = objKey;
								trailer = (PdfStream) dic;
								xrefSections = new Vector<PdfRef>();
								xrefSections.add(new PdfRef(this, objKey, gen));
								readXrefStream((PdfStream) dic, new HashSet<Integer>());
								this.xrefType = MODE_TABLE;
								return;
							}
						}
					}
				}
			}

		} catch (PDFException pdfe) {
			Diagnostics.logError(pdfe);
			trailer = null;
		} catch (VirtualMachineError vme) {
			throw new PDFException(vme.getMessage(), vme);
		} catch (Throwable th) {
			Diagnostics.logError(th);
			trailer = null;
		}

		// As a last resource if a valid trailer was not found
		// we will try to manually rebuild the xref section
		if (trailer == null) {
			rebuildIndex();
		}
		
		// rebuildIndex can return without setting a trailer, so the trailer is checked again.
		if (trailer == null)
			throw new PDFException("Unable to find PDF trailer.");
	}

	/**
	 * Manually try to rebuild the xref table. This method is called when the
	 * document's index table is corrupted
	 * 
	 * @throws PDFException
	 */
	private void rebuildIndex() throws PDFException {
		try {
			// Manual indexing is flagged for everything but FdfDocument instances, so isRebuilt
			// stays false for those.
			if (!(this instanceof FdfDocument)) {
				manuallyIndexed = true;
				Diagnostics.logMessage("Unable to read PDF index, attempting to index manually.");
			}

			// Index the document
			XrefReader indexer = new XrefReader();
			XrefLocation xrefLocation = indexer.readXref(this, new PDFContentInputStream(content));

			// Now set the outcome
			entries = xrefLocation.entries;
			objectCount = xrefLocation.objectCount;
			xrefOffset = xrefLocation.xrefOffset;
			loadXrefStream(xrefLocation);
		} catch (IOException ioe) {
			// This is a fatal error
			throw new PDFException("Error indexing document: " + ioe.getMessage());
		}
	}

	/**
	 * Three cases after a rebuild: no trailer but a located xref stream, a trailer that is itself
	 * an xref stream, or a trailer dictionary with an XRefStm offset. Only the first case throws
	 * when nothing usable is found.
	 */
	private void loadXrefStream(XrefLocation xrefLocation) throws PDFException {
		if (xrefLocation.trailer == null) {
			// Load the trailer
			if (xrefLocation.xrefStreamOffset != -1) {
				PdfObject obj = PdfObjectParser.readIndirectObject(new PDFContentInputStream(content, xrefLocation.xrefStreamOffset), this);
				if (obj != null && obj instanceof PdfStream) {
					PdfDictionary dict = (PdfDictionary) obj;
					obj = dict.getResolved("Type");
					if (obj != null && obj.isName("xref")) {
						this.trailer = (PdfDictionary) dict;
						readXrefStreamQuiet((PdfStream) dict);
						this.xrefType = MODE_TABLE;
						xrefOffset = xrefLocation.xrefStreamOffset;
						return;
					}
				}
			}
			// Reached when no trailer was found and the located object is not an xref stream.
			throw new PDFException("Invalid PDF document");
		} else {
			// So we have a XrefStream here
			trailer = xrefLocation.trailer;
			PdfObject obj = trailer.getResolved("Type");
			if (obj != null && obj.isName("xref") && trailer instanceof PdfStream) {
				this.xrefType = MODE_STREAM;
				readXrefStreamQuiet((PdfStream) trailer);
				return;
			}

			// In case the trailer is a dictionary containing a xref stream add
			// it
			obj = xrefLocation.trailer.getResolved("XRefStm");
			if (obj != null && obj instanceof PdfInteger) {
				try {
					PdfObject xrefStreamDict = PdfObjectParser.readIndirectObject(
							new PDFContentInputStream(content, ((PdfInteger) obj).getIntValue()), this);
					if (xrefStreamDict != null && xrefStreamDict instanceof PdfStream) {
						obj = ((PdfDictionary) xrefStreamDict).getResolved("Type");
						if (obj != null && obj.isName("xref")) {
							this.xrefType = MODE_STREAM;
							readXrefStreamQuiet((PdfStream) xrefStreamDict);
							return;
						}
					}
					// Remove the XRefStm key because the stream was invalid.
					xrefLocation.trailer.removeIgnoreCase("XRefStm");
				} catch (PDFException pde) {
					Diagnostics.logError(pde);
				}
			}
		}
	}

	/**
	 * This function reads <code>PdfRef</code> entries from a XREF table
	 * 
	 * @param cin
	 *            The <code>PeekableInputStream</code> pointing at the
	 *            beginning of the xref table
	 * @throws PDFException
	 *             Thrown if the xref table and the content do not match.
	 */
	protected void readXrefTable(PeekableInputStream cin, Set<Integer> seenObjectIds) throws PDFException {

		PdfObject tok;

		// The xRef section is made up of one or more subsections.
		while (true) {

			// Each subsection starts with the first object number; any other
			// token ends the subsections
			tok = PdfObjectParser.readToken(cin);
			if (!(tok instanceof PdfInteger))
				break;

			// This is the first object number.
			int startingNumber = tok.getIntValue();

			// The next token is the number of objects in this subsection
			PdfObject countToken = PdfObjectParser.readToken(cin);
			// The non-integer token is consumed, and the next token is read as a new starting
			// number.
			if (!(countToken instanceof PdfInteger))
				continue;

			// Get the number of objects in this xref table
			int count = countToken.getIntValue();

			// The Xref subsection is followed by a line for each object.
			// It contains three tokens:
			// the offset in the file,
			// the generation number, and
			// n for inuse or f for free references.

			int startingObjectNumber = startingNumber;
			for (int i = 0; i < count; ++i) {
				PdfObject firstToken = PdfObjectParser.readToken(cin);
				PdfObject genNumberToken = PdfObjectParser.readToken(cin);
				PdfObject sfToken = PdfObjectParser.readToken(cin);

				if (!(firstToken instanceof PdfInteger) || !(genNumberToken instanceof PdfInteger))
					throw new PDFException("Invalid token at cross-reference table: " + firstToken + " and "
							+ genNumberToken);

				// Only in-use entries with a positive offset are stored. Object 0 and zero offsets
				// are skipped.
				if (sfToken.isToken("n") && startingObjectNumber != 0 && firstToken.getIntValue() > 0) {
					PdfRef pRef = new PdfRef(this, startingObjectNumber, genNumberToken.getIntValue());
					// The newest section is read first and its Prev chain afterwards, so the first
					// entry seen for an object number wins and older sections cannot override it.
					// The set is keyed by object number only, so an older entry with another
					// generation is also ignored.
					if(!seenObjectIds.contains(startingObjectNumber)) {
						entries.put(pRef, new IndirectObjectEntry(firstToken.getIntValue()));
						seenObjectIds.add(startingObjectNumber);
					}
				} else if (sfToken.isToken("f") && startingNumber == 1 && startingObjectNumber == 1 && genNumberToken.getIntValue() == 65535) {
					startingObjectNumber = 0;
				} else if (startingObjectNumber != 0 && sfToken.isToken("f")) {
					PdfRef pRef = new PdfRef(this, startingObjectNumber, genNumberToken.getIntValue());
					if(!seenObjectIds.contains(startingObjectNumber)) {
						entries.put(pRef, new FreeEntry());
						seenObjectIds.add(startingObjectNumber);
					}
				}
				
				startingObjectNumber++;
			}
			
			// Example: subsection "10 5" raises objectCount to at least 14.
			objectCount = Math.max(objectCount, startingObjectNumber - 1);
		}

		// Now read the trailer entry. The current token (tok) should be "trailer".
		if (tok.isToken("trailer")) {
			readTrailer(cin, seenObjectIds);
		} else throw new PDFException("Invalid token at cross-reference table: " + tok);
	}

	protected void readTrailer(PeekableInputStream cin, Set<Integer> seenObjectIds) throws PDFException {
		// Now we have to get the trailer entry. This is next section as a standard key value structure.
		// We use the structure for creating a trailer hash table.
		PdfObject obj = PdfObjectParser.readObject(cin, this);

		if (!(obj instanceof PdfDictionary))
			throw new PDFException("Invalid token at cross-reference table: " + obj);

		PdfDictionary pTrailer = (PdfDictionary) obj;

		// The first trailer merged is the newest; older trailers only fill in keys it lacks.
		trailer = mergeTrailer(trailer, pTrailer);

		PdfObject prevObj;

		// In case the trailer is a dictionary containing a xref stream add it
		obj = pTrailer.getResolved("XRefStm");
		if (obj != null && obj instanceof PdfInteger) {
			try {
				PdfObject xrefStreamDict = PdfObjectParser.readIndirectObject(
						new PDFContentInputStream(content, ((PdfInteger) obj).getIntValue()), this);
				if (xrefStreamDict != null && xrefStreamDict instanceof PdfStream) {
					obj = ((PdfDictionary) xrefStreamDict).getResolved("Type");
					if (obj != null && obj.isName("xref")) {
						this.xrefType = MODE_STREAM;
						readXrefStream((PdfStream) xrefStreamDict, seenObjectIds);
					}
				}
			} catch (PDFException pde) {
				Diagnostics.logError(pde);
			}
		}

		// If prev is present, another xref exists.
		prevObj = pTrailer.getRaw("Prev");
		if (prevObj != null && prevObj instanceof PdfInteger) {
			PDFContentInputStream prevStream = new PDFContentInputStream(content, prevObj.getIntValue());
			PdfObject tok = PdfObjectParser.readToken(prevStream);
			// A Prev reached from a table must point at another table; anything else throws.
			if (!tok.isToken("xref"))
				throw new PDFException("Invalid prev location");
			readXrefTable(prevStream, seenObjectIds);
		}
	}

	private PdfDictionary mergeTrailer(PdfDictionary dictionary, PdfDictionary pTrailer) {
		if (dictionary == null)
			return pTrailer;

		Enumeration<String> keys = pTrailer.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Keys already present in the newer trailer are kept
			if (dictionary.getRaw(key) == null) {
				PdfObject value = pTrailer.getRaw(key);
				// Moved values get the merged dictionary as their parent so they belong to it
				// rather than to the older trailer.
				if (value instanceof DirectValue){
					((DirectValue) value).setParent(dictionary);
				}
				dictionary.put(key, value);
			}
		}

		return dictionary;
	}

	protected void readXrefStream(PdfStream xrefStream, Set<Integer> seenObjectIds) throws PDFException {

		// Extract the widths of each object.
		PdfArray w = (PdfArray) xrefStream.getResolved("W");
		int[] widths = new int[w.size()];
		if (widths.length < 3)
			throw new PDFException("Invalid xref stream W array");
		int tokenLength = 0;
		for (int i = 0; i < widths.length; ++i) {
			widths[i] = w.getResolved(i).getIntValue();
			// Each width must be non-negative and the running sum must fit in an int, so
			// tokenLength cannot overflow. Example: W [1 2 1] gives 4-byte entries.
			if (widths[i] < 0 || widths[i] > Integer.MAX_VALUE - tokenLength)
				throw new PDFException("Invalid xref stream field width");
			tokenLength += widths[i];
		}

		// Now extract the index of each object
		// Index informs what is the number of the first object (and other objects
		// following it). They are pairs from the starting numbers to the count of
		// objects from that number.
		PdfArray index = (PdfArray) xrefStream.getResolved("Index");
		// Without Index, the stream covers objects 0 to Size - 1.
		if (index == null) {
			PdfObject obj = xrefStream.getResolved("Size");
			if (obj == null || !(obj instanceof PdfInteger))
				return; // Don't have a valid Size value.

			index = new PdfArray();
			index.add(new PdfInteger(0));
			index.add(obj);
		}

		byte[] buf = xrefStream.getDecodedData();

		int idx = 0;

		for (int i = 0; i + 1 < index.size(); i += 2) {
			int startingObjectNumber = index.getResolved(i).getIntValue();
			// The count is limited to the whole entries left in buf, so readField never reads past
			// the decoded data. Example: 30 bytes left with 4-byte entries allow at most 7
			// entries.
			int countOfObjects = clampEntryCount(index.getResolved(i + 1).getIntValue(), idx, tokenLength, buf.length);

			objectCount = Math.max(objectCount, startingObjectNumber + countOfObjects - 1);

			// Object zero shall never be referenced, so an entry for it is skipped.
			if (startingObjectNumber == 0) {
				startingObjectNumber++;
				idx += tokenLength;
				// If the clamped count was 0, this becomes -1 and the inner loop does not run.
				countOfObjects--;
			}

			for (int j = 0; j < countOfObjects; j++) {
				// The first field is the type of entry
				// (0 = free object, 1 = offset position, 2 = in compressed stream).
				// If the first field has width 0 the type defaults to 1.
				int type = 1; // Default type to not compressed;
				if (widths[0] != 0)
					type = readField(buf, idx, widths[0]);
				int fieldIdx = idx + widths[0];

				// Type 0 entries and unknown types are neither stored nor marked as seen, so an
				// older section can still supply that object number.
				if (type == 1) {
					// Second field is the byte offset
					long byteOffset = readField(buf, fieldIdx, widths[1]);

					// Third field is the generation number
					int gen = readField(buf, fieldIdx + widths[1], widths[2]);

					PdfRef pRef = new PdfRef(this, startingObjectNumber, gen);

					if (!seenObjectIds.contains(startingObjectNumber)) {
						entries.put(pRef, new IndirectObjectEntry(byteOffset));
						seenObjectIds.add(startingObjectNumber);
					}
				} else if (type == 2) {
					// The second field is the object stream number
					PdfRef pRef = new PdfRef(this, startingObjectNumber, 0);

					if (!seenObjectIds.contains(startingObjectNumber)) {

						Integer streamNumber = new Integer(readField(buf, fieldIdx, widths[1]));

						if (compressedEntries == null) {
							compressedEntries = new Hashtable<Integer, CompressedRef>();
						}

						// One CompressedRef is shared by all entries that live in the same object
						// stream.
						CompressedRef osRef = compressedEntries.get(streamNumber);
						if (osRef == null) {
							osRef = new CompressedRef(streamNumber, this);
							compressedEntries.put(streamNumber, osRef);
						}

						entries.put(pRef, new ObjectStreamRef(osRef, pRef));
						seenObjectIds.add(startingObjectNumber);
					}
				}
				// Increment to the next object number and entry
				startingObjectNumber++;
				idx += tokenLength;
			}
		}

		// Now get the trailer entry Prev if present
		PdfObject prevObj = xrefStream.getResolved("Prev");
		if (prevObj != null && prevObj instanceof PdfInteger) {
			int prev = prevObj.getIntValue();

			// The file could contain an xref table or a xref stream
			PDFContentInputStream cin = new PDFContentInputStream(content, prev);
			PdfObject obj = PdfObjectParser.readToken(cin);

			// The Prev reference points to a xref stream
			if (obj instanceof PdfInteger) {
				int objNum = obj.getIntValue();

				obj = PdfObjectParser.readToken(cin);
				if (obj instanceof PdfInteger) {
					int gen = obj.getIntValue();

					if (PdfObjectParser.readToken(cin).isToken("obj")) {
						PdfObject prevXref = PdfObjectParser.readObject(cin, this);
						if (prevXref == null || !(prevXref instanceof PdfStream))
							return; // So not a xrefstream

						obj = ((PdfDictionary) prevXref).getResolved("Type");
						if (obj == null || !obj.isName("xref")) {
							return; // So not a xrefstream
						}

						xrefSections.add(new PdfRef(this, objNum, gen));
						readXrefStream((PdfStream) prevXref, seenObjectIds);
						return;
					}
				}
				
				return;
			}

			// The Prev reference points to a traditional xref table. 
			if (obj.isToken("xref")) {
				try {
					// A failure in an older table discards the chain and rebuilds the whole index,
					// which replaces entries.
					readXrefTable(cin, seenObjectIds);
				} catch (Throwable t) {
					Diagnostics.logError(t);
					rebuildIndex();
					return;
				}
			}
		}
	}

	
	/**
	 * Variant used after a manual rebuild. It registers only type 2 entries, and only when the
	 * containing object stream was found by the index, replacing any entry already present for
	 * that number. Errors are logged and end the walk instead of propagating.
	 */
	private void readXrefStreamQuiet(PdfStream xrefStream) {
		try {

			// Extract the widths of each object.
			PdfArray w = (PdfArray) xrefStream.getResolved("W");
			int[] widths = new int[w.size()];
			if (widths.length < 3)
				throw new PDFException("Invalid xref stream W array");
			int tokenLength = 0;
			for (int i = 0; i < widths.length; ++i) {
				widths[i] = w.getResolved(i).getIntValue();
				if (widths[i] < 0 || widths[i] > Integer.MAX_VALUE - tokenLength)
					throw new PDFException("Invalid xref stream field width");
				tokenLength += widths[i];
			}

			// Now extract the index of each object
			// Index informs what is the number of the first object (and other objects
			// following it). They are pairs from the starting numbers to the count of
			// objects from that number.
			PdfArray index = (PdfArray) xrefStream.getResolved("Index");
			if (index == null) {
				PdfObject obj = xrefStream.getResolved("Size");
				if (obj == null || !(obj instanceof PdfInteger))
					return; // Don't have a valid Size value.

				index = new PdfArray();
				index.add(new PdfInteger(0));
				index.add(obj);
			}

			byte[] buf = xrefStream.getDecodedData();

			int idx = 0;

			for (int i = 0; i + 1 < index.size(); i += 2) {
				int startingObjectNumber = index.getResolved(i).getIntValue();
				int countOfObjects = clampEntryCount(index.getResolved(i + 1).getIntValue(), idx, tokenLength, buf.length);

				for (int j = 0; j < countOfObjects; j++) {
					// The first field is the type of entry; only compressed
					// entries (type 2) are registered here.
					int type = readField(buf, idx, widths[0]);
					int fieldIdx = idx + widths[0];

					if (type == 2) {
						// The second field is the object stream number
						Integer streamNumber = new Integer(readField(buf, fieldIdx, widths[1]));

						if (compressedEntries == null) {
							compressedEntries = new Hashtable<Integer, CompressedRef>();
						}

						CompressedRef osRef = compressedEntries.get(streamNumber);
						if (osRef == null) {
							osRef = new CompressedRef(streamNumber, this);
							compressedEntries.put(streamNumber, osRef);
						}

						// The object stream must itself be indexed, with generation 0.
						PdfRef objStmRef = new PdfRef(this, streamNumber, 0);
						if (entries.containsKey(objStmRef)) {
							PdfRef pRef = new PdfRef(this, startingObjectNumber, 0);
							entries.put(pRef, new ObjectStreamRef(osRef, pRef));
						}

						objectCount = startingObjectNumber > objectCount ? startingObjectNumber : objectCount;
					}

					// Increment to the next object number and entry
					startingObjectNumber++;

					idx += tokenLength;
				}
			}

			// Now get the trailer entry Prev if present
			PdfObject prevObj = xrefStream.getResolved("Prev");
			if (prevObj != null && prevObj instanceof PdfInteger) {
				int prev = prevObj.getIntValue();

				PDFContentInputStream cin = new PDFContentInputStream(content, prev);

				PdfObject prevXref = PdfObjectParser.readIndirectObject(cin, this);
				if (prevXref == null || !(prevXref instanceof PdfStream))
					return; // So not a xrefstream

				PdfObject obj = ((PdfDictionary) prevXref).getResolved("Type");
				if (obj == null || !obj.isName("xref")) {
					return; // So not a xrefstream
				}

				readXrefStreamQuiet((PdfStream) prevXref);
			}
		} catch (PDFException pdfe) {
			Diagnostics.logError(pdfe);
		}
	}

	/**
	 * Limits the number of entries of a subsection to the entries remaining in the buffer.
	 */
	private static int clampEntryCount(int count, int idx, int tokenLength, int bufLength) {
		// With no entry width or no bytes left, nothing is read. A negative count is returned
		// unchanged and also reads nothing.
		if (tokenLength <= 0 || idx >= bufLength)
			return Math.min(count, 0);
		return Math.min(count, (bufLength - idx) / tokenLength);
	}

	/**
	 * Reads a big-endian unsigned field from the buffer.
	 * 
	 * @param buf
	 * @param idx
	 * @param length
	 * @return int value for the number.
	 */
	protected int readField(byte[] buf, int idx, int length) {
		// Big-endian: bytes 01 0A 3F with length 3 give 0x010A3F = 68159. A length of 0 gives 0.
		int value = 0;
		for (int i = 0; i < length; ++i) {
			value = (int) ((value << 8) + (buf[i + idx] & 0xFF));
		}
		return value;
	}

	/**
	 * Returns whether or not the given reference exists as an object of this document. This is particularly useful when translating
	 * PDF objects from one document to another.
	 * 
	 * @param other
	 * @return
	 */
	public boolean containsKey(PdfRef other) {
		return entries.containsKey(other);
	}

	/**
	 * Returns the object indicated by the given reference, or <code>null</code> if it is not in the
	 * table of all objects.
	 * 
	 * @param pRef
	 *            the PDF reference to an object in this document
	 */
	public PdfObject getObject(PdfRef pRef) throws PDFException {

		ObjectEntry2 oe = entries.get(pRef);

		// If we have an entry in the table then decrypt if necessary and
		// return its value
		if (oe != null)
			return oe.getObject(this, encryption, pRef);

		// The object is not in the reference table
		return null;
	}

	public PdfObject getObjectNoEncrypt(PdfRef pRef) throws PDFException {

		ObjectEntry2 oe = entries.get(pRef);

		// If we have an entry in the table then return its value
		if (oe != null)
			return oe.fetchObject(this, encryption, pRef);

		// The object is not in the reference table
		return null;
	}

	/**
	 * Returns the raw object indicated by the given reference, or <code>null</code> if it is not in the
	 * table of all objects.
	 * 
	 * @param pRef
	 *            the PDF reference to an object in this document
	 */
	public PdfObject getObjectRaw(PdfRef pRef) throws PDFException {

		ObjectEntry2 oe = entries.get(pRef);

		// If we have an entry in the table then return its value
		if (oe != null)
			return oe.resolveObject(this, encryption, pRef);

		// The object is not in the reference table
		return null;
	}

	/**
	 * The highest object number in use.
	 */
	public int getObjectCount() {
		return objectCount;
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}

	public PdfRef addObject(PdfObject obj) {
		// New objects take the next number after objectCount, with generation 0, so objectCount
		// must stay the highest number in use.
		objectCount++;
		PdfRef pdfRef = new PdfRef(this, objectCount, 0);
		entries.put(pdfRef, new ValueEntry(obj));
		if (obj instanceof DirectValue)
			((DirectValue) obj).setReference(pdfRef);

		return pdfRef;
	}

	public PdfRef addObjectWithRefs(PdfObject obj) throws PDFException {
		PdfRef pdfRef = addObject(obj);

		if (obj instanceof DirectValue) {
			Hashtable<PdfObject, PdfRef> refTable = new Hashtable<PdfObject, PdfRef>();
			refTable.put(obj, pdfRef);
			registerRefs(obj, refTable);
		}

		return pdfRef;
	}

	/**
	 * The reference of the object in this file: its own when it already is an indirect object
	 * here, otherwise a new one (with the objects it refers to from elsewhere).
	 */
	public PdfRef register(PdfObject obj) throws PDFException {
		if (obj instanceof DirectValue) {
			PdfRef ref = ((DirectValue) obj).getRef();
			if (ref != null && ref.getXref() == this)
				return ref;
		}
		return addObjectWithRefs(obj);
	}

	/**
	 * Copies an object of another file into this one, as addObjectMapped does.
	 */
	public PdfRef copyObject(PdfRef objRef, PdfObject obj, Hashtable<PdfObject, PdfRef> refMap) throws PDFException {
		return addObjectMapped(objRef, obj, refMap);
	}

	/**
	 * Iterates through the given object and register any reference contained in it (recursively)
	 * 
	 * @param obj
	 * @param refTable
	 * @throws PDFException
	 */
	public void registerRefs(PdfObject obj, Hashtable<PdfObject, PdfRef> refTable) throws PDFException {
		if (obj instanceof PdfDictionary) {
			registerDictRefs((PdfDictionary) obj, refTable);
		} else if (obj instanceof PdfArray) {
			registerArrayRefs((PdfArray) obj, refTable);
		}
	}

	/**
	 * Registers in this document the objects that a value taken from another document refers
	 * to; refTable maps the objects already registered to their new references.
	 */
	public void mergeRecursive(PdfObject obj, Hashtable<PdfObject, PdfRef> refTable) throws PDFException {
		registerRefs(obj, refTable);
	}

	private void registerArrayRefs(PdfArray obj, Hashtable<PdfObject, PdfRef> refTable) throws PDFException {
		for (int i = 0; i < obj.size(); i++) {
			PdfObject value = obj.get(i);
			if (value instanceof PdfRef) {
				PdfRef ref = (PdfRef) value;

				// Add references that does not belong to this document
				if (ref.getXref() != this) {
					PdfObject refObj = ref.resolve();

					if (refObj != null) {
						// Search if we have already added this object
						PdfRef pdfRef = refTable.get(refObj);
						if (pdfRef == null) {
							// Add this object to the current document and add
							// an entry
							// for it in the refTable
							pdfRef = addObject(refObj);
							refTable.put(refObj, pdfRef);

							// Register any reference contained in this object
							registerRefs(refObj, refTable);
						}

						obj.set(i, pdfRef);
					} else {
						// We cannot get the reference object, so replace it with a
						// null object to keep the positions of the array entries
						obj.set(i, new NullObject());
					}
				}
			} else if (value instanceof DirectValue) {
				registerRefs(value, refTable);
			}
		}
	}

	private void registerDictRefs(PdfDictionary obj, Hashtable<PdfObject, PdfRef> refTable) throws PDFException {
		Enumeration<String> enumKeys = obj.keys();
		while (enumKeys.hasMoreElements()) {
			String key = enumKeys.nextElement();
			PdfObject value = obj.getDirect(key);
			if (value instanceof PdfRef) {
				PdfRef ref = (PdfRef) value;

				// Add references that does not belong to this document
				if (ref.getXref() != this) {
					PdfObject refObj = ref.resolve();

					if (refObj != null) {
						// Search if we have already added this object
						PdfRef pdfRef = refTable.get(refObj);
						if (pdfRef == null) {
							// Add this object to the current document and add
							// an entry
							// for it in the refTable
							pdfRef = addObject(refObj);
							refTable.put(refObj, pdfRef);

							// Register any reference contained in this object
							registerRefs(refObj, refTable);
						}

						obj.put(key, pdfRef);
					} else {
						// We cannot get the reference object, so let's just
						// remove it from the document
						obj.removeExact(key);
					}
				}
			} else if (value instanceof DirectValue) {
				registerRefs(value, refTable);
			}
		}
	}

	public void setObject(PdfRef pRef, PdfObject value) {
		setModified(true);
		entries.put(pRef, new ValueEntry(value));
	}

	public void setObjectReference(PdfRef pRef, DirectValue value) throws PDFException {
		setObject(pRef, (PdfObject) value);
		value.setReference(pRef);

		// Register any reference contained in this object
		Hashtable<PdfObject, PdfRef> refTable = new Hashtable<PdfObject, PdfRef>();
		refTable.put(value, pRef);
		registerRefs(value, refTable);
	}

	/**
	 * Adds an object reference and the object to the XREF table. If the object already exists in the XREF table then the reference
	 * is returned. If the object does not exist in the XREF table then the object is added. The method will also walk the object
	 * adding references for the enclosing object or array if it is a dictionary or array.
	 * 
	 * @param objRef
	 *            the object reference of this object
	 * @param obj
	 *            that will be added.
	 * @return the object reference that should be used.
	 * @throws PDFException
	 */
	public PdfRef addObjectMapped(PdfRef objRef, PdfObject obj,  Hashtable<PdfObject, PdfRef> refMap) throws PDFException {
		PdfRef newRef = null;

		if (objRef != null) {
			// This object is a ref. Search if we have already added this object
			newRef = refMap.get(objRef);

			if (newRef != null)
				return newRef;
		}

		if (obj instanceof DirectValue)
			obj = ((DirectValue) obj).copy();

		newRef = addObject(obj);

		// The mapping is stored before resolveRefs so that a reference back to this object reuses
		// newRef instead of copying it again.
		if (objRef != null)
			refMap.put(objRef, newRef);

		if (obj instanceof DirectValue) {
			resolveRefs(obj, refMap);
		}

		return newRef;
	}

	/**
	 * Copies an object of another document into this one, with every object it refers to that is
	 * not yet in refMap; refMap records each copy under the source reference.
	 */
	public PdfRef importObject(PdfRef objRef, PdfObject obj, Hashtable<PdfObject, PdfRef> refMap) throws PDFException {
		return addObjectMapped(objRef, obj, refMap);
	}

	/**
	 * Replaces, inside the given value, the references to objects of another document by references
	 * to copies in this one (made through refMap as importObject does).
	 */
	public void importReferences(PdfObject obj, Hashtable<PdfObject, PdfRef> refMap) throws PDFException {
		resolveRefs(obj, refMap);
	}

	private void resolveRefs(PdfObject obj, Hashtable<PdfObject, PdfRef> refTable) throws PDFException {
		if (obj instanceof PdfDictionary) {
			resolveDictRefs((PdfDictionary) obj, refTable);
		} else if (obj instanceof PdfArray) {
			resolveArrayRefs((PdfArray) obj, refTable);
		}
	}

	private void resolveDictRefs(PdfDictionary obj, Hashtable<PdfObject, PdfRef> refTable) throws PDFException {
		Enumeration<String> enumKeys = obj.keys();
		while (enumKeys.hasMoreElements()) {
			String key = enumKeys.nextElement();
			PdfObject value = obj.getDirect(key);
			if (value instanceof PdfRef) {
				PdfRef ref = (PdfRef) value;

				if (ref.getXref() != this) {
					PdfRef newRef = refTable.get(ref);

					if (newRef == null) {
						PdfObject refObj = ref.resolve();
						if (refObj != null) {
							if (refObj instanceof DirectValue)
								refObj = ((DirectValue) refObj).copy();

							newRef = addObject(refObj);
							refTable.put(ref, newRef);
							obj.put(key, newRef);

							resolveRefs(refObj, refTable);
						} else
							obj.removeExact(key);
					} else
						obj.put(key, newRef);
				}
			} else if (value instanceof DirectValue) {
				if (value instanceof DirectValue) {
					DirectValue directValue = (DirectValue) value;
					// Nested direct values are copied and put back so that rewriting references
					// never alters the source container.
					value = directValue.copy();
					obj.put(key, value);
				}

				resolveRefs(value, refTable);
			}
		}
	}

	private void resolveArrayRefs(PdfArray obj, Hashtable<PdfObject, PdfRef> refTable) throws PDFException {
		for (int i = 0; i < obj.size(); i++) {
			PdfObject value = obj.get(i);
			if (value instanceof PdfRef) {
				PdfRef ref = (PdfRef) value;

				if (ref.getXref() != this) {
					PdfRef newRef = refTable.get(ref);

					if (newRef == null) {
						PdfObject refObj = ref.resolve();
						if (refObj != null) {
							if (refObj instanceof DirectValue)
								refObj = ((DirectValue) refObj).copy();

							newRef = addObject(refObj);
							refTable.put(ref, newRef);
							obj.set(i, newRef);

							resolveRefs(refObj, refTable);
						} else {
							// We cannot get the reference object, so let's just
							// replace it with a null object so that we still have
							// the null object in the compiled document
							obj.set(i, new NullObject());
						}
					} else
						obj.set(i, newRef);
				}
			} else if (value instanceof DirectValue) {
				if (value instanceof DirectValue) {
					DirectValue directValue = (DirectValue) value;
					value = directValue.copy();
					obj.set(i, value);
				}
				resolveRefs(value, refTable);
			}
		}
	}

	/**
	 * Indicates whether this document has been modified.
	 * 
	 * @return
	 */
	public boolean isModified() {
		return modified;
	}

	public boolean isLinearized(){
		return linearized;
	}

	public void setLinearized(boolean val){
		linearized = val;
		// The version is set to "1" whatever val is.
		linearizedVersion = "1";
	}

	public void setModified(boolean modified) {
		// Listeners are notified only when the flag actually changes.
		if (modified != this.modified) {
			this.modified = modified;
			if (listeners != null)
				for (int i = 0; i < listeners.size(); ++i) {
					XrefListener listener = listeners.get(i);
					listener.modifiedChanged(modified);
				}
		}
	}

	public CryptContext getEncryption() {
		return encryption;
	}

	public PDFContent getContent() {
		return content;
	}

	public String getLinearizedVersion() {
		return linearizedVersion;
	}

	public void setMajorVersion(int majorVersion) {
		if (this.majorVersion != majorVersion) {
			this.majorVersion = majorVersion;
			this.setModified(true);
		}
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		if (this.minorVersion != minorVersion) {
			this.minorVersion = minorVersion;
			this.setModified(true);
		}
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	// ---------------------------------------------------------------------
	// ---------------------------------------------------------------------
	// CONSTANTS
	// ---------------------------------------------------------------------
	// ---------------------------------------------------------------------

	/**
	 * This is the pdf header.
	 */
	public static final byte[] PDF_HEADER = { '%', 'P', 'D', 'F', '-' };

	/**
	 * The startxref keyword.
	 */
	public static final byte[] STARTXREF_KEYWORD = { 's', 't', 'a', 'r',
		't', 'x', 'r', 'e', 'f' };

		/**
		 * Indicates the mode the cross reference is operating in.
		 */
		public static final int MODE_NONE = 0;

		public static final int MODE_TABLE = 1;

		public static final int MODE_STREAM = 2;

		// ---------------------------------------------------------------------
		// ---------------------------------------------------------------------
		// IMPLEMENTATION
		// ---------------------------------------------------------------------
		// ---------------------------------------------------------------------

		/**
		 * This indicates the cross reference mode.
		 */
		protected int xrefType = MODE_NONE;

		/**
		 * Set to true if the current document has been modified.
		 */
		private boolean modified = false;

		private Vector<XrefListener> listeners;		

		private static final String[] TRAILER_KEYS = { "Prev", "Root", "Encrypt" };

		/**
		 * Reads and processes the document identifier, if any.
		 */
		private void readIdentifier() {
			try {
				PdfObject idObj = trailer.getResolved("ID");

				// The ID shall be an array of two strings
				if (idObj != null && idObj instanceof PdfArray) {
					PdfArray id = (PdfArray) idObj;

					// Set the output format of the first 2 byte strings
					if (id.size() >= 2) {
						// The first two ID strings get output format 1. Errors reading the ID are
						// ignored because the ID is optional.
						PdfObject obj1 = id.getResolved(0);
						if (obj1 != null && obj1 instanceof PdfByteString) {
							((PdfByteString) obj1).setOutputFormat(1);
						}

						obj1 = id.getResolved(1);
						if (obj1 != null && obj1 instanceof PdfByteString) {
							((PdfByteString) obj1).setOutputFormat(1);
						}
					}

					if (id.size() > 0 && id.getResolved(0) != null && !(id.getResolved(0) instanceof PdfByteString)) {
						// Not a byte string; nothing is done
					}
				}

			} catch (PDFException e) {
			}
		}

		public PdfByteString getIdentifier() {
			try {
				PdfObject idObj = trailer.getResolved("ID");

				// The ID shall be an array of two strings
				if (idObj != null && idObj instanceof PdfArray) {
					PdfArray id = (PdfArray) idObj;

					// Only the first ID string is returned; the result is null when the ID is
					// absent or malformed.
					if (id.size() > 0 && id.getResolved(0) != null && id.getResolved(0) instanceof PdfByteString) {
						return (PdfByteString) id.getResolved(0);
					}
				}

			} catch (PDFException e) {
			}

			return null;
		}

		/**
		 * Finds the location of the keyword that indicates the startxref entry.
		 * @return the index in the PDF that points to the startref entry, or -1 if not found.
		 * @throws IOException
		 * @throws PDFException 
		 */
		private long findStartXrefOffset() throws IOException, PDFException {
			// Search back from the end to the start for the startxref.
			// Go back 2K to find the startxref
			int idx = STARTXREF_KEYWORD.length - 1;
			int chunk = 2048;
			long stx = content.length() - chunk;
			// Files shorter than 2048 bytes are scanned whole. The content is never empty here
			// because the constructor rejects zero length, so buf[buf.length - 1] exists.
			if (stx < 0) {
				stx = 0;
				chunk = (int) content.length();
			}

			// read the chunk
			byte[] buf = new byte[chunk];
			content.read(stx, buf, 0, buf.length);

			// Now search for the last startxref
			int index = buf.length - 1;
			byte b = buf[index];
			long fullstartxref = -1;

			for (;;) {
				// Check the first index of the reverse search
				if (b == STARTXREF_KEYWORD[idx]) {
					// If the full string found.
					if (--idx < 0) {
						// On a full match, index points at the 's', so this is the start of the
						// keyword; readXref adds the keyword length to reach the number after it.
						// Example: a 10000-byte file is scanned from 7952, a match at buffer index
						// 2000 returns 9952, and parsing starts at 9961.
						fullstartxref = stx + index;
						break;
					}
				} else {
					// if the current byte is the last byte of the key word continue from there
					if (b == STARTXREF_KEYWORD[STARTXREF_KEYWORD.length - 1]) {
						idx = STARTXREF_KEYWORD.length - 2;
					} else // else start at the end
					{
						idx = STARTXREF_KEYWORD.length - 1;
					}
				}

				// if the start of the buffer is reached the keyword was not found
				if (--index < 0)
					return -1;	// Not found

				b = buf[index];
			}

			return fullstartxref;
		}
		
		/**
		 * Check that the trailer contains all of the required objects that it references.
		 * @throws PDFException
		 */
		private void checkTrailerObjects() throws PDFException {
			if (trailer == null) throw new PDFException("Missing PDF Trailer");
			
			for (int i = 0; i < TRAILER_KEYS.length; ++i) {
				// Prev, Root and Encrypt, when given as references, must have entries. Otherwise
				// the exception makes readXref rebuild the index.
				PdfObject obj = trailer.getRaw(TRAILER_KEYS[i]);
				if (obj instanceof PdfRef){
					ObjectEntry2 entry = entries.get(obj);
					if (entry == null){
						throw new PDFException("Missing object in trailer: " + TRAILER_KEYS[i] + " - " + obj);
					} else
						entry.preload(this, (PdfRef) obj);
				}
			}
			
			// Reached only on the table path, after every section and any XRefStm stream have been
			// read.
			trailer.removeIgnoreCase("XRefStm");
		}

		/**
		 * Returns a set of all the objects in a document
		 */
		public Set<Map.Entry<PdfRef, ObjectEntry2>> getEntries() {
			return entries.entrySet();
		}
		
		public Hashtable<PdfRef, ObjectEntry2> getEntryTable() {
			return this.entries;
		}
		
		public void addListener(XrefListener listener) {
			if (listeners == null)
				listeners = new Vector<XrefListener>();
			listeners.add(listener);
		}

		public void removeListener(XrefListener listener) {
			if (listeners != null)
				listeners.remove(listener);
		}
		
		public Hashtable<String, ResourceEntry> getResources() {
			if (resources == null)
				resources = new Hashtable<String, ResourceEntry>();
			return resources;
		}

		public boolean hasCompressedEntries() {
			// True when compressed entries exist or caching was requested.
			return (compressedEntries == null && !cacheCompressed) ? false : true;
		}

		public void setCacheCompressed(boolean cacheCompressed) {
			this.cacheCompressed = cacheCompressed;
			// Turning caching off drops the map of object streams.
			if (!cacheCompressed)
				compressedEntries = null;
		}

		public void removeEntry(PdfRef ref) {
			entries.remove(ref);
		}
		
		public boolean isRebuilt() {
			return manuallyIndexed;
		}
}
