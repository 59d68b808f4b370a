/*
 * Stores raw bytes and converts them on demand. encodeText picks PDFDocEncoding, or UTF-16BE with
 * a byte order mark. getText reverses this by checking for a mark before mapping bytes through the
 * two tables, and encode produces literal or hex syntax. writeTo encrypts the bytes with the
 * object's number and generation before encoding, while write outputs them as held.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A PDF string: a sequence of bytes, written as a literal (format 0) or a hex string (format 1).
 * As text it is PDFDocEncoding, or UTF-16BE or UTF-8 after a byte order mark.
 */
public class PdfByteString extends PdfObject {
	/**
	 * PDFDocEncoding characters for the codes 0x18 to 0x1F and 0x80 to 0xA0, where it differs
	 * from Latin-1.
	 */
	private static final char[] DOC_18 = { '\u02D8', '\u02C7', '\u02C6', '\u02D9', '\u02DD', '\u02DB', '\u02DA', '\u02DC' };
	/**
	 * Indexed by code minus 0x80, covering the 33 codes from 0x80 to 0xA0 in order.
	 */
	private static final char[] DOC_80 = { '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044',
			'\u2039', '\u203A', '\u2212', '\u2030', '\u201E', '\u201C', '\u201D', '\u2018', '\u2019', '\u201A', '\u2122',
			'\uFB01', '\uFB02', '\u0141', '\u0152', '\u0160', '\u0178', '\u017D', '\u0131', '\u0142', '\u0153', '\u0161',
			'\u017E', '\uFFFD', '\u20AC' };

	private byte[] bytes;
	/**
	 * 1 writes a hex string; any other value writes a literal.
	 */
	private int format;

	public PdfByteString(byte[] bytes) {
		this(bytes, 0);
	}

	public PdfByteString(byte[] bytes, int format) {
		this.bytes = bytes;
		this.format = format;
	}

	/**
	 * A text string: PDFDocEncoding where every character has a code there, else UTF-16BE.
	 */
	public PdfByteString(String text) {
		this(encodeText(text), 0);
	}

	public static byte[] encodeText(String text) {
		byte[] out = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {
			int code = docCode(text.charAt(i));
			// One character without a code switches the whole text to UTF-16BE and drops the bytes
			// gathered so far. "Aé" stays two bytes, while text holding U+4E2D becomes FE FF
			// followed by two bytes per UTF-16 unit.
			if (code < 0) {
				try {
					byte[] utf16 = text.getBytes("UTF-16BE");
					byte[] withBom = new byte[utf16.length + 2];
					withBom[0] = (byte) 0xFE;
					withBom[1] = (byte) 0xFF;
					System.arraycopy(utf16, 0, withBom, 2, utf16.length);
					return withBom;
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			out[i] = (byte) code;
		}
		return out;
	}

	private static int docCode(char c) {
		// Codes that PDFDocEncoding shares with Latin-1 map to themselves. 0xAD is left out of
		// this range and is in neither table, so it yields -1.
		if (c < 0x18 || (c >= 0x20 && c < 0x80) || (c > 0xA0 && c <= 0xFF && c != 0xAD))
			return c;
		for (int i = 0; i < DOC_18.length; i++)
			if (DOC_18[i] == c)
				return 0x18 + i;
		for (int i = 0; i < DOC_80.length; i++)
			if (DOC_80[i] == c && c != '\uFFFD')
				return 0x80 + i;
		return -1;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setOutputFormat(int format) {
		this.format = format;
	}

	public void setEncoding(int format) {
		setOutputFormat(format);
	}

	/**
	 * The string decoded as text.
	 */
	public String getText() {
		try {
			if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF)
				return new String(bytes, 2, bytes.length - 2, "UTF-16BE");
			if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xEF && (bytes[1] & 0xff) == 0xBB && (bytes[2] & 0xff) == 0xBF)
				return new String(bytes, 3, bytes.length - 3, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// Without a mark, each byte becomes one character: 0x18 to 0x1F and 0x80 to 0xA0 go
		// through the tables, and every other byte becomes the Latin-1 character of the same code.
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if (b >= 0x18 && b < 0x20)
				chars[i] = DOC_18[b - 0x18];
			else if (b >= 0x80 && b <= 0xA0)
				chars[i] = DOC_80[b - 0x80];
			else
				chars[i] = (char) b;
		}
		return new String(chars);
	}

	public String getString() {
		return getText();
	}

	/**
	 * The string as text, or with decode false each byte as one character.
	 */
	public String getString(boolean decode) {
		// With decode false, no mark is detected and no table is used, so FE FF stays as two
		// characters.
		return decode ? getText() : new String(toChars(bytes));
	}

	@Override
	public String asString() {
		return getText();
	}

	@Override
	public boolean equalsString(String str) {
		return getText().equals(str);
	}

	public char[] getChars() {
		return toChars(bytes);
	}

	/**
	 * Each byte as the character with its code.
	 */
	public static char[] toChars(byte[] data) {
		char[] chars = new char[data.length];
		for (int i = 0; i < data.length; i++)
			chars[i] = (char) (data[i] & 0xff);
		return chars;
	}

	/**
	 * Each character as the byte with its code.
	 */
	public static byte[] of(String s) {
		byte[] data = new byte[s.length()];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) s.charAt(i);
		return data;
	}

	public static PdfByteString fromBytes(byte[] data) {
		return new PdfByteString(data);
	}

	/**
	 * The PDF syntax of a string of the given bytes: a hex string, or a literal string with its
	 * special characters escaped, with or without its delimiters.
	 */
	public static byte[] encode(byte[] data, boolean delimiters, boolean hex) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
		if (hex) {
			if (delimiters)
				out.write('<');
			for (int i = 0; i < data.length; i++) {
				// The mask keeps negative bytes to two digits, and the digits are upper case: 0xA3
				// writes A3.
				out.write(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0xf, 16)));
				out.write(Character.toUpperCase(Character.forDigit(data[i] & 0xf, 16)));
			}
			if (delimiters)
				out.write('>');
			return out.toByteArray();
		}
		if (delimiters)
			out.write('(');
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xff;
			// Parentheses and backslash are escaped so the literal stays balanced, and "(a)"
			// becomes \(a\). CR and LF become \r and \n so readers do not alter line ends in the
			// data. All other bytes go out unchanged.
			switch (b) {
			case '(':
			case ')':
			case '\\':
				out.write('\\');
				out.write(b);
				break;
			case '\r':
				out.write('\\');
				out.write('r');
				break;
			case '\n':
				out.write('\\');
				out.write('n');
				break;
			default:
				out.write(b);
			}
		}
		if (delimiters)
			out.write(')');
		return out.toByteArray();
	}

	public static byte[] escape(byte[] data, boolean delimiters, boolean hex) {
		return encode(data, delimiters, hex);
	}

	public static byte[] toPdfBytes(byte[] data, boolean delimiters, boolean hex) {
		return encode(data, delimiters, hex);
	}

	/**
	 * The PDF syntax of this string, as a hex string or a literal.
	 */
	public String toPdfString(boolean hex) {
		return new String(toChars(encode(bytes, true, hex)));
	}

	@Override
	public String toString() {
		return getText();
	}

	@Override
	public void writeTo(PdfOutputStream os, CryptContext cryptContext, int objectNumber, int generation) throws IOException, PDFException {
		byte[] data = bytes;
		// The result of encrypt is what gets escaped; the field itself is not reassigned here.
		if (cryptContext != null)
			data = cryptContext.getAlgorithm().encrypt(objectNumber, generation, data);
		os.write(encode(data, true, format == 1));
	}

	@Override
	public void write(PdfWriter writer) {
		writer.write(encode(bytes, true, format == 1));
	}

	/**
	 * Decrypts the bytes read from an encrypted document with the key of their object.
	 */
	@Override
	public void encrypt(CryptContext cryptContext, int objectNumber, int generation) throws PDFException {
		if (cryptContext != null)
			bytes = cryptContext.getAlgorithm().decrypt(objectNumber, generation, bytes);
	}

	public void encryptString(CryptContext cryptContext, int objectNumber, int generation, String key) throws PDFException {
		encrypt(cryptContext, objectNumber, generation);
	}

	@Override
	public boolean isEqualTo(PdfObject obj) {
		if (!(obj instanceof PdfByteString))
			return false;
		// Compares byte for byte and ignores format: a hex and a literal string with equal bytes
		// are equal.
		return java.util.Arrays.equals(bytes, ((PdfByteString) obj).bytes);
	}

	@Override
	public RenderState toTreeNode(String key) {
		RenderState rs = new RenderState("STRING");
		if (key != null && key.length() > 0)
			rs.setAttribute("KEY", key);
		rs.setAttribute("VAL", getText());
		return rs;
	}
}
