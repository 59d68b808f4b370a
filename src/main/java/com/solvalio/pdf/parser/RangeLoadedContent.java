/*
 * Presents a remote resource as random-access content. It holds a byte array the size of the whole
 * resource and fills that array in fixed-size chunks on demand. The constructor learns the length,
 * or downloads everything when the length is unknown. Every access path calls ensureLoaded for the
 * bytes it touches before reading, writing or copying the array. loadedChunks records which chunks
 * are filled, and appended bytes exist only locally, so they are marked loaded at once.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.support.StreamUtils;
import com.solvalio.pdf.support.UrlConnector;
import com.solvalio.util.Diagnostics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class RangeLoadedContent implements PDFContent {
	private UrlConnector urlConnector;
	private byte[] data;
	private int rangeSize;
	/**
	 * One flag per chunk of rangeSize bytes: a length of 10000 with rangeSize 4096 gives 3 chunks,
	 * the last covering bytes 8192 to 9999.
	 */
	private boolean[] loadedChunks;

	public RangeLoadedContent(URL url, int rangeSize) throws IOException, PDFException {
		urlConnector = new UrlConnector(url);
		this.rangeSize = rangeSize;
		URLConnection connection = urlConnector.openConnection();
		connection.setUseCaches(false);
		// only the length is asked here, so the body is not sent
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).setRequestMethod("HEAD");
		int contentLength = connection.getContentLength();
		if (contentLength == -1) {
			// Unknown content length, get all data
			connection = urlConnector.openConnection();
			connection.setUseCaches(false);
			InputStream in = connection.getInputStream();
			data = StreamUtils.readAll(connection.getInputStream());
			in.close();

			// The whole body is already in memory, so every chunk is marked loaded and no Range
			// request is made later.
			loadedChunks = new boolean[(int) Math.ceil((double) data.length / rangeSize)];
			for (int i = 0; i < loadedChunks.length; i++) {
				loadedChunks[i] = true;
			}
		} else {
			data = new byte[contentLength];
			loadedChunks = new boolean[(int) Math.ceil((double) contentLength / rangeSize)];
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
	}

	@Override
	public void append(byte[] appendData) throws IOException {
		// The old final chunk is loaded first because, once the array grows, it may also span
		// appended bytes, and a later download of that chunk would overwrite them.
		if (data.length > 0)
			ensureLoaded(data.length - 1, 1);
		int oldChunks = loadedChunks.length;
		byte[] temp = new byte[data.length + appendData.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		System.arraycopy(appendData, 0, temp, data.length, appendData.length);
		data = temp;
		loadedChunks = Arrays.copyOf(loadedChunks, (int) Math.ceil((double) data.length / rangeSize));
		Arrays.fill(loadedChunks, oldChunks, loadedChunks.length, true);
	}

	@Override
	public void close() {
		data = null;
	}

	@Override
	public long length() throws IOException {
		return data.length;
	}

	@Override
	public int read(long pos) throws IOException {
		if (pos < data.length) {
			ensureLoaded(pos, 1);
			return (int) data[(int) pos] & 0xff;
		}
		return -1;
	}

	@Override
	public void setBytes(byte[] buffer, long offset) throws IOException {
		// Loading the range first keeps a later chunk download from replacing the bytes written
		// here.
		ensureLoaded(offset, buffer.length);
		System.arraycopy(buffer, 0, data, (int) offset, buffer.length);
	}

	@Override
	public void writeContents(OutputStream outputStream) throws IOException {
		if (data.length > 0)
			ensureLoaded(0, data.length);
		outputStream.write(data);
	}

	@Override
	public void writeContents(OutputStream outputStream, long pos, long len) throws IOException {
		if (len > 0)
			ensureLoaded(pos, (int) len);
		outputStream.write(data, (int)pos, (int)len);
	}

	@Override
	public int read(long pos, byte[] buffer, int offset, int length) throws IOException {
		if (pos < data.length) {
			// The read is clipped at the end of the data, and a position at or past the end
			// returns -1.
			int actuallyRead = Math.min((int)(data.length - pos), length);
			ensureLoaded(pos, actuallyRead);
			System.arraycopy(data, (int) pos, buffer, offset, actuallyRead);
			return actuallyRead;
		}
		return -1;
	}

	// Downloads every chunk covering the given range that is not loaded yet,
	// using an HTTP Range request per chunk.
	private synchronized void ensureLoaded(long pos, int len) throws IOException {
		// Because this method is synchronized, checking a chunk flag, downloading the chunk and
		// setting the flag all happen under one lock, so concurrent callers do not fetch the same
		// chunk twice.
		int startChunk = (int) (pos / rangeSize);
		// The chunk span is inclusive: pos 4000 and len 200 with rangeSize 4096 give
		// (4000+199)/4096 = 1, so chunks 0 and 1 are touched.
		int endChunk = (int) ((pos + len - 1) / rangeSize);
		for (int i = startChunk; i <= endChunk; i++) {
			if (!loadedChunks[i]) {
				Diagnostics.debug("Load " + i);
				long startPos = (long) i * rangeSize;
				// The last chunk is clamped to the final byte, and the Range header's end is
				// inclusive, hence the + 1 in the byte count.
				long endPos = Math.min(startPos + rangeSize - 1, data.length - 1);
				int actuallyRead = (int) (endPos - startPos + 1);
				try {
					URLConnection connection = urlConnector.openConnection();
					connection.setUseCaches(false);
					connection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
					DataInputStream in = new DataInputStream(connection.getInputStream());
					// A server that ignores Range answers 200 with the whole file.
					if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						// In that case the full body fills the array and every chunk is marked
						// loaded, which also ends the loop.
						in.readFully(data, 0, data.length);
						in.close();
						Arrays.fill(loadedChunks, true);
						return;
					}
					in.readFully(data, (int) startPos, actuallyRead);
					in.close();
					loadedChunks[i] = true;
				} catch (PDFException e) {
					// A PDFException raised while opening the connection is wrapped so that it
					// fits the IOException signatures of PDFContent.
					throw new IOException(e);
				}
			}
		}
	}
}
