/*
 * Checks that FreeTextEditorKit, installed in a JEditorPane, creates a FreeTextDocument with
 * default styling and a top vertical alignment. It also checks that the kit's write turns a styled
 * range into a rich-text span for each run of text.
 */
package com.solvalio.pdf.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.document.PdfDocument;

import java.awt.event.ActionEvent;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.swing.text.StyledEditorKit;

import org.junit.jupiter.api.Test;

public class FreeTextEditorKitTest {
	/**
	 * Text typed into an editor with the kit starts in Helvetica 12 at the top; a word made bold
	 * is written out as a bold span.
	 */
	@Test
	public void editsStyledText() throws Exception {
		FreeTextEditorKit kit = new FreeTextEditorKit(new PdfDocument());
		JEditorPane editor = new JEditorPane();
		editor.setEditorKit(kit);
		// With an empty document and no selection, this inserts the text at offset 0.
		editor.replaceSelection("hello world");
		// Offsets 6 to 11 cover exactly "world", so only that word is made bold.
		editor.select(6, 11);
		// The action finds the editor through the event's source, so the editor must be passed as
		// the source here.
		new StyledEditorKit.BoldAction().actionPerformed(new ActionEvent(editor, 0, ""));
		FreeTextDocument doc = (FreeTextDocument) editor.getDocument();
		assertEquals("top", doc.getProperty("text-valign"));

		StringWriter out = new StringWriter();
		kit.write(out, doc, 0, doc.getLength());
		String rich = out.toString();
		assertTrue(rich.contains("font-family:'Helvetica';font-size:12.0pt;color:#000000;font-weight:normal;font-style:normal\">hello </span>"), rich);
		assertTrue(rich.contains("font-weight:bold;font-style:normal\">world</span>"), rich);
	}
}
