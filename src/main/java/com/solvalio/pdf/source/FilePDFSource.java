/*
 * Serves the bytes of a PDF file by position, reading the file through a read-only
 * RandomAccessFile opened on first use. Bytes written at or past the file's end go into an
 * in-memory tail, and read combines that tail with the file, so incremental updates can be added
 * without touching the file.
 */
package com.solvalio.pdf.source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A document read from a file. The file is opened read-only; bytes appended or set later are
 * kept in memory.
 */
public class FilePDFSource implements PDFSource {
	private File file;
	private FileContent content;

	public FilePDFSource(String fileName) {
		this(new File(fileName));
	}

	public FilePDFSource(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public synchronized PDFContent getContent() throws IOException {
		// Opened once; every caller shares the same content and its tail.
		if (content == null)
			content = new FileContent(new RandomAccessFile(file, "r"));
		return content;
	}

	public String getName() {
		return file.getName();
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	private static class FileContent implements PDFContent {
		private RandomAccessFile raf;
		/**
		 * Fixed at open: positions below it come from the file, positions from it on come from
		 * tail.
		 */
		private long fileLength;
		private ByteArrayOutputStream appended = new ByteArrayOutputStream();
		private byte[] tail = new byte[0];

		FileContent(RandomAccessFile raf) throws IOException {
			this.raf = raf;
			this.fileLength = raf.length();
		}

		public long length() {
			return fileLength + tail.length;
		}

		public synchronized int read(long position) throws IOException {
			byte[] b = new byte[1];
			return read(position, b, 0, 1) == 1 ? b[0] & 0xff : -1;
		}

		public synchronized int read(long position, byte[] buffer, int start, int len) throws IOException {
			if (position >= length())
				return -1;
			int n = (int) Math.min(len, length() - position);
			// With a 100-byte file and a 10-byte tail, reading 10 bytes at 95 takes 5 bytes from
			// the file and copies tail[0..5) into buffer[start + 5].
			int fromFile = (int) Math.max(0, Math.min(n, fileLength - position));
			if (fromFile > 0) {
				raf.seek(position);
				raf.readFully(buffer, start, fromFile);
			}
			if (n > fromFile)
				System.arraycopy(tail, (int) (position + fromFile - fileLength), buffer, start + fromFile, n - fromFile);
			return n;
		}

		public synchronized void setBytes(byte[] data, long position) throws IOException {
			if (position < fileLength)
				throw new IOException("The file content is read-only");
			// Rebuilds tail from the old bytes before the write, the new data, then any old bytes
			// past its end; writing 3 bytes at offset 4 of a 10-byte tail keeps tail[0..4) and
			// tail[7..10).
			appended.reset();
			appended.write(tail, 0, (int) (position - fileLength));
			appended.write(data);
			int end = (int) (position - fileLength) + data.length;
			if (end < tail.length)
				appended.write(tail, end, tail.length - end);
			tail = appended.toByteArray();
		}

		public void append(byte[] data) throws IOException {
			setBytes(data, length());
		}

		public void writeContents(OutputStream out) throws IOException {
			writeContents(out, 0, length());
		}

		public void writeContents(OutputStream out, long start, long end) throws IOException {
			byte[] buf = new byte[65536];
			for (long pos = start; pos < end;) {
				int n = read(pos, buf, 0, (int) Math.min(buf.length, end - pos));
				// Stops early if the content ends before end.
				if (n <= 0)
					break;
				out.write(buf, 0, n);
				pos += n;
			}
		}

		public void close() {
			try {
				raf.close();
			} catch (IOException e) {
				// the file is no longer read
			}
		}
	}
}
