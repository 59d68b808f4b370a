/*
 * Picks the content for a URL once, on first use. A HEAD request gives the length, and that length
 * decides between keeping fetched blocks in memory and spooling them to a temporary file.
 */
package com.solvalio.pdf.source;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.RangeLoadedContent;
import com.solvalio.pdf.parser.RangedUrlContent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A PDF read from a URL. Its bytes are fetched in blocks, with HTTP Range requests, as the
 * parser reaches them: in memory for a file up to MEMORY_LIMIT bytes, through a temporary file
 * for a larger one.
 */
public class URLPDFSource implements PDFSource {
	private static final int BLOCK_SIZE = 65536;
	/**
	 * 64 MiB: 64 << 20 is 67,108,864 bytes.
	 */
	private static final long MEMORY_LIMIT = 64L << 20;

	private URL url;
	private PDFContent content;

	public URLPDFSource(URL url) {
		this.url = url;
	}

	public synchronized PDFContent getContent() throws IOException {
		if (content == null) {
			try {
				// An unknown length comes back as -1, which is below the limit, so such a URL is
				// kept in memory.
				content = contentLength() > MEMORY_LIMIT ? new RangedUrlContent(url, File.createTempFile("pdf", ".tmp"), BLOCK_SIZE)
						: new RangeLoadedContent(url, BLOCK_SIZE);
			} catch (PDFException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		return content;
	}

	private long contentLength() throws IOException {
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).setRequestMethod("HEAD");
		long length = connection.getContentLengthLong();
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).disconnect();
		return length;
	}

	public String getName() {
		String path = url.getPath();
		// The last path segment; a path ending in '/' gives an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getPath() {
		return url.toString();
	}
}
