/*
 * Parses small CMap programs from bytes with CMapParser. It checks decoding of codes to text or to
 * CIDs, encoding of text back to codes, and lookup in the mapping.
 */
package com.solvalio.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A ToUnicode CMap maps codes to text (bfchar, bfrange with a start value or an array) and text
 * back to codes.
 */
public class CMapParserTest {
	private static final String CMAP = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
			+ "/CMapName /Test def 1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
			+ "2 beginbfchar <0003> <0020> <0010> <00660069> endbfchar\n"
			+ "2 beginbfrange <0024> <0026> <0041> <0030> <0031> [<03B1> <03B2>] endbfrange\n"
			+ "endcmap CMapName currentdict /CMap defineresource pop end end";

	@Test
	public void codesMapToText() throws Exception {
		CMapParser cmap = new CMapParser(new ByteArrayInputStream(CMAP.getBytes(StandardCharsets.ISO_8859_1)), false);
		assertEquals("Test", cmap.getName());
		assertEquals(" ", cmap.decode(new byte[] { 0, 3 }, true));
		// A bfchar target may hold several characters, so <00660069> gives "fi".
		assertEquals("fi", cmap.decode(new byte[] { 0, 0x10 }, true));
		// The range <0024>..<0026> starts at U+0041, so code 0026 is two steps on: U+0043, "C".
		assertEquals("C", cmap.decode(new byte[] { 0, 0x26 }, true));
		// An array range gives each code its own entry: 0030 is alpha and 0031 is beta.
		assertEquals("\u03B2", cmap.decode(new byte[] { 0, 0x31 }, true));
		// 0050 lies in the code space but in no mapping, so decode returns null.
		assertNull(cmap.decode(new byte[] { 0, 0x50 }, true));
		// Encoding reverses the range: "B" is U+0042, one past the start, so its code is 0x25.
		assertEquals(0x25, cmap.encode("B", true)[0]);
		assertNull(cmap.encode("Z", true));
		assertTrue(cmap.getMapping().containsChar('\u03B1'));
	}

	@Test
	public void cidRangesAndCharsMapCodesToCids() throws Exception {
		String cids = "1 begincidrange <20> <7e> 231 endcidrange 1 begincidchar <8140> 633 endcidchar 1 beginbfchar <01> <0041> endbfchar endcmap";
		CMapParser cmap = new CMapParser(new ByteArrayInputStream(cids.getBytes(StandardCharsets.ISO_8859_1)), false);
		// A cidrange adds each code's offset from its first code: 0x41 - 0x20 = 33, and 231 + 33 =
		// 264.
		assertEquals(String.valueOf((char) 264), cmap.decode(new byte[] { 0x41 }, true));
		// The cidchar code <8140> is two bytes long and maps to CID 633.
		assertEquals(String.valueOf((char) 633), cmap.decode(new byte[] { (byte) 0x81, 0x40 }, true));
		assertEquals("A", cmap.decode(new byte[] { 1 }, true));
	}
}
