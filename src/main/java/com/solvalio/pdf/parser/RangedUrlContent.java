/*
 * Presents a remote URL as PDF content through a local temporary file that is filled lazily in
 * fixed-size blocks with HTTP Range requests. The constructor learns the length with a HEAD
 * request, sizes the file to match and keeps one loaded flag per block; when the length is unknown
 * it downloads the whole body and marks every block loaded. Every read, write, append and copy
 * first calls ensureBlocksLoaded for its byte range, which fetches missing blocks into a shared
 * buffer and sets their flags. close deletes the temporary file, and finalize calls close.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.support.StreamUtils;
import com.solvalio.pdf.support.UrlConnector;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class RangedUrlContent implements PDFContent {
	private File tempFile;
	private TempFileStore store;
	private UrlConnector urlSource;
	private int blockSize;
	/**
	 * Block i covers bytes i * blockSize up to (i + 1) * blockSize - 1.
	 */
	private boolean[] blockLoaded;
	/**
	 * One buffer is reused for every fetch; ensureBlocksLoaded is synchronized, so only one fetch
	 * uses it at a time.
	 */
	private byte[] blockBuffer;
	
	public RangedUrlContent(URL url, File tempFile, int blockSize) throws IOException, PDFException{
		this.urlSource = new UrlConnector(url);
		this.tempFile = tempFile;
		this.blockSize = blockSize;
		this.blockBuffer = new byte[blockSize];
		URLConnection urlConnection = urlSource.openConnection();
		urlConnection.setUseCaches(false);
		// only the length is asked here, so the body is not sent
		if (urlConnection instanceof HttpURLConnection)
			((HttpURLConnection) urlConnection).setRequestMethod("HEAD");
		int contentLength = urlConnection.getContentLength();
		// getContentLength reports -1 when the server gives no length.
		if (contentLength == -1){
			//The best we can do is copy it to the local file.  We lose the advantages of
			//having the range support at this point.
			FileOutputStream fosTemp = new FileOutputStream(this.tempFile);
			urlConnection = urlSource.openConnection();
			urlConnection.setUseCaches(false);
			InputStream dis = urlConnection.getInputStream();
			StreamUtils.copy(dis, fosTemp);
			fosTemp.close();
			dis.close();
			
			store = new TempFileStore(this.tempFile, "rw", false);
			// Rounded up so that a short final block still gets a flag: 10000 bytes with a block
			// size of 4096 need 3 flags.
			blockLoaded = new boolean[(int)Math.ceil((double)store.length() / this.blockSize)];
			for (int i=0; i<blockLoaded.length; i++){
				blockLoaded[i] = true;
			}
		} else {
			store = new TempFileStore(this.tempFile, "rw", false);
			// The file is sized at once so that any offset up to the remote length can be written
			// before its block arrives.
			store.setLength(contentLength);
			blockLoaded = new boolean[(int)Math.ceil((double)contentLength / this.blockSize)];
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
	}
	
	@Override
	public void append(byte[] data) throws IOException {
		long oldLength = store.length();
		// The old last block may be partly filled and share space with the new bytes; loading it
		// first ensures it is never fetched later, when the fetch would overwrite the appended
		// data.
		if (oldLength > 0)
			ensureBlocksLoaded(oldLength - 1, 1);
		store.append(data);
		int oldCount = blockLoaded.length;
		blockLoaded = Arrays.copyOf(blockLoaded, (int)Math.ceil((double)store.length() / this.blockSize));
		// New blocks hold only appended local data, so they count as loaded and are never
		// requested from the server.
		Arrays.fill(blockLoaded, oldCount, blockLoaded.length, true);
	}

	@Override
	public void close() {
		try {
			if (store != null){
				store.close();
			}
			if (tempFile != null && tempFile.exists()){
				tempFile.delete();
			}
		} catch (IOException ioe){
			
		} finally {
			store = null;
			tempFile = null;
		}
	}
	@Override
	public long length() throws IOException {
		return store.length();
	}
	@Override
	public int read(long position) throws IOException {
		if (position < store.length()){
			ensureBlocksLoaded(position, 1);
			return store.readByte(position);
		} else {
			return -1;
		}
	}
	
	@Override
	public void setBytes( byte[] data, long position) throws IOException {
		// The range is loaded before writing, so a later fetch cannot overwrite the bytes written
		// here.
		ensureBlocksLoaded(position, data.length);
		store.write(data, position, 0, data.length);
	}
	
	
	
	@Override
	public void writeContents(OutputStream out) throws IOException {
		writeContents(out, 0, store.length());
	}

	@Override
	public void writeContents(OutputStream out, long start, long end) throws IOException{
		// The start is rounded down to a block boundary, so each block in range is checked once:
		// start 5000 with a block size of 4096 begins at 4096.
		for (long pos = start - start % blockSize; pos < end; pos += blockSize)
			ensureBlocksLoaded(pos, 1);
		store.writeTo(out, start, end);
	}
	@Override
	public int read(long offset, byte[] buffer, int start, int len) throws IOException {
		if (offset < store.length()){
			// Clamped to the bytes that remain, so no block past the end is requested.
			int bytesAvail = Math.min((int)(store.length()-offset), len);
			ensureBlocksLoaded(offset, bytesAvail);
			return store.read(offset, buffer, start, bytesAvail);
		} else {
			return -1;
		}
	}
	
	private synchronized void ensureBlocksLoaded( long offset, int count) throws IOException {
		// Offset 4000 with count 200 and a block size of 4096 spans blocks 0 and 1.
		int firstBlock = (int) (offset / this.blockSize);
		int lastBlock = (int) ((offset + count - 1) / this.blockSize);
		for (int i= firstBlock; i<=lastBlock; i++){
			if (blockLoaded[i] != true){
				long blockStart = (long) i * blockSize;
				// The final block stops at the last byte of the file, so it may be shorter than
				// blockSize.
				long blockEnd = Math.min( blockStart + blockSize -1, store.length()-1);
				int bytesToRead = (int)(blockEnd - blockStart + 1);
				try {
					URLConnection urlConnection = urlSource.openConnection();
					urlConnection.setUseCaches(false);
					// Both bounds of an HTTP byte range are inclusive, which is why blockEnd is
					// the last byte and not one past it.
					urlConnection.setRequestProperty("Range", "bytes=" + blockStart + "-" + blockEnd );
					DataInputStream dis = new DataInputStream(urlConnection.getInputStream());
					// A server that ignores Range answers 200 with the whole file.
					if (urlConnection instanceof HttpURLConnection && ((HttpURLConnection) urlConnection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						// The full body is copied block by block into the file, and every flag is
						// then set, so no more requests are made.
						for (long pos = 0; pos < store.length(); pos += blockSize) {
							int n = (int) Math.min(blockSize, store.length() - pos);
							dis.readFully(blockBuffer, 0, n);
							store.write(blockBuffer, pos, 0, n);
						}
						dis.close();
						Arrays.fill(blockLoaded, true);
						return;
					}
					// readFully waits for the whole block, and the flag is set only after the
					// bytes are stored, so a failed fetch leaves the block marked unloaded.
					dis.readFully(blockBuffer, 0, bytesToRead);
					dis.close();
					store.write(blockBuffer, blockStart, 0, bytesToRead);
					blockLoaded[i] = true; 
				} catch (PDFException pex){
					throw new IOException(pex);
				}
				
			}
		}
	}

}
