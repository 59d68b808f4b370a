/*
 * Supplies a PdfStream's content in Flate-compressed form, together with its decoded length.
 * getDecodedBytes takes the data from getDataUntilFilter("FlateDecode"); if that throws, it
 * compresses the fully decoded data itself and records that data's length. The bytes are cached
 * after the first call. getLength uses a Size from the Params dictionary, else that recorded
 * length, else inflates the cached bytes and counts them. writeTo writes the fully decoded data,
 * not the compressed bytes.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.BaseStream;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

public class FlateDecodeStream extends BaseStream {

	private int decodedSize;
	private PdfStream source;
	private byte[] decodedData;

	public FlateDecodeStream(PdfStream source) throws PDFException {
		this.source = source;

		// -1 means the decoded size is not yet known.
		decodedSize = -1;
		if (source != null) {
			PdfDictionary params = (PdfDictionary) source.getResolved("Params");
			if (params != null && params.getResolved("Size") != null) {
				decodedSize = CharUtils.getInt(params
						.getResolved("Size"));
			}
		}
	}

	@Override
	public int getLength() throws PDFException, IOException {
		if (decodedSize == -1) {
			byte[] bytes = getDecodedBytes();
			/*
			 * Even though we have the decoded bytes, there isn't a guarantee
			 * that the decoded size will actually have been set. Compute that
			 * if it doesn't exist.
			 */
			if (decodedSize == -1) {
				InflaterInputStream decodeStream = new InflaterInputStream(
						new ByteArrayInputStream(bytes));

				int length = 0;
				byte[] buffer = new byte[1024];
				// Counts the inflated bytes in 1024-byte reads without keeping them; 2500 bytes
				// arrive as 1024, 1024 and 452.
				for (int readCount = decodeStream.read(buffer); readCount != -1; 
						readCount = decodeStream.read(buffer)) {
					length += readCount;
				}
				decodedSize = length;
			}
		}

		return decodedSize;
	}

	@Override
	public byte[] getDecodedBytes() throws PDFException, IOException {
		if (decodedData == null && source != null) {
			try {
				decodedData = source.getDataUntilFilter("FlateDecode");
			} catch (PDFException e) {
				byte[] sourceData = source.getDecodedData();
				decodedData = StreamUtils.compress(sourceData);
				decodedSize = sourceData.length;
			}
		}

		return decodedData;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		try {
			out.write(source.getDecodedData());
		} catch (PDFException e) {
			// The PDFException is rethrown as an IOException, the only checked exception writeTo
			// declares.
			throw new IOException(e.getMessage());
		}
	}

	public PdfStream getSource() {
		return source;
	}
}
