/*
 * Calls the operator methods of PdfContentStream and TextContent, then compares the decoded stream
 * bytes with the exact text expected, including separators, line ends and number formatting.
 */
package com.solvalio.pdf.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Writing page content: state operators, clips and text runs, read back as the stream data.
 */
public class PdfContentStreamTest {
	private static String text(PdfStream s) throws Exception {
		return new String(s.getDecodedData(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void operatorsAreTheStreamData() throws Exception {
		PdfContentStream s = new PdfContentStream();
		s.saveState();
		// Numbers are written without trailing zeros: 2.0 becomes 2, while 20.5 keeps its
		// fraction.
		s.concatenate(new AffineTransform(2, 0, 0, 2, 10, 20.5));
		// A clip is written as re, W, n, where n ends the path without painting it.
		s.clip(new Rectangle2D.Double(0, 0, 100, 50));
		s.restoreState();
		assertEquals("q\n2 0 0 2 10 20.5 cm\n0 0 100 50 re W n\nQ\n", text(s));
		s.setData("BT ET".getBytes(StandardCharsets.ISO_8859_1));
		// setData replaces the content, and the inline form appends "q " straight after the
		// existing bytes, with a space instead of a newline.
		s.saveStateInline();
		assertEquals("BT ETq ", text(s));
	}

	@Test
	public void textRunsAreWrittenInTheirOwnBlock() throws Exception {
		TextContent t = new TextContent();
		// Flags 2 are written as text render mode 2 Tr.
		t.setFlags(2);
		List<TextContent.TextRun> runs = new ArrayList<TextContent.TextRun>();
		TextContent.TextRun run = t.new TextRun();
		run.fontName = "F1";
		run.fontSize = 12;
		// The parentheses inside the glyph bytes are escaped with backslashes in the literal
		// string.
		run.glyphs = "a(b)".getBytes(StandardCharsets.ISO_8859_1);
		run.transform = new AffineTransform(1, 0, 0, 1, 72, 700);
		runs.add(run);
		t.addRuns(runs);
		assertEquals("BT\n/F1 12 Tf\n2 Tr\n1 0 0 1 72 700 Tm\n(a\\(b\\)) Tj\nET\n", text(t));
	}
}
