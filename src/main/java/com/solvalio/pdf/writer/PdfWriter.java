package com.solvalio.pdf.writer;

import com.solvalio.core.xref.XrefEntry;
import com.solvalio.core.xref.XrefSection;
import com.solvalio.document.sign.SignatureHandler;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.objects.ObjectStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfLong;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.ByteArrayContent;
import com.solvalio.pdf.parser.DirectEntry;
import com.solvalio.pdf.parser.ObjectEntry2;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.permissions.EncryptionMethod;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.util.ErrorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * <B>PdfWriter</B> provides the ability to write a PDF document to a stream.
 */
public class PdfWriter extends XrefParser {
	
	protected CryptContext encryption2 = null;
	
	private Hashtable<PdfRef, PdfObject> updates;

	private boolean forceFull;
	/** The startxref of the cross reference section written last. */
	private long lastStartxref;

	private boolean incrementalSave = true;
	
	/**
	 * A comment line of bytes above 127 after the version line marks the file as binary.
	 */
	private static final byte[] binaryHeader = { '%', (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, '\n' };

	public PdfWriter(PDFSource source, IPassword password) throws PDFException, IOException {
		super(source, password);
		// encryption decodes objects read from the source, while encryption2 encodes what is
		// written. writeSigned treats any difference between them as needing a full save.
		encryption2 = encryption;
	}

	public PdfWriter(PdfArray id) {
		entries = new Hashtable<PdfRef, ObjectEntry2>();
		objectCount = 0;
		PdfDictionary rootDict = new PdfDictionary();
		rootDict.put("Type", new PdfName("Catalog"));

		PdfRef rootRef = addObject(rootDict);
		trailer = new PdfDictionary();
		// Size is a placeholder; writeXref recomputes it from the objects written.
		trailer.put("Size", new PdfInteger(0));
		trailer.put("Root", rootRef);
		trailer.put("ID", id);
	}
	
	/**
	 * Use this method to make writeTo(OutputStream) rebuild the whole document
	 * even when nothing was modified. The flag is cleared after each rebuild.
	 * 
	 * @param forceFull	true to force a full rebuild
	 */
	public void setForceFull(boolean forceFull) {
		this.forceFull = forceFull;
	}
	
	/**
	 * Whether the document is written as an update of its content; a full write clears it.
	 */
	public void setIncrementalSave(boolean incrementalSave) {
		this.incrementalSave = incrementalSave;
	}

	public boolean isEditing() {
		return incrementalSave;
	}

	/**
	 * A changed PDF version is written in the header, so the next save rebuilds the whole file.
	 */
	public void setVersionChanged(boolean versionChanged) {
		setForceFull(versionChanged);
	}

	/**
	 * Use this method to indicate what type of cross reference section should
	 * be written: 1 writes a cross reference stream, 0 and 2 write a table.
	 * @param xrefType
	 */
	public void setWriteMode(int xrefType){
		// writeAll switches to 1 regardless of this setting when compressed entries exist.
		this.xrefType = xrefType;
	}

	public int getWriteMode(){
		return this.xrefType;
	}

	/**
	 * Writes the header, all objects and the cross reference section.
	 * @param o the output stream
	 * @throws IOException if there is an error while writing
	 */	
	private void writeAll(PdfOutputStream o) throws IOException, PDFException {
		
		writeHeader(o);

		// Cross reference objects read from the source are dropped from entries; writeXref builds
		// a new section.
		if (xrefSections != null){
			for (int i=0; i<xrefSections.size(); i++)
				entries.remove(xrefSections.get(i));
		}
		
		XrefSection xref = new XrefSection(false);
		// Compressed entries can only be listed in a cross reference stream, so the table modes
		// are overridden and xrefType stays 1 afterwards.
		if (hasCompressedEntries()) {
			xrefType = 1;
			writeObjects(o, xref);

		} else 
			writeAllObjects(o, xref);
		
		//write trailer and xref
		writeXref(xref, o, false, 0);
	}

	protected void writeObjects(PdfOutputStream o, XrefSection xref) throws IOException, PDFException {
		// Keys are copied first because addObject below adds the object stream to entries;
		// iterating the Hashtable key set directly would fail on that change. The new stream is
		// not in the copy, so it is written only by the explicit calls here.
		List list = new ArrayList();
		list.addAll(entries.keySet());

		ObjectStream os = new ObjectStream();
		PdfRef ossRef = null;

		for (Iterator it = list.iterator(); it.hasNext();) {
			PdfRef k = (PdfRef)it.next();

			ObjectEntry2 tentry = entries.get(k);
			
			PdfObject vTerm = tentry.getObject(this, encryption, k);
			if (vTerm != null) {
				if (vTerm instanceof PdfStream) {
					writePdfStream((PdfStream)vTerm, o, xref, k);
				} else if (!isCompressible(k, vTerm))
					writeObject(k, vTerm, o, xref);
				else {

					// an object stream holds at most 100 objects
					if (os.getObjectCount() >= 100) {
						os.finish();
						writeObject(ossRef, os, o, xref);

						os = new ObjectStream();
						ossRef = null;
					}

					os.add(k, vTerm);
					// A number is taken only when the first object goes in, so an empty stream
					// never gets one.
					if (ossRef == null)
						ossRef = addObject(os);
					// The index is the object's position inside the stream: the third object added
					// gets index 2.
					xref.addCompressedEntry(new XrefEntry((k.getObjectNumber()), ossRef.getObjectNumber(), 
							os.getObjectCount() - 1));
				}
				
			}
		}

		if (os.getObjectCount() > 0) {
			os.finish();
			writeObject(ossRef, os, o, xref);
		}
	}
	
	protected void writePdfStream(PdfStream vTerm, PdfOutputStream o, XrefSection xref, PdfRef k) throws IOException, PDFException {
		writeObject(k, vTerm, o, xref);
	}

	protected boolean isCompressible(PdfRef k, PdfObject vTerm) {
		// Objects inside an object stream must have generation zero.
		if(k.getGeneration() == 0 // only objects with generation zero can be compressed
				&& !isEncryptDict(vTerm) 	// encrypt is not allowed to be stored inside object stream
				&& !isCatalog(vTerm)
				&& !(vTerm instanceof PdfInteger)
				&& !(vTerm instanceof SignatureHandler)) {
			
			// catalog, linearization and page dictionaries stay out of object streams while editing
			if (isEditing() && (isCatalog(vTerm) || isLinearizedDict(vTerm) || isPage(vTerm))) {
					return false;
			}
			
			return true;
		}
		
		return false;
	}

	private boolean isEncryptDict(PdfObject vTerm) {
		try {
			// If the lookup fails the object is treated as not the encrypt dictionary.
			return (vTerm instanceof PdfDictionary) && getEncryption() != null 
					&& ((PdfDictionary)vTerm).sameAs((PdfObject) getEncryption().getEncryptDictionary());
		} catch (PDFException e) {
			ErrorLog.log(e);
		}

		return false;
	}

	private boolean isLinearizedDict(PdfObject vTerm) {
		try {
			return (vTerm instanceof PdfDictionary) && ((PdfDictionary)vTerm).getResolved("Linearized") != null;
		} catch (PDFException e) {
			ErrorLog.log(e);
		}

		return false;
	}
	
	private boolean isPage(PdfObject vTerm) {
		return hasNameValue(vTerm, "Type", "Page"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private boolean isCatalog(PdfObject vTerm) {	
		return hasNameValue(vTerm, "Type", "Catalog"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Non-dictionaries, a missing key and lookup errors all give false.
	 */
	private boolean hasNameValue(PdfObject vTerm, String name, String nameValue) {
		if (vTerm instanceof PdfDictionary) {
			try {
				PdfObject nameObj = ((PdfDictionary)vTerm).getResolved(name);
				if (nameObj == null)
					return false;
				return nameValue.equals(nameObj.asString());
			} catch (PDFException e) {
				ErrorLog.log(e);
			}	
		}
		return false;
	}

	/**
	 * Writes the whole document. If nothing was modified and the document
	 * was loaded from a source, the original content is written unchanged.
	 * @param stream stream to write PDF to.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeTo(OutputStream stream) throws IOException, PDFException {
		if(entries == null || entries.size() == 0)
			throw new PDFException("Empty PDF document."); //$NON-NLS-1$

		/*
		 * If the document was loaded from a PDF and nothing was modified,
		 * we can simply stream out the same PDF (unless its index had to be rebuilt)
		 */
		if ((updates == null || updates.size() == 0) 
				&& content != null && !forceFull && !isRebuilt()) { 
			content.writeContents(stream);
		}else {
			setIncrementalSave(false);
			forceFull = false;
			// objects that share an object number get new numbers
			renumberDuplicates();

			writeAll(new PdfOutputStream(stream));
		}
	}

	protected void writeHeader(PdfOutputStream o) throws IOException {
		o.write(PDF_HEADER);
		// Major 1 and minor 7 give "1.7\n".
		String ver= getMajorVersion() + "." + getMinorVersion() + "\n";
		o.write(ver.getBytes("US-ASCII")); //$NON-NLS-1$

		// binary comment line
		o.write(binaryHeader); 
	}

	/**
	 * Write changes (incremental update strategy) only
	 * @param stream
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeUpdate(OutputStream stream) 
			throws IOException, PDFException {
		
		if(content == null && updates == null && entries == null) 
			throw new PDFException("Empty PDF document.");
		
		// The original bytes come first and the update is appended after them; with no changes the
		// output is the original unchanged.
		if (content != null)
			content.writeContents(stream);

		// If there isn't any change, we don't write anything.
		if(updates == null || updates.size() <= 0)
			return;

		PdfOutputStream o = new PdfOutputStream(stream);
		// Without content this writes the whole document instead of an update.
		writeNewContent(o);
	}

	/**
	 * Writes the updates into the document content and lets the passed
	 * SignatureHandler sign the result.
	 * @param signatureHandler
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeSigned(SignatureHandler signatureHandler) throws PDFException, IOException {
		if(content == null && updates == null) 
			throw new PDFException("Empty PDF document.");
		
		// With no changes the handler is not asked to sign.
		if (updates == null || updates.size() == 0)
			return;
		
		//When encryption is different, we cannot save incrementally over the original file. 
		//Therefore we need to do full save first, then use that as the original pdf content 
		// that is going to get incrementally updated
		if (encryption2 != encryption) {
			// The full save happens in memory and becomes the new content, so the signature covers
			// it from offset 0.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			writeTo(baos);
			byte[] b = baos.toByteArray();
			content = new ByteArrayContent(b);

			if (signatureHandler != null) {
				// SubFilter must be present and a name, or this throws. ETSI.CAdES.detached
				// selects PAdES; any other value selects PKCS7.
				if (((PdfName)signatureHandler.getResolved("SubFilter")).toString().equalsIgnoreCase("ETSI.CAdES.detached"))
					signatureHandler.sign(0, content, SigningInformation.FORMAT_PADES);
				else
					signatureHandler.sign(0, content, SigningInformation.FORMAT_PKCS7);
			}
			
			// After the full save the new encryption describes the content, so later incremental
			// saves compare as equal.
			encryption = encryption2;
		} else {

			// append the changes as an incremental update
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			writeNewContent(new PdfOutputStream(baos));		
			
			byte[] b = baos.toByteArray();
			long offset = 0;
			if(content == null)
				content = new ByteArrayContent(b);
			else {
				// The offset is where the appended section starts: with 10000 bytes of content it
				// is 10000.
				offset = content.length();
				content.append(b);
			}
	
			if (signatureHandler != null) {
				if (((PdfName)signatureHandler.getResolved("SubFilter")).toString().equalsIgnoreCase("ETSI.CAdES.detached"))
					signatureHandler.sign(offset, content, SigningInformation.FORMAT_PADES);
				else
					signatureHandler.sign(offset, content, SigningInformation.FORMAT_PKCS7);
			}
		}

		// Cleared so the next save does not append the same changes again; the next update links
		// back to the section just written into the content.
		updates = null;
		xrefOffset = lastStartxref;
	}

	/**
	 * Write all objects contained in this pdf.
	 * @param o the output stream
	 * @throws IOException if there is an error while writing
	 */
	final protected void writeAllObjects(PdfOutputStream o, XrefSection xref) throws IOException, PDFException {
		for(Enumeration<PdfRef> e = entries.keys();e.hasMoreElements();) {
			PdfRef k = e.nextElement();
			
			ObjectEntry2 vTerm = entries.get(k);
			PdfObject d = vTerm.getObject(this, encryption, k);
			// Entries that resolve to null are skipped and get no cross reference entry.
			if (d == null) continue;
			
			if (d instanceof PdfStream)
				writePdfStream((PdfStream) d, o, xref, k);
			else
				writeObject(k, d, o, xref);
		}
	}

	private void writeUpdatedObjects(PdfOutputStream o, XrefSection xref) throws IOException, PDFException {
		for(Enumeration<PdfRef> e = updates.keys();e.hasMoreElements();) {
			PdfRef k = e.nextElement();
			writeObject(k, updates.get(k), o, xref);
		}
	}

	protected void writeObject(PdfRef ref, PdfObject obj, PdfOutputStream o, XrefSection xref) throws IOException, PDFException {
		// The offset is recorded before the "n g obj" line because the cross reference points at
		// that line. Objects are resolved with encryption but written with encryption2.
		xref.addOffset(ref, o.getPosition());
		o.writeString(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n");
		obj.writeTo(o, encryption2, ref.getObjectNumber(), ref.getGeneration());
		o.writeString("\nendobj\n"); //$NON-NLS-1$
	}

	/**
	 * Eliminate unused objects.
	 */
	public void prune() throws PDFException {
		// create table of references
		Hashtable<PdfRef, ObjectEntry2> ht = new Hashtable<PdfRef, ObjectEntry2>();
		
		collectReachable(ht, trailer);
		
		// Only objects reachable from the trailer are kept.
		entries = ht;
		updates = null;
		content = null;
	}
	
	private void collectReachable(Hashtable<PdfRef, ObjectEntry2> ht, PdfDictionary dict) throws PDFException {
		Stack<PdfObject> stack = new Stack<PdfObject>();
		stack.push(dict);
		
		// An explicit stack avoids deep recursion; the containsKey check keeps reference cycles
		// from being followed forever.
		while (!stack.isEmpty()) {
			PdfObject term = (PdfObject)stack.pop();
			
			if (term instanceof PdfDictionary) {
				Enumeration<PdfObject> oe = ((PdfDictionary)term).elements();
				while (oe.hasMoreElements())
					stack.push((PdfObject)oe.nextElement());
			} else if (term instanceof PdfArray) {
				for (int i=0; i<((PdfArray)term).size(); i++)
					stack.push(((PdfArray)term).get(i));
			} else if (term instanceof PdfRef && !ht.containsKey(term)) {
				//could be null if reference to non-existing object
				ObjectEntry2 tentry = entries.get(term);
				if (tentry != null){
					PdfObject d = tentry.getObject(this, encryption, (PdfRef)term);
					
					// Entries become DirectEntry holding the resolved object, so the pruned table
					// no longer reads from the source. References to missing objects are dropped.
					if (!(tentry instanceof DirectEntry)) {
						tentry = new DirectEntry(d);
					}
					ht.put((PdfRef)term, tentry);
					
					stack.push(d);
				}
			}
		}
	}

	private void writeNewContent(PdfOutputStream o) throws PDFException {
		try {
			if (content == null)
				writeAll(o);
			else {

				XrefSection xref = new XrefSection(true);
				writeUpdatedObjects(o, xref);

				// Positions in o count from the start of the appended bytes, so the old length is
				// added: with 5000 bytes of content and the table at position 800, startxref is
				// 5800.
				writeXref(xref, o, true, content.length());
			}
		} catch (IOException e) {
			ErrorLog.log(e);
			// IOException is logged and rethrown as PDFException.
			throw new PDFException("Error creating new content: " + e.getMessage());
		}
	}

	private static void copyEntry(PdfDictionary dst, PdfDictionary src, String name) {
		PdfObject vTerm = src.getDirect(name);
		if(vTerm != null){
			dst.put(name, vTerm);			
		}		
	}

	protected void writeXref(XrefSection xref, PdfOutputStream o, boolean update, long offset) throws IOException, PDFException {
		long startxref = xrefOffset;
		if (this.xrefType == 1) {
			// In an update the previous cross reference offset is passed on so the new section can
			// link back to it.
			startxref = xref.writeXrefStream(this, o, offset, update ? xrefOffset : 0, !update);
		} else
		if (this.xrefType == 0 || this.xrefType == 2) {
			//eliminate useless entries in the trailer			
			if(trailer instanceof PdfStream){
				PdfDictionary temp = new PdfDictionary();
				
				copyEntry(temp, trailer, "Size"); //$NON-NLS-1$
				copyEntry(temp, trailer, "Prev"); //$NON-NLS-1$
				copyEntry(temp, trailer, "Root"); //$NON-NLS-1$
				copyEntry(temp, trailer, "Encrypt"); //$NON-NLS-1$
				copyEntry(temp, trailer, "Info"); //$NON-NLS-1$
				copyEntry(temp, trailer, "ID"); //$NON-NLS-1$
				
				trailer = temp;
			}
			
			// With an update, only changed objects are listed, so Size keeps the larger old value:
			// old Size 120 and highest updated number 45 gives 120.
			int count = xref.getHighestObjectNumber() + 1;
			if (update){
				count = Math.max(trailer.getResolved("Size").intValue(), count);
				trailer.put("Prev", new PdfLong(xrefOffset)); //$NON-NLS-1$
			}else
				trailer.removeExact("Prev"); //$NON-NLS-1$
			
			trailer.put("Size", new PdfInteger(count)); //$NON-NLS-1$
			
			// Taken before the table is written, so startxref points at the start of the "xref"
			// keyword.
			startxref = o.getPosition() + offset;
			
			xref.writeXrefTable(o, offset, !update);
			o.writeString("trailer\n"); //$NON-NLS-1$
			// A null handler writes the trailer without encryption.
			trailer.writeTo(o, null, -1, -1);
			o.writeString("\n"); //$NON-NLS-1$
		}

		lastStartxref = startxref;
		o.writeString("startxref\n" + startxref + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		o.writeString("%%EOF\n"); //$NON-NLS-1$
		o.flush();
	}
	
	/*
	 * records an object as changed
	 */
	private void markUpdated(PdfRef ref, PdfObject object) {
		// The table is created on first use; null and empty both mean no changes.
		if (updates == null)
			updates = new Hashtable<PdfRef, PdfObject>();
		updates.put(ref, object);
	}

	@Override
	public void setObject(PdfRef ref, PdfObject object) {
		super.setObject(ref, object);
		markUpdated(ref, object);
	}

	@Override
	public PdfRef addObject(PdfObject object) {
		PdfRef k = super.addObject(object);
		markUpdated(k, object);
		return k;
	}

	/**
	 * Encrypt the document using the specified user and owner password and
	 * encryption method.
	 * @param ownerPass owner password
	 * @param userPass user password
	 * @param permissions permissions granted without the owner password
	 * @param documentId document ID
	 * @param encryption encryption method: 0 RC4 128 bits, 1 AES 128 bits, 2 RC4 40 bits, 3 AES 256 bits
	 * @throws PDFException if there is an error with the encryption
	 */
	public void encrypt(String ownerPass, String userPass, EncryptionMethod permissions, byte[] documentId, int encryption) throws PDFException {
		encryption2 = new CryptContext(ownerPass, userPass, permissions, documentId, encryption);
		updateEncryptRef();
	}

	public void encryptWithOwner(String ownerPass, String currentPass, EncryptionMethod permissions, byte[] documentId, int encryption) throws PDFException {
		encryption2 = new CryptContext(ownerPass, null, permissions, documentId, encryption, getEncryption(), currentPass);
		updateEncryptRef();
	}
	
	private void updateEncryptRef() {
		PdfObject encRef = trailer.getDirect("Encrypt");
		// An existing Encrypt object keeps its number; its entry and update are replaced directly,
		// because addObject would take a new number.
		if (encRef != null && encRef instanceof PdfRef) {
			PdfDictionary enc = encryption2.getEncryptDictionary();
			entries.put((PdfRef)encRef, new DirectEntry(enc));
			if (updates == null)
				updates = new Hashtable<PdfRef, PdfObject>();
			updates.put((PdfRef)encRef, enc);
		} else {
			PdfRef k = addObject(encryption2.getEncryptDictionary());
			trailer.put("Encrypt", k); //$NON-NLS-1$
		}
	}
	
	public void removeEncryption() {
		// Objects are then written unencrypted, while encryption still decodes the source.
		encryption2 = null;
		PdfObject encRef = trailer.getDirect("Encrypt");
		if (encRef != null && encRef instanceof PdfRef) {
			entries.remove(encRef);
			if (updates != null)
				updates.remove(encRef);
		}
		trailer.removeExact("Encrypt");
		forceFull = true;
	}
	
	@Override
	public CryptContext getEncryption() {
		return encryption2;
	}
	
	private HashSet<PdfRef> findDuplicateIds() {
		HashSet<Integer> ht = new HashSet<Integer>();
		HashSet<PdfRef> hsd = new HashSet<PdfRef>();
		
		// Only the second and later reference seen for a number are collected; which one counts as
		// first depends on Hashtable order.
		for (Enumeration<PdfRef> e = entries.keys(); e.hasMoreElements();) {
			PdfRef k = e.nextElement();
			Integer i = new Integer(k.getObjectNumber());
			
			if (ht.contains(i)) {
				hsd.add(k);
			}
			ht.add(i);
		}
		
		return hsd;
	}
	
	private void renumberDuplicates() throws PDFException {
		HashSet<PdfRef> hst = findDuplicateIds();
		if (hst.size() > 0) {
			// Pruning first removes unreachable duplicates; it also clears content, so the full
			// write that follows cannot stream the original bytes.
			prune();
			hst = findDuplicateIds();
			if (hst.size() > 0) {
				for (Iterator<PdfRef> it = hst.iterator(); it.hasNext();) {
					PdfRef k = (PdfRef)it.next();
					
					PdfObject tterm = getObject(k);
					// super.addObject takes a fresh number without recording an update; updates
					// are cleared below anyway because a full write follows.
					PdfRef nr = super.addObject(tterm);
					entries.remove(k);

					// Every reference to the old key, in the trailer and in every object, is
					// redirected to the new number.
					replaceReference(k, nr, trailer);
					
					for (Enumeration<PdfRef> e = entries.keys(); e.hasMoreElements();) {
						PdfRef k1 = e.nextElement();
						PdfObject d = getObject(k1);
						replaceReference(k, nr, d);
					}
				}
			}
			updates = null;
		}
	}
	
	private void replaceReference(PdfRef k, PdfRef n, PdfObject d) {
		if (d instanceof PdfDictionary) {
			replaceInDict(k, n, (PdfDictionary)d);
		} else if (d instanceof PdfArray) {
			replaceInArray(k, n, (PdfArray)d);
		}
	}
	
	private void replaceInDict(PdfRef k, PdfRef n, PdfDictionary dict) {
		for (Enumeration<String> e = dict.keys(); e.hasMoreElements(); ) {
			String key = e.nextElement();
			PdfObject v = dict.getDirect(key);
			if ((v instanceof PdfRef) && k.equals(v))
				dict.put(key, n);
			else
				replaceReference(k, n, v);
		}
	}
	
	private void replaceInArray(PdfRef k, PdfRef n, PdfArray arr) {
		for (int c=0; c<arr.size(); c++) {
			PdfObject v = arr.get(c);
			if ((v instanceof PdfRef) && k.equals(v))
				arr.set(c, n);
			else
				replaceReference(k, n, v);
		}
	}
}
