/*
 * Read access to an embedded file: its descriptive entries, size and checksum, and the contents in
 * three forms (compressed bytes, a stream, or a copy written to disk).
 */
package com.solvalio.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A file embedded in a document.
 */
public interface IEmbeddedFile {
	public String getFileName();

	public String getDescription();

	public String getRelationship();

	public int getSize() throws IOException, PDFException;

	public byte[] getCheckSum() throws IOException, PDFException;

	public Date getCreationDate();

	public Date getModDate();

	/**
	 * The file's bytes compressed with the Flate filter.
	 */
	public byte[] getDeflatedContents() throws IOException, PDFException;

	public InputStream getInputStream() throws IOException, PDFException;

	public void saveFile(File file) throws IOException, PDFException;
}
