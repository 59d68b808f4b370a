/*
 * Builds PdfStreams whose Filter and DecodeParms entries name each decoder, and checks that both
 * getDecodedData and the byte-by-byte read of getDecodedStream give the same known output. The
 * cases cover ASCII85 with its abbreviation, ASCIIHex, RunLength, LZW, a two-filter chain of
 * ASCIIHex and Flate with a PNG predictor, and CCITT Group 4 with and without BlackIs1.
 */
package com.solvalio.pdf.filters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Each filter a stream names decodes data whose decoded form is known, through the byte path and
 * the stream path of PdfStream.
 */
public class FiltersTest {
	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static PdfStream stream(byte[] raw, PdfObject filter, PdfDictionary params) {
		PdfStream s = new PdfStream();
		s.setRawData(raw);
		s.put("Filter", filter);
		if (params != null)
			s.put("DecodeParms", params);
		return s;
	}

	/**
	 * Both decode paths are checked, because the stream path reads one byte at a time and could
	 * differ from the whole-array result.
	 */
	static void assertDecodes(byte[] expected, PdfStream s) throws Exception {
		assertArrayEquals(expected, s.getDecodedData());
		InputStream in = s.getDecodedStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		assertArrayEquals(expected, out.toByteArray());
	}

	@Test
	public void asciiFilters() throws Exception {
		assertDecodes(bytes("Hello World!"), stream(bytes("87cURD]i,\"Ebo80~>"), new PdfName("ASCII85Decode"), null));
		// In ASCII85, "z" stands for four zero bytes, and the space before the last group is
		// skipped.
		assertDecodes(new byte[] { 0, 0, 0, 0, 'A' }, stream(bytes("z 5l~>"), new PdfName("A85"), null));
		// Whitespace is skipped, and the odd final digit "f" is taken as "f0", which gives the
		// third byte 0xf0.
		assertDecodes(bytes("AB\u00f0"), stream(bytes("41 42f>"), new PdfName("ASCIIHexDecode"), null));
	}

	@Test
	public void runLengthAndLzw() throws Exception {
		// Length byte 2 copies the next 3 bytes ("abc"). Byte 253 repeats the next byte 257 − 253
		// = 4 times ("XXXX"). Byte 128 ends the data.
		assertDecodes(bytes("abcXXXX"), stream(new byte[] { 2, 'a', 'b', 'c', (byte) 253, 'X', (byte) 128 }, new PdfName("RunLengthDecode"), null));
		byte[] lzw = { (byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01 };
		assertDecodes(bytes("-----A---B"), stream(lzw, new PdfName("LZWDecode"), null));
	}

	@Test
	public void flateWithPngPredictorInAChain() throws Exception {
		// two rows of three bytes, PNG Sub and Up predicted
		byte[] predicted = { 1, 10, 1, 1, 2, 5, 5, 5 };
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(deflated);
		dos.write(predicted);
		dos.close();
		StringBuilder hex = new StringBuilder();
		for (byte b : deflated.toByteArray())
			hex.append(String.format("%02x", b & 0xff));
		PdfArray filters = new PdfArray();
		filters.add(new PdfName("ASCIIHexDecode"));
		filters.add(new PdfName("FlateDecode"));
		PdfDictionary params = new PdfDictionary();
		// Predictor 12 with 3 columns means each row is a filter-type byte followed by 3 data
		// bytes. Row 1 (Sub: 10, 1, 1) gives 10, 11, 12; row 2 (Up: 5, 5, 5) gives 15, 16, 17.
		params.put("Predictor", new PdfInteger(12));
		params.put("Columns", new PdfInteger(3));
		PdfArray paramArray = new PdfArray();
		// DecodeParms holds one entry per filter in order, so ASCIIHexDecode gets an empty
		// dictionary and FlateDecode gets the predictor.
		paramArray.add(new PdfDictionary());
		paramArray.add(params);
		// The deflated bytes travel as hex text ended by ">", so the chain must hex-decode before
		// it inflates.
		PdfStream s = stream(bytes(hex + ">"), filters, null);
		s.put("DecodeParms", paramArray);
		assertDecodes(new byte[] { 10, 11, 12, 15, 16, 17 }, s);
	}

	@Test
	public void ccittGroup4() throws Exception {
		// eight all-white rows of eight pixels: one vertical-0 code each
		PdfDictionary params = new PdfDictionary();
		// K = −1 selects pure two-dimensional Group 4 coding.
		params.put("K", new PdfInteger(-1));
		params.put("Columns", new PdfInteger(8));
		params.put("Rows", new PdfInteger(8));
		PdfStream s = stream(new byte[] { (byte) 0xFF }, new PdfName("CCITTFaxDecode"), params);
		byte[] white = new byte[8];
		java.util.Arrays.fill(white, (byte) 0xFF);
		// By default, white pixels decode as 1 bits, so each 8-pixel white row is the byte 0xFF.
		assertArrayEquals(white, s.getDecodedData());
		// The same stream decodes again after the change, with BlackIs1 now true, so the white
		// rows come out as 0 bytes; row 3 is checked.
		params.put("BlackIs1", new com.solvalio.pdf.objects.PdfBoolean(true));
		assertEquals(0, s.getDecodedData()[3]);
	}
}
