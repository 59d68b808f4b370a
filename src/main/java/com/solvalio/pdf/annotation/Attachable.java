/*
 * Declares an annotation that embeds a file: the file's name and its display icon, ways to set its
 * data from bytes, a stream or a file, and ways to read the data back as a stream, a size,
 * Flate-compressed bytes or an MD5 digest, or to write it out or save it to disk.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An annotation that carries a file: its name, its data and the icon that shows it.
 */
public interface Attachable {
	String getIconName();

	void setIconName(String name);

	String getFileName();

	void setFileName(String name);

	void setFileData(byte[] data) throws PDFException, IOException;

	void setFileData(InputStream in) throws PDFException, IOException;

	void setFileData(File file) throws PDFException, IOException;

	int getFileSize() throws IOException, PDFException;

	/** The file data compressed with the Flate filter. */
	byte[] getCompressedData() throws IOException, PDFException;

	InputStream getFileStream() throws IOException, PDFException;

	/** The MD5 digest of the file data. */
	byte[] getCheckSum() throws PDFException, IOException;

	void writeTo(OutputStream out) throws IOException;

	void saveFile(File file) throws PDFException, IOException;
}
