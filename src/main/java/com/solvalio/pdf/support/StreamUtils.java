/*
 * Collects byte-stream helpers. readAll drains a stream into an array through copy, and compress
 * deflates a byte array. getRelativePath turns a document's path into one relative to another
 * file's folder by walking up that folder's parents.
 */
package com.solvalio.pdf.support;

import com.solvalio.pdf.source.PDFSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Stream and file helpers.
 */
public class StreamUtils {
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until the end of the stream; the input is left open.
		copy(in, out);
		return out.toByteArray();
	}

	/**
	 * Copies everything the input holds to the output; neither is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Works in 8 KB chunks; each read's count, not the buffer length, bounds the write, so a
		// short last chunk copies only its bytes.
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer))
			out.write(buffer, 0, n);
	}

	/**
	 * The data compressed with the Flate filter.
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(data);
		// Closing finishes the deflater, so its final block and checksum reach out before
		// toByteArray. DeflaterOutputStream writes the zlib format that Flate data uses.
		deflater.close();
		return out.toByteArray();
	}

	/**
	 * The path of the document's file relative to the folder of the given file (the FDF or XFDF
	 * file that names the document), with '/' separators; null when the document has no file.
	 */
	public static String getRelativePath(File file, PDFSource source) throws IOException {
		String path = source == null ? null : source.getPath();
		if (path == null)
			return null;
		File pdf = new File(path).getCanonicalFile();
		String prefix = "";
		// Each step up one folder adds "../". For file /a/b/x.fdf and document /a/c/d.pdf, /a/b/
		// is not a prefix, then /a/ is, giving ../c/d.pdf.
		for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile(), prefix += "../") {
			String dirPath = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
			if (pdf.getPath().startsWith(dirPath))
				return prefix + pdf.getPath().substring(dirPath.length()).replace(File.separatorChar, '/');
		}
		// When no folder on the way up is a prefix of the document path, or the file has no
		// parent, the absolute canonical path is returned.
		return pdf.getPath();
	}
}
