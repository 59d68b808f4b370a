/*
 * Keeps the document information in the base class and copies every change into the PDF objects.
 * The constructor gives the base class a resolved copy of the trailer's Info dictionary and the
 * catalog, then loads the non-standard string entries as custom properties. Each setter updates
 * the base class first, then writes the Info entry or the catalog's Metadata stream. Writing
 * creates the Info dictionary through the parser only when a value is being added. Where the
 * overridden setter declares no checked exception, a PDFException from the object layer is
 * rethrown as IllegalStateException.
 */
package com.solvalio.document.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.XrefParser;
import com.solvalio.pdf.support.PdfUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * The document information of a PdfDocument. It is read from the trailer's Info dictionary and the
 * catalog's Metadata, and every change is also written there (the Info dictionary and the
 * Metadata stream are created when first needed), so that a saved document carries it.
 */
public class PdfDocumentInfo extends com.solvalio.catalog.PdfDocumentInfo {
	/**
	 * Info keys with a fixed meaning. They never become custom properties, and setCustomProperty
	 * refuses them.
	 */
	private static final List<String> STANDARD_KEYS = Arrays.asList("Title", "Author", "Subject", "Keywords", "Creator",
			"Producer", "CreationDate", "ModDate", "Trapped");

	private PdfDictionary trailer;
	private XrefParser parser;

	public PdfDocumentInfo(int pageCount, PdfDictionary trailer, XrefParser parser) throws PDFException {
		super(pageCount, resolvedInfo(trailer), (PdfDictionary) trailer.getResolved("Root"));
		this.trailer = trailer;
		this.parser = parser;
		PdfDictionary info = info(trailer);
		if (info != null) {
			for (Enumeration<String> keys = info.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				// The value is resolved, so an indirect string counts. A value of any other type,
				// such as a name or a number, is skipped.
				PdfObject value = info.getResolved(key);
				if (!STANDARD_KEYS.contains(key) && value instanceof PdfByteString)
					super.setCustomProperty(key, ((PdfByteString) value).getText());
			}
		}
	}

	/**
	 * Null when the trailer has no Info entry or the entry does not resolve to a dictionary, so
	 * callers treat a damaged entry like a missing one.
	 */
	private static PdfDictionary info(PdfDictionary trailer) throws PDFException {
		PdfObject info = trailer.getResolved("Info");
		return info instanceof PdfDictionary ? (PdfDictionary) info : null;
	}

	/**
	 * A copy of the Info dictionary with its values resolved, since the base class reads them
	 * unresolved and indirect strings are allowed there.
	 */
	private static PdfDictionary resolvedInfo(PdfDictionary trailer) throws PDFException {
		// The copy is created lazily, so a missing Info dictionary and an empty one both give null
		// to the base class.
		PdfDictionary info = info(trailer), copy = null;
		for (Enumeration<String> keys = info == null ? null : info.keys(); keys != null && keys.hasMoreElements();) {
			String key = keys.nextElement();
			if (copy == null)
				copy = new PdfDictionary();
			copy.put(key, info.getResolved(key));
		}
		return copy;
	}

	/**
	 * The Info dictionary, added to the document when it has none.
	 */
	private PdfDictionary getInfoDictionary() throws PDFException {
		PdfDictionary info = info(trailer);
		if (info == null) {
			info = new PdfDictionary();
			// The new dictionary is registered as an indirect object and referenced from the
			// trailer, so later writes go into the saved file.
			trailer.put("Info", parser.addObject(info));
		}
		return info;
	}

	/**
	 * A null value removes the key and never creates an Info dictionary just to delete from it.
	 * Any other value is put, and Info is created first if needed.
	 */
	private void write(String key, PdfObject value) throws PDFException {
		if (value == null) {
			PdfDictionary info = info(trailer);
			if (info != null)
				info.removeExact(key);
		} else {
			getInfoDictionary().put(key, value);
		}
	}

	private static PdfObject text(String value) {
		return value == null ? null : new PdfByteString(value);
	}

	private static PdfObject date(Date value) {
		return value == null ? null : PdfUtils.toPdfDate(value);
	}

	/**
	 * The modification date.
	 */
	public Date getModifiedDate() throws PDFException {
		return getModDate();
	}

	@Override
	public void setTitle(String title) {
		// The base class is updated before the Info entry, so if the write fails the title in the
		// base class has already changed. The other setters below keep the same order.
		super.setTitle(title);
		writeQuietly("Title", text(title));
	}

	@Override
	public void setAuthor(String value) {
		super.setAuthor(value);
		writeQuietly("Author", text(value));
	}

	@Override
	public void setSubject(String value) {
		super.setSubject(value);
		writeQuietly("Subject", text(value));
	}

	@Override
	public void setKeywords(String value) {
		super.setKeywords(value);
		writeQuietly("Keywords", text(value));
	}

	@Override
	public void setCreator(String creator) {
		super.setCreator(creator);
		writeQuietly("Creator", text(creator));
	}

	@Override
	public void setProducer(String producer) {
		super.setProducer(producer);
		writeQuietly("Producer", text(producer));
	}

	@Override
	public void setCreationDate(Date date) {
		super.setCreationDate(date);
		// Dates are converted with PdfUtils.toPdfDate, and a null date removes the entry.
		writeQuietly("CreationDate", date(date));
	}

	@Override
	public void setModifiedDate(Date date) {
		super.setModifiedDate(date);
		writeQuietly("ModDate", date(date));
	}

	/**
	 * A standard key (Title, Author...) cannot be used as a custom property.
	 */
	@Override
	public void setCustomProperty(String key, String value) throws PDFException {
		// The key is checked before the base class is touched, so a rejected key changes nothing.
		if (STANDARD_KEYS.contains(key))
			throw new PDFException("Not a custom property: " + key);
		super.setCustomProperty(key, value);
		// Unlike the standard setters, this override declares PDFException, so a failed write
		// reaches the caller unwrapped.
		write(key, text(value));
	}

	@Override
	public void setXMPMetadata(byte[] data) {
		super.setXMPMetadata(data);
		try {
			PdfDictionary catalog = (PdfDictionary) trailer.getResolved("Root");
			// A null value drops the catalog's Metadata reference, after the base class has
			// already been cleared.
			if (data == null) {
				catalog.removeExact("Metadata");
				return;
			}
			// Every call builds and registers a new stream holding the bytes as raw data, and the
			// catalog then points at the new object.
			PdfStream metadata = new PdfStream();
			metadata.put("Type", new PdfName("Metadata"));
			metadata.put("Subtype", new PdfName("XML"));
			metadata.setRawData(data);
			catalog.put("Metadata", parser.addObject(metadata));
		} catch (PDFException x) {
			// The overridden setter declares no checked exception, so the PDFException is wrapped
			// with its message and cause kept.
			throw new IllegalStateException(x.getMessage(), x);
		}
	}

	@Override
	public void setXMPMetadata(String xmp, String encoding) throws PDFException, UnsupportedEncodingException {
		// The string is encoded before delegating, so an unknown encoding name throws before
		// anything is changed.
		setXMPMetadata(xmp.getBytes(encoding));
	}

	/**
	 * The setters of the base class throw nothing, so a failure to reach the Info dictionary (a
	 * damaged trailer) is turned into an unchecked exception.
	 */
	private void writeQuietly(String key, PdfObject value) {
		// Used by the standard setters, whose base signatures allow no checked exception.
		try {
			write(key, value);
		} catch (PDFException x) {
			throw new IllegalStateException(x.getMessage(), x);
		}
	}
}
