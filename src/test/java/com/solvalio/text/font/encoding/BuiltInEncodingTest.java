/*
 * Looks encodings up by name and checks three directions: single codes decoded to Unicode text, a
 * Differences array laid over a base encoding, and text encoded back to bytes with the strict flag
 * on or off. An unknown name gives null rather than a default encoding.
 */
package com.solvalio.text.font.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;

import org.junit.jupiter.api.Test;

/**
 * The named encodings map codes to the right text and back.
 */
public class BuiltInEncodingTest {

	@Test
	public void codesGiveTheirText() {
		Encoding win = Encoding.forName("WinAnsiEncoding");
		assertEquals("A", win.toUnicode(0x41));
		assertEquals("\u20AC", win.toUnicode(0x80));
		assertEquals("\u00E9", win.toUnicode(0xE9));
		assertEquals("'", win.toUnicode(0x27));
		assertEquals("\u2019", Encoding.forName("StandardEncoding").toUnicode(0x27));
		assertEquals("\uFB01", Encoding.forName("StandardEncoding").toUnicode(0xAE));
		assertEquals("\u00E9", Encoding.forName("MacRomanEncoding").toUnicode(0x8E));
		assertEquals("\u2212", Encoding.forName("PDFDocEncoding").toUnicode(0x8A));
		assertEquals("\u03B1", Encoding.forName("Symbol").toUnicode(0x61));
		assertEquals("\u2701", Encoding.forName("ZapfDingbats").toUnicode(0x21));
		assertNull(Encoding.forName("NoSuchEncoding"));
	}

	@Test
	public void differencesReplaceNames() throws Exception {
		PdfArray diffs = new PdfArray();
		// In a Differences array the integer sets the first code and each following name takes the
		// next code, so 65 gets Euro and 66 gets uni0416.
		diffs.add(new PdfInteger(65));
		diffs.add(new PdfName("Euro"));
		diffs.add(new PdfName("uni0416"));
		BuiltInEncoding enc = BuiltInEncoding.forName("WinAnsiEncoding").withDifferences(diffs);
		assertEquals("\u20AC", enc.toUnicode(65));
		assertEquals("\u0416", enc.toUnicode(66));
		assertEquals("C", enc.toUnicode(67));
		// withDifferences left the encoding that forName gives unchanged, so 65 still reads A.
		assertEquals("A", BuiltInEncoding.forName("WinAnsiEncoding").toUnicode(65));
	}

	@Test
	public void textEncodesOrFails() {
		Encoding win = Encoding.forName("WinAnsiEncoding");
		assertArrayEquals(new byte[] { 'a', (byte) 0x80, ' ' }, win.encode("a\u20AC ", true));
		// Strict encoding gives null when any character has no code; the lenient call writes a
		// space in its place.
		assertNull(win.encode("a\u0416", true));
		assertArrayEquals(new byte[] { 'a', ' ' }, win.encode("a\u0416", false));
	}
}
