/*
 * Reads XHTML rich text into a Swing styled document with RichTextIO and checks the text,
 * character attributes and paragraph alignment that come out. It then writes the document back and
 * reads the output again, so that the write and read formats agree. Input without markup is
 * inserted as plain text.
 */
package com.solvalio.pdf.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

public class RichTextIOTest {
	/**
	 * Two paragraphs: a styled span followed by plain text, then a centred paragraph holding
	 * italic text.
	 */
	private static final String RICH = "<?xml version=\"1.0\"?><body xmlns=\"http://www.w3.org/1999/xhtml\">"
			+ "<p><span style=\"font-size:12.5pt;font-weight:bold;color:#ff0000\">Hello</span> you</p>"
			+ "<p style=\"text-align:center\"><i>World</i></p></body>";

	@Test
	public void readsParagraphsAndStyles() throws Exception {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		RichTextIO.read(new ByteArrayInputStream(RICH.getBytes("UTF-8")), doc, 0);
		// Paragraphs are joined by a single newline. "Hello" takes offsets 0–4, "you" starts at 6,
		// the newline sits at 9 and "World" starts at 10; the attribute checks below use these
		// offsets.
		assertEquals("Hello you\nWorld", doc.getText(0, doc.getLength()));
		AttributeSet hello = doc.getCharacterElement(0).getAttributes();
		assertTrue(StyleConstants.isBold(hello));
		assertEquals(12.5f, FreeTextStyles.getFontSize(hello), 0.001f);
		assertEquals(java.awt.Color.red, StyleConstants.getForeground(hello));
		assertFalse(StyleConstants.isBold(doc.getCharacterElement(6).getAttributes()));
		assertTrue(StyleConstants.isItalic(doc.getCharacterElement(10).getAttributes()));
		assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(doc.getParagraphElement(10).getAttributes()));
	}

	@Test
	public void writesWhatItReads() throws Exception {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		RichTextIO.read(new ByteArrayInputStream(RICH.getBytes("UTF-8")), doc, 0);
		StringWriter out = new StringWriter();
		RichTextIO.write(out, doc, 0, doc.getLength());
		String rich = out.toString();
		// The writer emits size, colour and weight in that order, whatever order the input used.
		assertTrue(rich.contains("font-size:12.5pt;color:#ff0000;font-weight:bold;"), rich);
		assertTrue(rich.contains(">Hello</span>"), rich);

		DefaultStyledDocument again = new DefaultStyledDocument();
		// Reading the written output again must give the same text, italics and alignment as the
		// first read.
		RichTextIO.read(new ByteArrayInputStream(rich.getBytes("UTF-8")), again, 0);
		assertEquals("Hello you\nWorld", again.getText(0, again.getLength()));
		assertTrue(StyleConstants.isItalic(again.getCharacterElement(10).getAttributes()));
		assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(again.getParagraphElement(10).getAttributes()));
	}

	@Test
	public void plainTextIsInsertedAsItIs() throws Exception {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		// There is no XML here, so the reader falls back to inserting the bytes unchanged.
		RichTextIO.read(new ByteArrayInputStream("just text".getBytes("UTF-8")), doc, 0);
		assertEquals("just text", doc.getText(0, doc.getLength()));
	}
}
