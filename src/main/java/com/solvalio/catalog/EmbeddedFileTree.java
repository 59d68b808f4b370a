/*
 * Collects the embedded files listed in a PDF catalog's name tree and edits that tree. The
 * constructor walks the catalog's Names/EmbeddedFiles tree once and fills the list that
 * getEmbeddedFiles returns. addEmbeddedFile appends what it writes to that same list, while
 * removal and description updates search the tree again by file name and leave the list unchanged.
 * Every tree walk reads a node's own Names pairs first, then its Kids, and carries an identity set
 * of visited nodes so a node reached twice, as in a cyclic Kids chain, is skipped. New files need
 * the XrefParser, which gives the file stream and the file spec their indirect references.
 */
package com.solvalio.catalog;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.FlateDecodeStream;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.NameTreeUtil;
import com.solvalio.pdf.support.ObjectTypeException;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.util.Diagnostics;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

public class EmbeddedFileTree {
	/**
	 * Filled by the constructor from the tree and by addEmbeddedFile; getEmbeddedFiles returns
	 * this same instance, so callers see later additions.
	 */
	private Vector<IEmbeddedFile> embeddedFiles = new Vector<IEmbeddedFile>();

	/**
	 * A catalog whose Names or EmbeddedFiles entry is absent yields an empty list; one of the
	 * wrong type is reported through Diagnostics and also yields an empty list instead of failing
	 * the load.
	 */
	public EmbeddedFileTree(PdfDictionary catalog) throws PDFException {
		PdfDictionary names = null;
		try {
			names = catalog.getAs("Names", PdfDictionary.class);
		} catch (ObjectTypeException e) {
			Diagnostics.report(new RuntimeException("Root catalog Names not a dictionary", e));
		}

		if (names != null) {
			PdfDictionary embeddedFilesDict = null;

			try {
				embeddedFilesDict = names.getAs("EmbeddedFiles", PdfDictionary.class);
			} catch (ObjectTypeException e) {
				Diagnostics.report(new RuntimeException("Names EmbeddedFiles not a dictionary", e));
			}

			if (embeddedFilesDict != null)
				loadEmbeddedFiles(embeddedFilesDict);
		}
	}

	/**
	 * Edits the name tree and the catalog's AF only, so the list from getEmbeddedFiles still holds the file. Returns
	 * false when either dictionary is missing or no entry matches.
	 */
	public boolean removeEmbeddedFile(IEmbeddedFile file, PdfDictionary catalog) throws IOException, PDFException {
		// Unlike the constructor, these casts throw ClassCastException if Names or EmbeddedFiles
		// resolves to something other than a dictionary.
		PdfDictionary names = (PdfDictionary) catalog.getDirectResolved("Names");

		if (names != null) {
			PdfDictionary embeddedFilesDict = (PdfDictionary) names.getDirectResolved("EmbeddedFiles");
			if (embeddedFilesDict != null)
				return removeFromNameTree(embeddedFilesDict, file, catalog);
		}

		return false;
	}

	/**
	 * Finds the first spec whose UF name, or F name when UF is absent, equals the file's name and
	 * replaces its Desc; nothing happens when the tree or a matching entry is missing. The
	 * search's boolean result is not returned, so callers cannot tell whether a match was found.
	 */
	public void updateDescription(IEmbeddedFile file, PdfDictionary catalog) throws PDFException {
		PdfDictionary names = (PdfDictionary) catalog.getDirectResolved("Names");
		if (names != null) {
			PdfDictionary embeddedFilesDict = (PdfDictionary) names.getDirectResolved("EmbeddedFiles");
			if (embeddedFilesDict != null)
				updateDescriptionInTree(embeddedFilesDict, file);
		}
	}
	
	/**
	 * The bytes are stored as given while Filter declares FlateDecode, so data must already be
	 * deflated; createEmbeddedFileEntry passes getDeflatedContents for that reason. A null eparams
	 * leaves Params out.
	 */
	PdfStream createEmbeddedFileStream(PdfDictionary eparams, byte[] data) throws PDFException, IOException {
		PdfStream embeddedFile = new PdfStream();
		embeddedFile.put("Type", new PdfName("EmbeddedFile"));
		embeddedFile.put("Filter", new PdfName("FlateDecode"));
		embeddedFile.setRawData(data);
		
		if (eparams != null)
			embeddedFile.put("Params", eparams);
		
		return embeddedFile;
	}

	public IEmbeddedFile addEmbeddedFile(XrefParser xp, IEmbeddedFile file, PdfDictionary catalog, boolean isDemo) throws IOException, PDFException {
		PdfDictionary names = null;
		try {
			names = catalog.getAs("Names", PdfDictionary.class);
		} catch (ObjectTypeException e) {
			Diagnostics.report(new RuntimeException("Root catalog Names not a dictionary", e));
		}

		// A missing Names entry, or one reported above as the wrong type, is replaced by a new
		// empty dictionary put on the catalog; EmbeddedFiles below is handled the same way, so the
		// new file always has a tree to go into.
		if (names == null) {
			names = new PdfDictionary();
			catalog.put("Names", names);
		}

		PdfDictionary embeddedFilesDict = null;
		try {
			embeddedFilesDict = names.getAs("EmbeddedFiles", PdfDictionary.class);
		} catch (ObjectTypeException e) {
			Diagnostics.report(new RuntimeException("Names EmbeddedFiles not a dictionary", e));
		}

		if (embeddedFilesDict == null) {
			embeddedFilesDict = new PdfDictionary();
			names.put("EmbeddedFiles", embeddedFilesDict);
		}

		// The spec returned by createEmbeddedFileEntry, not the caller's file, joins the list, so
		// the list entry wraps the stream that was actually written.
		IEmbeddedFile newFile = createEmbeddedFileEntry(xp, file, embeddedFilesDict, catalog, isDemo);
		embeddedFiles.add(newFile);
		return newFile;
	}

	private IEmbeddedFile createEmbeddedFileEntry(XrefParser xp, IEmbeddedFile file, PdfDictionary embeddedFilesDict, PdfDictionary catalog, boolean isDemo) throws IOException, PDFException {
		// Size is written only when positive, so a file reporting 0 gets no Size entry; CheckSum,
		// ModDate and CreationDate are likewise skipped when null.
		PdfDictionary eparams = new PdfDictionary();
		if (file.getSize() > 0)
			eparams.put("Size", new PdfInteger(file.getSize()));

		byte[] checksum = file.getCheckSum();
		if (checksum != null)
			eparams.put("CheckSum", new PdfByteString(checksum, 1));
		if (file.getModDate() != null)
			eparams.put("ModDate", PdfUtils.toPdfDate(file.getModDate()));
		
		if (file.getCreationDate() != null)
			eparams.put("CreationDate", PdfUtils.toPdfDate(file.getCreationDate()));

		PdfStream embeddedFile;
		// A spec read from a document already holds a deflated stream, so its source stream is
		// written with its bytes unchanged; putting Params replaces any Params that stream had.
		if (file instanceof EmbeddedFileSpec && ((EmbeddedFileSpec)file).getContent() instanceof FlateDecodeStream) {
			// deflated file stream - reuse the existing stream
			embeddedFile = ((FlateDecodeStream)((EmbeddedFileSpec)file).getContent()).getSource();
			embeddedFile.put("Params", eparams);
		} else {
			// create a new stream from the deflated contents
			embeddedFile = createEmbeddedFileStream(eparams, file.getDeflatedContents());
		}

		// The file spec is built first because building it registers the stream with xp. The name
		// tree then holds that spec under the file name, as an indirect object that AF can share.
		PdfDictionary fileSpec = createFileSpec(file, embeddedFile, xp, isDemo);

		// The key is the file name exactly as given; it is not passed through sanitizeName.
		NameTreeUtil.putName(embeddedFilesDict, file.getFileName(), xp.addObject(fileSpec));

		// In demo mode the stream gets a text/xml Subtype and the spec's reference is appended to
		// the catalog's AF array, which is created when missing or when reported as being of
		// another type.
		if (isDemo) {
			embeddedFile.put("Subtype", new PdfName("text/xml"));

			PdfArray af = null;
			try {
				af = catalog.getAs("AF", PdfArray.class);
			} catch (ObjectTypeException e) {
				Diagnostics.report(new RuntimeException("AF entry not a PDFArray", e));
			}

			if (af == null) {
				af = new PdfArray();
				catalog.put("AF", af);
			}

			af.add(fileSpec.getReference());
		}

		// The returned spec reads its content through a FlateDecodeStream over the written stream
		// and copies the name, dates, description and relationship from the caller's file.
		EmbeddedFileSpec written = new EmbeddedFileSpec(file.getFileName(), new FlateDecodeStream(embeddedFile), file.getModDate(), file.getCreationDate());
		written.setDescription(file.getDescription());
		written.setRelationship(file.getRelationship());
		return written;
	}

	/**
	 * The file name goes into both UF and F, and Desc and AFRelationship are added only when
	 * non-empty. EF points to the stream registered through xp, and demo mode adds a UF key in EF
	 * with the same reference. The spec dictionary itself is not registered here; the caller does
	 * that.
	 */
	PdfDictionary createFileSpec(IEmbeddedFile file, PdfStream embeddedFile, XrefParser xp, boolean isDemo) throws PDFException {
		PdfDictionary fileSpec = new PdfDictionary();
		fileSpec.put("Type", new PdfName("Filespec"));
		fileSpec.put("UF", new PdfByteString(file.getFileName()));
		fileSpec.put("F", new PdfByteString(file.getFileName()));
		
		if (!CharUtils.isEmpty((Object) file.getDescription()))
			fileSpec.put("Desc", new PdfByteString(file.getDescription()));
		
		if (!CharUtils.isEmpty((Object) file.getRelationship()))
			fileSpec.put("AFRelationship", new PdfName(file.getRelationship()));

		// Registering the stream gives it the indirect reference that EF must hold, since PDF
		// stores streams only as indirect objects.
		PdfRef efref = xp.addObjectWithRefs(embeddedFile);

		PdfDictionary ef = new PdfDictionary();
		ef.put("F", efref);
		if (isDemo)
			ef.put("UF", efref);

		fileSpec.put("EF", ef);
		return fileSpec;
	}
	
	// characters the encoding cannot map are replaced by '.'
	public static String sanitizeName(String source) {
		// Example: for "A" followed by a character that has no code in PDFDocEncoding, indexOf
		// returns -1 for the second character, giving "A.". The result always has the same length
		// as source.
		Encoding ptc = BuiltInEncoding.forName("PDFDocEncoding");

		String sanitized = "";
		for (int i = 0; i < source.length(); i++) {
			int ch = ptc.indexOf(source.charAt(i));
			if (ch == -1)
				sanitized += ".";
			else
				sanitized += (char)ch;
		}

		return sanitized;
	}

	private boolean removeFromNameTree(PdfDictionary embeddedFilesDict, IEmbeddedFile file, PdfDictionary catalog) throws IOException, PDFException {
		return removeFromNameTree(embeddedFilesDict, file, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()), catalog);
	}

	/**
	 * A match needs both name and size: the name from UF, or from F when UF is absent, must equal
	 * the file's name, and the size of the stream under EF/F must equal file.getSize(). Only the
	 * first match in Names-then-Kids order is removed.
	 */
	private boolean removeFromNameTree(PdfDictionary embeddedFilesDict, IEmbeddedFile file, Set<PdfDictionary> visited, PdfDictionary catalog) throws IOException, PDFException {
		if (!visited.add(embeddedFilesDict))
			return false;
		PdfArray names = (PdfArray) embeddedFilesDict.getDirectResolved("Names");
		if (names != null) {
			// Names holds key/value pairs, so even indices are keys and i + 1 is the file spec
			// belonging to key i.
			for (int i = 0; i < names.size(); i += 2) {
				PdfDictionary ef = (PdfDictionary) names.getResolved(i + 1);

				PdfStream fs = null;
				if (ef != null) {
					String name = null;
					PdfByteString uf = (PdfByteString) ef.getResolved("UF");
					if (uf != null)
						name = uf.getText();
					else {
						PdfByteString f = (PdfByteString) ef.getResolved("F");
						if (f != null)
							name = f.getText();
					}

					PdfDictionary efdict = (PdfDictionary) ef.getResolved("EF");
					if (efdict != null)
						fs = (PdfStream) efdict.getResolved("F");

					// The spec is wrapped only to get the stream's size for the comparison below;
					// when EF or its F entry is absent, fs stays null and is passed as null.
					EmbeddedFileSpec eFile = new EmbeddedFileSpec(name, new FlateDecodeStream(fs), null, null);

					if (CharUtils.isEqual(name, file.getFileName()) && file.getSize() == eFile.getSize()) {
						// remove the name and the file spec that follows it
						names.remove2(i);
						PdfObject spec = names.remove2(i);
						// the spec leaves the catalog's associated files too (a ZUGFeRD invoice is listed there)
						PdfObject af = catalog.getResolved("AF");
						if (af instanceof PdfArray && ((PdfArray) af).indexOf(spec) >= 0)
							((PdfArray) af).remove2(((PdfArray) af).indexOf(spec));
						return true;
					}
				}
			}
		}

		PdfArray kids = (PdfArray) embeddedFilesDict.getDirectResolved("Kids");
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				// Recursion stops at the first subtree that reports a removal, so one call removes
				// at most one entry.
				if (removeFromNameTree((PdfDictionary) kids.getResolved(i), file, visited, catalog))
					return true;
			}
		}
		
		return false;
	}
	
	private boolean updateDescriptionInTree(PdfDictionary embeddedFilesDict, IEmbeddedFile file) throws PDFException {
		return updateDescriptionInTree(embeddedFilesDict, file, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	/**
	 * Unlike removal, a match here needs the name only, so with duplicate names the first entry
	 * reached in Names-then-Kids order gets the new Desc.
	 */
	private boolean updateDescriptionInTree(PdfDictionary embeddedFilesDict, IEmbeddedFile file, Set<PdfDictionary> visited) throws PDFException {
		if (!visited.add(embeddedFilesDict))
			return false;
		PdfArray names = (PdfArray) embeddedFilesDict.getDirectResolved("Names");
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfDictionary ef = (PdfDictionary) names.getResolved(i + 1);

				if (ef != null) {
					String name = null;
					PdfByteString uf = (PdfByteString) ef.getResolved("UF");
					if (uf != null)
						name = uf.getText();
					else {
						PdfByteString f = (PdfByteString) ef.getResolved("F");
						if (f != null)
							name = f.getText();
					}

					if (CharUtils.isEqual(name, file.getFileName())) {
						ef.put("Desc",  new PdfByteString(file.getDescription()));
						return true;
					}
				}
			}
		}

		PdfArray kids = (PdfArray) embeddedFilesDict.getDirectResolved("Kids");
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				if (updateDescriptionInTree((PdfDictionary) kids.getResolved(i), file, visited))
					return true;
			}
		}
		
		return false;
	}

	private void loadEmbeddedFiles(PdfDictionary embeddedFilesDict) throws PDFException {
		loadEmbeddedFiles(embeddedFilesDict, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	private void loadEmbeddedFiles(PdfDictionary embeddedFilesDict, Set<PdfDictionary> visited) throws PDFException {
		if (!visited.add(embeddedFilesDict))
			return;
		PdfArray names = (PdfArray) embeddedFilesDict.getDirectResolved("Names");
		if (names != null) {
			// Starting at 1 and stepping by 2 visits only the values of the key/value pairs;
			// values that are not dictionaries are skipped.
			for (int i = 1; i < names.size(); i += 2) {
				PdfObject obj = names.getResolved(i);
				if (obj != null && obj instanceof PdfDictionary) {
					EmbeddedFileSpec file = EmbeddedFileSpec.fromDictionary((PdfDictionary) obj);
					// A spec without a name gets one from its index in this node's Names array:
					// the value of the second pair sits at index 3 and becomes "file3". Each node
					// counts from its own array, so two Kids nodes can produce the same name.
					if (file.getFileName() == null)
						file.setFileName("file" + i);
					embeddedFiles.add(file);
				}
			}
		}

		// Kids are loaded after this node's own entries, so the list follows depth-first order.
		PdfArray kids = (PdfArray) embeddedFilesDict.getDirectResolved("Kids");
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++)
				loadEmbeddedFiles((PdfDictionary) kids.getResolved(i), visited);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public Vector<IEmbeddedFile> getEmbeddedFiles() {
		return embeddedFiles;
	}
}
