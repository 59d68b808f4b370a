/*
 * Decodes CCITT fax data into packed one-bit rows, one row per fillBuffer call. For each row
 * startRow handles EOL codes, byte alignment, the tag bit and end codes. decode1D or decode2D then
 * turns run-length and mode codes into changing elements through readRun, readMode and addChange,
 * and paint writes them as pixels. The decoded line becomes the reference for the next row, so
 * rows must be decoded in order. All input passes through the bit buffer of peek and skip, and the
 * code tables are built from T.4 bit strings when the class loads.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.support.CharUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Decodes CCITT facsimile data (CCITTFaxDecode) as laid down in ITU-T T.4 and T.6: Group 3
 * one-dimensional (K = 0), Group 3 two-dimensional (K &gt; 0) and Group 4 (K &lt; 0).
 * <p>
 * Each decoded row is Columns pixels of one bit, padded to a whole byte. A 1 bit is white and a 0
 * bit black, unless BlackIs1 is true. Columns and Rows default to the image's width and height
 * when the parameters lack them, and Columns to 1728 when both are missing. Decoding ends after
 * Rows rows, at an end-of-block code (RTC or EOFB) or at the end of the data, whichever comes
 * first. EOL codes are accepted whether or not EndOfLine asks for them.
 */
public class CCITTFilter extends FilterStream {
	// Run-length codes of T.4, as bit strings. The terminating codes are indexed by run length
	// (0 to 63); the make-up codes give the runs 64, 128, ... 1728, and the extended make-up codes,
	// which both colours share, the runs 1792, 1856, ... 2560.
	private static final String[] WHITE_TERMINATING = {
		"00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111",
		"10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101",
		"101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100",
		"0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011", "00011010",
		"00011011", "00010010", "00010011", "00010100", "00010101", "00010110", "00010111", "00101000",
		"00101001", "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010",
		"00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101", "01011000",
		"01011001", "01011010", "01011011", "01001010", "01001011", "00110010", "00110011", "00110100" };
	private static final String[] WHITE_MAKEUP = {
		"11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
		"01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100", "011010101",
		"011010110", "011010111", "011011000", "011011001", "011011010", "011011011", "010011000", "010011001",
		"010011010", "011000", "010011011" };
	private static final String[] BLACK_TERMINATING = {
		"0000110111", "010", "11", "10", "011", "0011", "0010", "00011",
		"000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
		"0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111", "00000101000",
		"00000010111", "00000011000", "000011001010", "000011001011", "000011001100", "000011001101", "000001101000", "000001101001",
		"000001101010", "000001101011", "000011010010", "000011010011", "000011010100", "000011010101", "000011010110", "000011010111",
		"000001101100", "000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
		"000001100100", "000001100101", "000001010010", "000001010011", "000000100100", "000000110111", "000000111000", "000000100111",
		"000000101000", "000001011000", "000001011001", "000000101011", "000000101100", "000001011010", "000001100110", "000001100111" };
	private static final String[] BLACK_MAKEUP = {
		"0000001111", "000011001000", "000011001001", "000001011011", "000000110011", "000000110100", "000000110101", "0000001101100",
		"0000001101101", "0000001001010", "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100",
		"0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100", "0000001010101", "0000001011010",
		"0000001011011", "0000001100100", "0000001100101" };
	private static final String[] EXTENDED_MAKEUP = {
		"00000001000", "00000001100", "00000001101", "000000010010", "000000010011", "000000010100", "000000010101",
		"000000010110", "000000010111", "000000011100", "000000011101", "000000011110", "000000011111" };

	// The longest run-length code has 13 bits. The tables are indexed by the next 13 bits and hold
	// the code's length << 16 | its run length, or 0 where no code starts.
	private static final int LOOKUP_BITS = 13;
	/**
	 * Both tables also take EXTENDED_MAKEUP, which is declared above and so already set when these
	 * static initialisers run.
	 */
	private static final int[] WHITE_CODES = buildTable(WHITE_TERMINATING, WHITE_MAKEUP);
	private static final int[] BLACK_CODES = buildTable(BLACK_TERMINATING, BLACK_MAKEUP);

	// Two-dimensional coding modes besides the vertical ones, which are given as the offset of a1
	// from b1 (-3 to 3).
	private static final int PASS = 10;
	private static final int HORIZONTAL = 11;
	// An EOL code, fill bits or the end of the data.
	private static final int END = 12;

	private final int k;
	private final boolean byteAlign;
	private final boolean endOfLine;
	private final boolean blackIs1;
	private final int columns;
	private final int rows;
	private final int rowBytes;
	/**
	 * row counts decoded rows against Rows; done is set once startRow finds the end, so later
	 * reads return -1 without touching the input.
	 */
	private int row;
	private boolean done;
	// Whether the last row began with an EOL code.
	private boolean eolSeen;

	// Changing elements, that is positions where the colour differs from the pixel before, of the
	// reference line and of the line being decoded. A line starts white, so the elements at even
	// indexes start black runs and those at odd indexes white runs.
	private int[] refLine;
	private int refLength;
	private int[] codingLine;
	private int codingLength;

	// Input bits not yet used, the first of them the next to read. Past the end of the data zero
	// bits are supplied; realBits tells how many of the buffered bits are data.
	private int bitBuffer;
	private int bitCount;
	private int realBits;
	private boolean sourceEnd;

	private CCITTFilter(InputStream in, PdfDictionary params, int width, int height) throws PDFException {
		super(in);
		k = CharUtils.getInt(param(params, "K"), 0);
		byteAlign = CharUtils.getBoolean(param(params, "EncodedByteAlign"), false);
		endOfLine = CharUtils.getBoolean(param(params, "EndOfLine"), false);
		blackIs1 = CharUtils.getBoolean(param(params, "BlackIs1"), false);
		columns = CharUtils.getInt(param(params, "Columns"), width > 0 ? width : 1728);
		// Rows of 0 means no limit: decoding then stops only at an end code or at the end of the
		// data.
		rows = Math.max(0, CharUtils.getInt(param(params, "Rows"), height > 0 ? height : 0));
		if (columns < 1 || columns > (1 << 24))
			throw new PDFException("Invalid CCITT parameters.");

		// 1728 columns give 216 bytes a row; 10 columns give 2, the last 6 bits being padding.
		rowBytes = (columns + 7) >> 3;
		// Elements rise strictly within 0 to columns, so a line holds at most columns + 1 and a
		// trimmed reference line at most columns; the 3 extra slots take the sentinels of
		// decode2D.
		refLine = new int[columns + 3];
		codingLine = new int[columns + 3];
		// The inherited buffer holds one row at a time.
		buffer = new byte[rowBytes];
	}

	/**
	 * Returns a stream of the decoded rows.
	 * @param in the encoded data
	 * @param params the decode parameters, or null
	 * @param width the image width, used when params gives no Columns
	 * @param height the image height, used when params gives no Rows
	 */
	public static InputStream decode(InputStream in, PdfDictionary params, int width, int height) throws PDFException {
		return new CCITTFilter(in, params, width, height);
	}

	/**
	 * Decodes the whole of data.
	 * @param data the encoded data
	 * @param params the decode parameters, or null
	 * @param width the image width, used when params gives no Columns
	 * @param height the image height, used when params gives no Rows
	 * @return the decoded rows
	 */
	public static byte[] decode(byte[] data, PdfDictionary params, int width, int height) throws PDFException {
		CCITTFilter in = new CCITTFilter(new ByteArrayInputStream(data), params, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		try {
			int n;
			while ((n = in.read(chunk)) != -1)
				out.write(chunk, 0, n);
		} catch (IOException e) {
			throw new PDFException("Error decoding CCITT data.", e);
		}
		return out.toByteArray();
	}

	private static PdfObject param(PdfDictionary params, String key) throws PDFException {
		return params == null ? null : params.get(key);
	}

	@Override
	protected int fillBuffer(byte[] b) throws IOException {
		// A Rows limit ends the stream after that many rows, even if data is left.
		if (done || (rows > 0 && row >= rows))
			return -1;
		int mode = startRow();
		if (mode < 0) {
			done = true;
			return -1;
		}

		codingLength = 0;
		if (mode == 1)
			decode2D();
		else
			decode1D();
		// An element at the right edge starts no pixels.
		while (codingLength > 0 && codingLine[codingLength - 1] >= columns)
			codingLength--;
		paint(b);

		// The old reference array is reused for the next decode, so no array is allocated per row;
		// before the first row refLength is 0, an all-white reference.
		int[] temp = refLine;
		refLine = codingLine;
		refLength = codingLength;
		codingLine = temp;
		row++;
		return rowBytes;
	}

	/**
	 * Moves to the first code of the next row, past any EOL code and tag bit.
	 * @return -1 at the end of the data, 1 for a two-dimensionally coded row, else 0
	 */
	private int startRow() throws IOException {
		// Group 4 has no EOL codes or tag bits, so every row is two-dimensional, and 12 bits
		// reading 0 or 1 can only be zero fill or the start of EOFB.
		if (k < 0) {
			if (byteAlign)
				align();
			// EOFB, fill bits or the end of the data
			if (atEnd() || peek(12) <= 1)
				return -1;
			return 1;
		}

		// With EncodedByteAlign an EOL code ends on a byte boundary, and a row that has no EOL
		// code starts on one.
		boolean eol = skipEol();
		eolSeen = eol;
		if (byteAlign && !eol)
			align();
		if (atEnd())
			return -1;
		int mode = 0;
		// The bit after any EOL code picks the coding of a K > 0 row: 0 for two-dimensional, 1 for
		// one-dimensional.
		if (k > 0)
			mode = readBit() == 0 ? 1 : 0;
		// An EOL code right after another belongs to RTC, which ends the data.
		if (atEnd() || peek(12) <= 1)
			return -1;
		return mode;
	}

	/**
	 * Skips an EOL code and the fill bits before it, if they come next. With EncodedByteAlign only
	 * an EOL code that ends on a byte boundary counts: zero bits that run up to a 1 elsewhere are
	 * fill before a row without EOL code, whose first code may start with up to 7 zero bits.
	 */
	private boolean skipEol() throws IOException {
		if (byteAlign) {
			int bits = peek(24);
			// peek(24) leaves the bits in the low 24 of the int, so 8 of its leading zeros are not
			// data: a value of 1 gives 23 zeros.
			int zeros = bits == 0 ? 24 : Integer.numberOfLeadingZeros(bits) - 8;
			// Whole bytes are buffered, so bitCount & 7 is the unread rest of the current byte,
			// and the check asks that the bits left after the zeros and the 1 be a multiple of 8,
			// that is, that the 1 end a byte. An EOL code needs at least 11 zeros, and 24 means no
			// 1 within reach.
			if (zeros < 11 || zeros == 24 || ((bitCount - zeros - 1) & 7) != 0)
				return false;
			// Zero bits to the end of this byte and then the byte 00000001 may also be fill before
			// a row that starts with an extended make-up code. That is taken to be an EOL code
			// only where EOL codes are in use.
			if (zeros <= (bitCount & 7) + 7 && !endOfLine && !eolSeen)
				return false;
			skip(zeros + 1);
			return true;
		}
		int bits = peek(12);
		if (bits == 1) {
			skip(12);
			return true;
		}
		if (bits != 0)
			return false;
		// Twelve zeros are fill ahead of an EOL code, so all zeros up to the next 1 are skipped
		// together with it; if the data ends first, there is no EOL.
		while (!atEnd() && peek(1) == 0)
			skip(1);
		if (atEnd())
			return false;
		skip(1);
		return true;
	}

	/**
	 * Decodes a row coded as runs of alternating colours, starting white (T.4 4.1).
	 */
	private void decode1D() throws IOException {
		int a0 = 0;
		while (a0 < columns) {
			// An even element count means the current colour is white: with white 10, black 0 and
			// white 5, the zero black run undoes the element at 10 and the next white run ends at
			// 15.
			int run = readRun((codingLength & 1) == 0 ? WHITE_CODES : BLACK_CODES);
			// A row cut short keeps its last colour to the end.
			if (run < 0)
				return;
			a0 = addChange(a0 + run);
		}
	}

	/**
	 * Decodes a row coded against the reference line (T.4 4.2, T.6 2.2).
	 */
	private void decode2D() throws IOException {
		int[] ref = refLine;
		// Three sentinels at the right edge let the scan always find b1 and b2: when b1 must have
		// odd parity, j can reach refLength + 1, and b2 is then read at refLength + 2.
		ref[refLength] = ref[refLength + 1] = ref[refLength + 2] = columns;
		// a0 starts at -1, the imaginary white pixel before the row, so an element at 0 can
		// already be b1.
		int a0 = -1;
		int j = 0;
		while (a0 < columns) {
			int color = codingLength & 1;
			// b1 is the first changing element of the reference line right of a0 that has the
			// colour opposite to a0's, b2 the next one. Past the last element both are taken to be
			// at the right edge.
			while (j > 0 && ref[j - 1] > a0)
				j--;
			// A left vertical mode can put a0 before elements already passed, so j first steps
			// back to the first element right of a0 and then forward to the right colour; an even
			// index, where a black run starts, serves a white a0.
			while (ref[j] <= a0 || (j & 1) != color)
				j++;
			int b1 = ref[j];
			int b2 = ref[j + 1];

			int mode = readMode();
			if (mode == PASS) {
				// Pass mode moves a0 under b2 without adding a change, so the colour stays.
				a0 = b2;
			} else if (mode == HORIZONTAL) {
				// The runs are measured from a0, or from the left edge at the start of the row.
				int start = Math.max(a0, 0);
				// The first run has a0's colour and the second the other, which is why the tables
				// swap.
				int run = readRun(color == 0 ? WHITE_CODES : BLACK_CODES);
				if (run < 0)
					return;
				int a1 = addChange(start + run);
				run = readRun(color == 0 ? BLACK_CODES : WHITE_CODES);
				if (run < 0)
					return;
				a0 = addChange(a1 + run);
			} else if (mode == END) {
				return;
			} else {
				// Vertical modes put a1 at b1 plus an offset from -3 to 3, and addChange keeps it
				// within the row.
				a0 = addChange(b1 + mode);
			}
		}
	}

	/**
	 * Adds a changing element to the line being decoded. A position left of the last element or
	 * past the right edge, which only damaged data gives, is moved onto it. An element at the same
	 * place as the last one undoes it: the run between them is empty.
	 * @return the position used
	 */
	private int addChange(int pos) {
		// With the last element at 40, a position of 35 becomes 40 and so removes that element; a
		// position beyond columns is cut to columns.
		int last = codingLength > 0 ? codingLine[codingLength - 1] : 0;
		if (pos < last)
			pos = last;
		if (pos > columns)
			pos = columns;
		if (codingLength > 0 && pos == last)
			codingLength--;
		else
			codingLine[codingLength++] = pos;
		return pos;
	}

	/**
	 * Reads a run length: any make-up codes and the terminating code.
	 * @return the run length, or -1 if an EOL code, fill bits or the end of the data come first
	 */
	private int readRun(int[] codes) throws IOException {
		int run = 0;
		while (true) {
			// An entry of 0 means no code, since every real entry has a nonzero length in its high
			// half, even for run 0; the low half holds the run, at most 2560.
			int code = codes[peek(LOOKUP_BITS)];
			if (code == 0) {
				if (peek(12) <= 1)
					return -1;
				throw new IOException("Invalid CCITT run-length code.");
			}
			skip(code >>> 16);
			int length = code & 0xffff;
			run += length;
			// Make-up runs are multiples of 64 and loop on, while a terminating code ends the run:
			// 130 is make-up 128 followed by terminating 2.
			if (length < 64)
				return run;
		}
	}

	/**
	 * Reads a two-dimensional mode code (T.4 table 4).
	 */
	private int readMode() throws IOException {
		// Seven bits cover the longest mode code, and peek supplies zeros past the data, so the
		// end of the data reads as END.
		int bits = peek(7);
		if ((bits & 0x40) != 0) { // 1
			skip(1);
			return 0;
		}
		if ((bits & 0x20) != 0) { // 011, 010
			skip(3);
			return (bits & 0x10) != 0 ? 1 : -1;
		}
		if ((bits & 0x10) != 0) { // 001
			skip(3);
			return HORIZONTAL;
		}
		if ((bits & 0x08) != 0) { // 0001
			skip(4);
			return PASS;
		}
		if ((bits & 0x04) != 0) { // 000011, 000010
			skip(6);
			return (bits & 0x02) != 0 ? 2 : -2;
		}
		if ((bits & 0x02) != 0) { // 0000011, 0000010
			skip(7);
			return (bits & 0x01) != 0 ? 3 : -3;
		}
		if ((bits & 0x01) != 0) // 0000001, the extension code
			throw new IOException("Uncompressed CCITT data is not supported.");
		return END;
	}

	/**
	 * Writes the decoded row into b.
	 */
	private void paint(byte[] b) {
		// The row starts white and the black runs are painted over it.
		Arrays.fill(b, 0, rowBytes, blackIs1 ? (byte) 0 : (byte) 0xff);
		// Elements pair as the start and end of a black run, and an odd count leaves a black run
		// to the right edge. With 10 columns and elements 2 and 5, BlackIs1 false gives bytes 0xC7
		// and 0xFF, the padding staying white.
		for (int i = 0; i < codingLength; i += 2) {
			int end = i + 1 < codingLength ? codingLine[i + 1] : columns;
			for (int x = codingLine[i]; x < end; x++) {
				if (blackIs1)
					b[x >> 3] |= 0x80 >> (x & 7);
				else
					b[x >> 3] &= ~(0x80 >> (x & 7));
			}
		}
	}

	/**
	 * Returns the next n bits (at most 24) without using them.
	 */
	private int peek(int n) throws IOException {
		// At most 24 bits are asked for, so with up to 7 left over the buffer needs no more than
		// 31 bits of the int; past the data, zero bytes are supplied and not counted in realBits.
		while (bitCount < n) {
			int c = sourceEnd ? -1 : source.read();
			if (c == -1) {
				sourceEnd = true;
				c = 0;
			} else {
				realBits += 8;
			}
			bitBuffer = (bitBuffer << 8) | c;
			bitCount += 8;
		}
		return (bitBuffer >>> (bitCount - n)) & ((1 << n) - 1);
	}

	/**
	 * Uses n bits, which a peek must have made available.
	 */
	private void skip(int n) {
		bitCount -= n;
		// Real bits precede padding, so used bits come out of realBits first, and the clamp keeps
		// it at 0 once only padding is left.
		realBits = Math.max(0, realBits - n);
	}

	private int readBit() throws IOException {
		int bit = peek(1);
		skip(1);
		return bit;
	}

	/**
	 * Skips to the next byte boundary.
	 */
	private void align() {
		// bitCount & 7 is the unread rest of the current byte: with 13 bits buffered, 5 are
		// skipped.
		skip(bitCount & 7);
	}

	private boolean atEnd() throws IOException {
		peek(1);
		return realBits == 0;
	}

	private static int[] buildTable(String[] terminating, String[] makeup) {
		int[] table = new int[1 << LOOKUP_BITS];
		for (int i = 0; i < terminating.length; i++)
			enter(table, terminating[i], i);
		for (int i = 0; i < makeup.length; i++)
			enter(table, makeup[i], 64 * (i + 1));
		for (int i = 0; i < EXTENDED_MAKEUP.length; i++)
			enter(table, EXTENDED_MAKEUP[i], 1792 + 64 * i);
		return table;
	}

	private static void enter(int[] table, String code, int run) {
		// A code fills every entry that begins with it: a 4-bit code takes 2^9 = 512 entries, each
		// holding length 4 and the run.
		int free = LOOKUP_BITS - code.length();
		int first = Integer.parseInt(code, 2) << free;
		for (int i = 0; i < (1 << free); i++)
			table[first + i] = (code.length() << 16) | run;
	}
}
