/*
 * Wraps one RandomAccessFile for reads and writes at given positions. Every method is synchronized
 * because each one seeks the single shared file pointer before it transfers data, and another call
 * between the seek and the transfer would move that pointer.
 */
package com.solvalio.pdf.parser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Bytes kept in a file, read and written at any position.
 */
public class TempFileStore {
	private RandomAccessFile file;

	/**
	 * @param mode the RandomAccessFile mode, "r" or "rw"
	 * @param truncate whether the file starts empty
	 */
	public TempFileStore(File f, String mode, boolean truncate) throws IOException {
		file = new RandomAccessFile(f, mode);
		// Truncating discards whatever the file held before.
		if (truncate)
			file.setLength(0);
	}

	public synchronized long length() throws IOException {
		return file.length();
	}

	public synchronized void setLength(int length) throws IOException {
		file.setLength(length);
	}

	public synchronized int readByte(long position) throws IOException {
		file.seek(position);
		return file.read();
	}

	public synchronized int read(long position, byte[] buffer, int start, int len) throws IOException {
		file.seek(position);
		int total = 0;
		// RandomAccessFile.read may stop short, so reading repeats until len bytes are read or the
		// file ends.
		while (total < len) {
			int n = file.read(buffer, start + total, len - total);
			if (n < 0)
				break;
			total += n;
		}
		// Gives -1 only when nothing could be read for a non-empty request; a short read at the
		// end returns its count, and len 0 returns 0.
		return total == 0 && len > 0 ? -1 : total;
	}

	public synchronized void write(byte[] data, long position, int start, int len) throws IOException {
		file.seek(position);
		file.write(data, start, len);
	}

	public synchronized void append(byte[] data) throws IOException {
		// Writes at the current length, so the data always lands after the last byte.
		write(data, file.length(), 0, data.length);
	}

	/**
	 * Copies the bytes from start up to end.
	 */
	public synchronized void writeTo(OutputStream out, long start, long end) throws IOException {
		byte[] buf = new byte[65536];
		// Copies in 64 KiB blocks; reaching the end of the file before end stops the copy early
		// without an error.
		for (long pos = start; pos < end;) {
			int n = read(pos, buf, 0, (int) Math.min(buf.length, end - pos));
			if (n <= 0)
				break;
			out.write(buf, 0, n);
			pos += n;
		}
	}

	public synchronized void close() throws IOException {
		file.close();
	}
}
