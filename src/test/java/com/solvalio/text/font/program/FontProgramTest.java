/*
 * Loads a Type 1 program from the class path and a TrueType program from the system font folder,
 * then looks glyphs up by name, code and Unicode and checks their widths and outlines.
 */
package com.solvalio.text.font.program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Font programs are read and give glyph outlines and widths in 1000-unit glyph space.
 */
public class FontProgramTest {

	@Test
	public void bundledType1ProgramHasGlyphs() throws Exception {
		FontProgram p = FontProgram.load(FontProgram.class.getResourceAsStream("/fonts/qh.pfb"), FontProgram.TYPE1);
		int a = p.glyphForName("A");
		assertTrue(a > 0);
		assertEquals(667, p.getWidth(a), 0.5);
		assertFalse(p.getOutline(a).getBounds2D().isEmpty());
		// A lookup by code, through the program's own encoding, must reach the same glyph as the
		// lookup by name.
		assertEquals(a, p.glyphForCode('A'));
	}

	@Test
	public void trueTypeProgramHasGlyphs() throws Exception {
		File f = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		// Skips, rather than fails, when the font file is not installed.
		Assumptions.assumeTrue(f.exists(), "needs fonts-dejavu-core");
		FontProgram p = FontProgram.load(new FileInputStream(f), FontProgram.TRUETYPE);
		int g = p.glyphForUnicode('g');
		assertTrue(g > 0);
		assertTrue(p.getWidth(g) > 400 && p.getWidth(g) < 800);
		// Outlines are y-up, so a descender gives a negative minimum.
		assertTrue(p.getOutline(g).getBounds2D().getMinY() < 0, "g descends below the baseline");
		assertTrue(p.getUnicodeMap().containsChar('\u0416'));
	}
}
